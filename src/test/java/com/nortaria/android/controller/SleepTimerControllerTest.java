package com.nortaria.android.controller;

import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.Playback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sleep timer of the sleep timer screen, over a queue that repeats.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerControllerTest {

    private Playback mPlayback;
    private final SleepTimerController mTimer = SleepTimerController.getInstance();

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 0);
        MusicUtils.sService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
    }

    @After
    public void tearDown() {
        mTimer.stop();
        mPlayback.stop();
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() {
        mTimer.start(10);
        Playback.advance(10 * 60000 - 1000);
        assertTrue(MusicUtils.isPlaying());
        Playback.advance(1000);
        assertFalse(MusicUtils.isPlaying());
        assertFalse(mTimer.isRunning());
    }

    @Test
    public void aStoppedTimerLeavesPlaybackOn() {
        mTimer.start(10);
        mTimer.stop();
        Playback.advance(10 * 60000 + 1000);
        assertTrue(MusicUtils.isPlaying());
    }
}
