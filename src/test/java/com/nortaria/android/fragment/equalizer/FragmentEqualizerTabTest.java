/*
 * Exercises the equalizer screen with the HostEqualizer shadow in place. setUp opens Home, starts
 * a song and opens the equalizer, and the single test then works the action-bar switch, a band
 * bar, the preset spinner and the dials on both tabs. Every gesture is followed by
 * Launcher.settle. Each result is checked twice: on the effect objects MusicUtils returns, and on
 * the values kept in the "musicbuddy" preferences. The helper turn builds on touch, which plays a
 * short synthetic drag.
 */
package com.nortaria.android.fragment.equalizer;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.media.audiofx.Equalizer;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.host.HostEqualizer;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.utils.NaviUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The equalizer screen and its two tabs, acting on the playing session's effects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEqualizer.class)
public class FragmentEqualizerTabTest {

    private HomeScreen mScreen;

    /**
     * The song is started before the equalizer is opened, and the test reads the equalizer and the
     * other effects through MusicUtils only afterwards.
     */
    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        mScreen.tapSong(mScreen.songsList(), "Northern Bells");
        mScreen.click(R.id.btnPanelPlayStop);
        NaviUtils.showEqualizer(mScreen.home);
        Launcher.settle(mScreen.home);
    }

    /**
     * Closes the screen opened in setUp after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void switchBandsPresetsAndDialsActOnTheSessionAndAreKept() {
        FragmentEqualizerTab screen = (FragmentEqualizerTab) mScreen.top();
        SharedPreferences prefs = mScreen.home.getSharedPreferences("musicbuddy", 0);
        Equalizer equalizer = MusicUtils.getEqualizer();
        // Child fragment 0 is taken as the first tab, the simple one holding the bands, presets
        // and dials.
        View simple = screen.getChildFragmentManager().getFragments().get(0).getView();
        ViewGroup bands = (ViewGroup) simple.findViewById(R.id.viewGroupBands);
        // While the switch is off, the first band's bar is disabled.
        assertFalse(((ViewGroup) bands.getChildAt(0)).getChildAt(0).isEnabled());

        SwitchCompat on = (SwitchCompat) mScreen.home.findViewById(R.id.switchForActionBar);
        on.setChecked(true);
        Launcher.settle(mScreen.home);
        assertTrue(equalizer.getEnabled());
        View bar = ((ViewGroup) bands.getChildAt(0)).getChildAt(0);
        assertTrue(bar.isEnabled());

        // the lowest band pulled to the top
        touch(bar, bar.getWidth() / 2f, 0, 0, 0);
        // The drag goes from the bar's top centre to its top left edge. The band level then reads
        // 1500 while the kept preference reads 3000, so the stored value is not the level itself.
        assertEquals(1500, equalizer.getBandLevel((short) 0));
        assertEquals(3000, prefs.getInt("simple_eq_seekbars0", -1));

        // a preset from the spinner (position 0 is the user's own settings)
        AppCompatSpinner presets = (AppCompatSpinner) simple.findViewById(R.id.simple_eq_preset);
        // Position 0 is the user's own settings, so the count is presets + 1 and spinner position
        // 2 is preset index 1. That index is what the equalizer and the "simple_eq_preset"
        // preference then report.
        assertEquals(1 + equalizer.getNumberOfPresets(), presets.getAdapter().getCount());
        assertEquals("Classical", presets.getAdapter().getItem(2));
        presets.setSelection(2);
        Launcher.settle(mScreen.home);
        assertEquals(1, equalizer.getCurrentPreset());
        assertEquals(1, prefs.getInt("simple_eq_preset", -1));

        // bass boost and virtualizer dials turned a quarter clockwise from their start
        View bass = simple.findViewById(R.id.frameBass).findViewById(R.id.dialButton);
        // turn asserts that the dial is enabled and laid out, so the switch above must already be
        // on.
        turn(bass);
        assertTrue(MusicUtils.getBassBoost().getEnabled());
        assertTrue(MusicUtils.getBassBoost().getRoundedStrength() > 0);
        View virtualizer = simple.findViewById(R.id.frameVirtualizer).findViewById(R.id.dialButton);
        turn(virtualizer);
        assertTrue(MusicUtils.getVirualizer().getEnabled());
        assertTrue(MusicUtils.getVirualizer().getRoundedStrength() > 0);

        // the second tab: reverb and room level
        ((ViewPager) screen.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        Launcher.settle(mScreen.home);
        View advanced = screen.getChildFragmentManager().getFragments().get(1).getView();
        // The reverb level is read before the turns so that the check after them is relative to
        // it.
        short reverbBefore = MusicUtils.getEnvironmentalReverb().getReverbLevel();
        turn(advanced.findViewById(R.id.frameReverb).findViewById(R.id.dialButton));
        turn(advanced.findViewById(R.id.frameRoomLevel).findViewById(R.id.dialButton));
        assertTrue(MusicUtils.getEnvironmentalReverb().getEnabled());
        assertTrue(MusicUtils.getEnvironmentalReverb().getReverbLevel() > reverbBefore);
        // Room level only has to rise above -9000.
        assertTrue(MusicUtils.getEnvironmentalReverb().getRoomLevel() > -9000);
        assertTrue(prefs.getInt("equalizer_reverb_level", 0) > 0);

        // off turns every effect off, and the choice is kept
        on.setChecked(false);
        Launcher.settle(mScreen.home);
        // Switching off disables the equalizer, bass boost and reverb together. The bass-boost
        // strength stays in preferences, so only the on state is cleared.
        assertFalse(equalizer.getEnabled() || MusicUtils.getBassBoost().getEnabled() || MusicUtils.getEnvironmentalReverb().getEnabled());
        assertFalse(prefs.getBoolean("simple_eq_equalizer_enable", true));
        assertTrue(prefs.getInt("simple_eq_bboost", 0) > 0);
    }

    /** A finger put on the dial's right edge and moved round over its top to its left. */
    private void turn(View dial) {
        // For a 100 by 100 dial, the finger goes from (100, 50) on the right edge to (50, 0) at
        // the top centre. A zero width fails the assertion before any event is sent.
        float w = dial.getWidth(), h = dial.getHeight();
        assertTrue(dial.isEnabled() && w > 0);
        touch(dial, w, h / 2f, w / 2f, 0);
    }

    /**
     * Sends DOWN, two MOVEs and UP 20 ms apart, all sharing one down time, then settles. The
     * middle point is the straight midpoint shifted by a quarter of the drag, so the path bends.
     * For turn on a 100 by 100 dial it passes (62.5, 12.5) instead of (75, 25), farther from the
     * centre. For the band drag from (w/2, 0) to (0, 0) it passes (w/8, 0).
     */
    private void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2f + (x1 - x0) / 4f, (y0 + y1) / 2f - (y0 - y1) / 4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        Launcher.settle(mScreen.home);
    }
}
