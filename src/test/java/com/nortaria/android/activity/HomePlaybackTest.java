/*
 * Plays a song from the Home library list and checks the playback service's queue and the
 * collapsed mini panel at the bottom. Before each test, setUp opens a fresh HomeScreen, and
 * tearDown closes it. The test taps a song, then reads the panel's title and subtitle, the
 * service's queue, and the play state after each panel button. Panel text is checked through
 * Wait.until rather than right after each click.
 */
package com.nortaria.android.activity;

import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Playing from Home: a library list, the mini panel at the bottom. */
@RunWith(RobolectricTestRunner.class)
public class HomePlaybackTest {

    /**
     * Shared by setUp, the test and tearDown, so each test works on the screen that setUp opened.
     */
    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    /** In landscape the collapsed panel shows previous and next beside play/pause. */
    @Test
    @Config(qualifiers = "land")
    public void aTappedSongPlaysItsListAndTheMiniPanelShowsAndControlsIt() throws Exception {
        RecyclerView songs = mScreen.songsList();
        mScreen.tapSong(songs, "Northern Bells");

        // The tap alone must start playback; no play button is pressed first.
        assertTrue(MusicUtils.isPlaying());
        Wait.until("the song on the panel", () -> "Northern Bells".equals(mScreen.text(R.id.pane_play_title))
                && "The Quiet Rooms".equals(mScreen.text(R.id.pane_play_subtitle)));
        // the list as shown (by title) is the queue
        assertEquals(3, mScreen.playback.service().getQueue().length);
        // In title order the three songs are First Light, Northern Bells and Salt Road, so the
        // tapped Northern Bells sits at zero-based position 1.
        assertEquals(1, mScreen.playback.service().getQueuePosition());

        // Next from position 1 moves to Salt Road, and previous returns to Northern Bells. Each
        // wait confirms that the panel followed the service.
        mScreen.click(R.id.btnPanelNext);
        Wait.until("Salt Road on the panel", () -> "Salt Road".equals(mScreen.text(R.id.pane_play_title)));
        mScreen.click(R.id.btnPanelPrev);
        Wait.until("Northern Bells on the panel", () -> "Northern Bells".equals(mScreen.text(R.id.pane_play_title)));
        // The same button toggles the state: the first click stops playback and the second starts
        // it again.
        mScreen.click(R.id.btnPanelPlayStop);
        assertFalse(MusicUtils.isPlaying());
        mScreen.click(R.id.btnPanelPlayStop);
        assertTrue(MusicUtils.isPlaying());
    }
}
