/*
 * Checks the sleep timer screen, opened through NaviUtils while one song repeats. Setup starts
 * "Northern Bells", sets REPEAT_CURRENT and opens the timer screen. The test toggles the action
 * bar switch, picks the first duration from the dialog that appears, and advances simulated
 * playback time to see whether playback is paused.
 */
package com.nortaria.android.fragment;

import android.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.utils.NaviUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer screen, opened from the menu while a song repeats. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSleepTimerTest {

    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        mScreen.tapSong(mScreen.songsList(), "Northern Bells");
        // Repeating the current song keeps playback going through the minutes the test advances,
        // so only the timer can stop it.
        mScreen.playback.service().setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        NaviUtils.showSleepTimer(mScreen.home);
        Launcher.settle(mScreen.home);
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void aSetTimePausesWhenItRunsOutAndCancelStopsIt() {
        SwitchCompat timer = (SwitchCompat) mScreen.home.findViewById(R.id.switchForActionBar);
        // The timer starts switched off.
        assertFalse(timer.isChecked());
        timer.setChecked(true);
        choose(0); // 10 minutes
        // Five minutes into a ten-minute timer, playback must still be running.
        Playback.advance(5 * 60 * 1000);
        assertTrue(MusicUtils.isPlaying());
        timer.setChecked(false);
        // 5 + 6 = 11 minutes have passed in total, past the first timer's ten; playback still
        // running shows that switching off cancelled it.
        Playback.advance(6 * 60 * 1000);
        assertTrue("cancelled timer paused playback", MusicUtils.isPlaying());

        timer.setChecked(true);
        choose(0);
        // A new timer counts from the moment it is set: 9 minutes is still under its 10.
        Playback.advance(9 * 60 * 1000);
        assertTrue(MusicUtils.isPlaying());
        // 9 min + 61 s = 10 min 1 s, just past the timer, so playback must now be paused.
        Playback.advance(61 * 1000);
        assertFalse(MusicUtils.isPlaying());
    }

    private void choose(int item) {
        // Turning the switch on opens a list dialog; the choice is made on the newest alert
        // dialog, and the UI is settled so the choice takes effect.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Launcher.settle(mScreen.home);
    }
}
