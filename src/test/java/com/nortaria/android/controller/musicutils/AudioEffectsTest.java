/*
 * Writes equalizer settings to the "musicbuddy" preferences and checks how MusicUtils applies them
 * to the playback service's equalizer, bass boost, virtualizer and reverb. The first test applies
 * the settings, restarts the service and checks that the new effect objects read the same values
 * back from preferences. The second checks that turning the equalizer switch off disables all four
 * effects. Playback of the whole queue starts before each test.
 */
package com.nortaria.android.controller.musicutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortaria.android.testing.Playback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The equalizer screen's settings on the playback service's audio effects.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {

    private Playback mPlayback;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 0);
        // as the equalizer screen keeps them: bands as progress over the lowest level, dials 0 to 100
        mPreferences = mPlayback.app.getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        // Only bands 0 and 4 are written; the other bands keep whatever the equalizer starts with.
        mPreferences.edit().putBoolean("simple_eq_equalizer_enable", true)
                .putInt("simple_eq_seekbars0", 300).putInt("simple_eq_seekbars4", 1200)
                .putInt("simple_eq_bboost", 40).putInt("eq_surround", 70).putBoolean("eq_surround_enable", true)
                .putInt("equalizer_reverb_level", 50).putInt("equalizer_reverb_roomlevel", 100).commit();
    }

    @After
    public void tearDown() {
        mPlayback.stop();
    }

    @Test
    public void equalizerSettingsSurviveARestartOfTheService() {
        MusicUtils.updateEqualizerSettings(mPlayback.app);
        Object before = MusicUtils.getEqualizer();
        mPlayback.restart();
        MusicUtils.play(mPlayback.app);
        // assertNotSame shows that the restart built a new equalizer, so the values below come
        // from preferences and not from the old object.
        assertNotSame(before, MusicUtils.getEqualizer());

        assertTrue(MusicUtils.getEqualizer().getEnabled());
        assertEquals(300, MusicUtils.getEqualizer().getBandLevel((short) 0));
        assertEquals(1200, MusicUtils.getEqualizer().getBandLevel((short) 4));
        // Dial values come back ten times larger: bass boost 40 reads as strength 400 and surround
        // 70 reads as 700. The reverb entries 50 and 100 are expected as a reverb level of -3500
        // and a room level of 0.
        assertEquals(400, MusicUtils.getBassBoost().getRoundedStrength());
        assertEquals(700, MusicUtils.getVirualizer().getRoundedStrength());
        assertEquals(-3500, MusicUtils.getEnvironmentalReverb().getReverbLevel());
        assertEquals(0, MusicUtils.getEnvironmentalReverb().getRoomLevel());
        assertTrue(MusicUtils.getBassBoost().getEnabled() && MusicUtils.getVirualizer().getEnabled()
                && MusicUtils.getEnvironmentalReverb().getEnabled());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theEqualizerSwitchTurnsEveryEffectOff() {
        // Only the master switch changes here. The surround switch stays true in preferences, yet
        // every effect must report disabled.
        mPreferences.edit().putBoolean("simple_eq_equalizer_enable", false).commit();
        MusicUtils.updateEqualizerSettings(mPlayback.app);
        assertFalse(MusicUtils.getEqualizer().getEnabled() || MusicUtils.getBassBoost().getEnabled()
                || MusicUtils.getVirualizer().getEnabled() || MusicUtils.getEnvironmentalReverb().getEnabled());
    }
}
