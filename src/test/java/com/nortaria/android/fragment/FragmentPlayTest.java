/*
 * Checks the full player in landscape, where the expanded sliding panel shows the timeline,
 * against the playback service. Setup opens the home screen, starts "First Light" from the songs
 * list, pauses it, expands the panel and lets the UI settle, so the test begins at queue position
 * 0 with nothing moving. The one test then drives the artwork pager, the seek bar and the shuffle
 * and repeat buttons, checking the service state and the button images after each step. The small
 * helpers find views inside the player holder, compare drawables by resource name and send taps to
 * the seek bar.
 */
package com.nortaria.android.fragment;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full player, opened from the mini panel in landscape, where it shows the timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FragmentPlayTest {

    /**
     * Shared screen harness; it is opened in setUp and closed in tearDown, so each test gets its
     * own.
     */
    private HomeScreen mScreen;
    private MediaPlaybackService mService;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        // The service is read once here, and the test checks queue position, playback position and
        // repeat mode on it directly instead of through the UI.
        mService = mScreen.playback.service();
        RecyclerView songs = mScreen.songsList();
        mScreen.tapSong(songs, "First Light");
        // paused, so that the songs stay where the test puts them
        mScreen.click(R.id.btnPanelPlayStop);
        ((SlidingUpPanelLayout) mScreen.home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Settling after the panel expands lets the player lay out, so its seek bar has a real
        // width before touch() measures it.
        Launcher.settle(mScreen.home);
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void artworkFollowsTheQueueTheTimelineSeeksAndShuffleAndRepeatShowTheirMode() throws Exception {
        ViewPager pager = (ViewPager) player(R.id.viewPager);
        // The queue holds three songs, and the pager keeps one artwork page for each of them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, mService.getQueuePosition());
        assertEquals(0, pager.getCurrentItem());
        mScreen.click(R.id.btnNext);
        assertEquals(1, mService.getQueuePosition());
        // After Next, the service and the pager both expect index 1, which shows the pager follows
        // the queue.
        assertEquals(1, pager.getCurrentItem());
        Wait.until("Northern Bells on the panel", () -> "Northern Bells".equals(mScreen.text(R.id.pane_play_title)));
        // swiping the artwork to the third page plays the third song
        pager.setCurrentItem(2, true);
        Launcher.settle(mScreen.home);
        // This is the reverse direction: moving the pager to page 2 should move the service to
        // queue index 2.
        assertEquals(2, mService.getQueuePosition());
        Wait.until("Salt Road on the panel", () -> "Salt Road".equals(mScreen.text(R.id.pane_play_title)));

        // the timeline runs over the song's 4 minutes; a touch at its middle seeks there
        SeekBar bar = (SeekBar) player(R.id.seekBar);
        assertTrue(bar.isShown());
        // The bar's maximum is the duration in milliseconds: 4 min × 60 000 = 240 000, which
        // matches the "4:00" label.
        assertEquals(240000, bar.getMax());
        assertEquals("4:00", ((android.widget.TextView) player(R.id.txtDuration)).getText().toString());
        // Anything still playing is paused first, so that playback cannot move the position read
        // after the seek.
        if (MusicUtils.isPlaying()) {
            mScreen.click(R.id.btnPlayStop);
        }
        touch(bar, 0.5f);
        long position = mService.position();
        // A tap at the middle of the bar should land at 120 000 ms; the check allows ±12 000 ms,
        // which is 5 % of 240 000, to cover rounding in the bar's pixel width.
        assertTrue("position " + position, position >= 108000 && position <= 132000);

        assertEquals(MediaPlaybackService.SHUFFLE_NONE, MusicUtils.getShuffleMode());
        mScreen.click(R.id.btnShuffle);
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, MusicUtils.getShuffleMode());
        // The shuffle state is also checked through the image the button shows, not only through
        // the service.
        assertImage(R.drawable.btn_player_shuffle_on, R.id.btnShuffle);

        // Repeat is expected to cycle NONE → ALL → CURRENT → NONE, and each click is checked with
        // the matching icon.
        mScreen.click(R.id.btnRepeat);
        assertEquals(MediaPlaybackService.REPEAT_ALL, mService.getRepeatMode());
        assertImage(R.drawable.btn_player_repeat_all, R.id.btnRepeat);
        // repeating the one song turns shuffle off
        mScreen.click(R.id.btnRepeat);
        assertEquals(MediaPlaybackService.REPEAT_CURRENT, mService.getRepeatMode());
        assertImage(R.drawable.btn_player_repeat_current, R.id.btnRepeat);
        assertEquals(MediaPlaybackService.SHUFFLE_NONE, MusicUtils.getShuffleMode());
        assertImage(R.drawable.btn_player_shuffle_off, R.id.btnShuffle);
        mScreen.click(R.id.btnRepeat);
        assertEquals(MediaPlaybackService.REPEAT_NONE, mService.getRepeatMode());
        assertImage(R.drawable.btn_player_repeat_none, R.id.btnRepeat);
    }

    /**
     * The search is scoped to the player holder, so an id that also appears elsewhere in the home
     * layout resolves to the player's view.
     */
    private View player(int id) {
        return mScreen.home.findViewById(R.id.player_holder).findViewById(id);
    }

    private void assertImage(int drawable, int view) {
        ImageView image = (ImageView) player(view);
        // Both sides are compared by resource entry name, using the resource id the shadow
        // drawable was created from, so a failure names the drawable.
        assertEquals(mScreen.home.getResources().getResourceEntryName(drawable),
                mScreen.home.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
    }

    /** A tap on the bar at the given share of its width. */
    private void touch(View bar, float share) {
        long t = SystemClock.uptimeMillis();
        // The x position is measured on the track inside the padding; for example, padding 16 on
        // each side and width 416 give a 384 px track, so a share of 0.5 gives 16 + 192 = 208.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // DOWN and UP share the same down time and position, with UP 50 ms later, so the bar sees
        // a single tap at that x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Settling lets the seek reach the service before the caller reads the position.
        Launcher.settle(mScreen.home);
    }
}
