/*
 * Checks how the Background service reacts to headset and Bluetooth A2DP broadcasts while Home is
 * open. Robolectric only records service starts, so setUp finds the start intent Home sent for
 * that service and runs the service's create and start itself. tearDown destroys the service
 * before closing Home. Each test commits the auto-start settings, sends a system broadcast through
 * send and reads MusicUtils.isPlaying.
 */
package com.nortaria.android.service;

import android.bluetooth.BluetoothA2dp;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Headset and Bluetooth while Home is open: the background service Home starts listens for them;
 * with the music settings on, plugging in plays and unplugging pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastReceiverTest {

    private HomeScreen mScreen;
    private ServiceController<Background> mBackground;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        // Home sends its background command; the system starts the service for it
        Intent started;
        Intent background = null;
        // getNextStartedService pops the recorded starts one at a time until none are left,
        // keeping the last one aimed at Background and skipping any other service Home started.
        while ((started = shadowOf(mScreen.home.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(Background.class.getName())) {
                background = started;
            }
        }
        assertNotNull("Home started no background service", background);
        // Building from Home's own intent lets the service see whatever extras Home put in it. The
        // start uses flags 0 and start id 1.
        mBackground = Robolectric.buildService(Background.class, background).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // The service is destroyed first, so its receiver is gone before Home closes.
        mBackground.destroy();
        mScreen.close();
    }

    @Test
    public void withTheSettingsOnPluggingInPlaysAndUnpluggingPauses() {
        // commit writes synchronously, so the settings are in place before the first broadcast is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(mScreen.home).edit()
                .putBoolean(mScreen.home.getString(R.string.setting_key_music_autostart_headphone), true)
                .putBoolean(mScreen.home.getString(R.string.setting_key_music_autostart_bluetooth), true).commit();
        assertFalse(MusicUtils.isPlaying());

        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(MusicUtils.isPlaying());
        // Playing alone is not enough: the panel on Home must also show the first song.
        Wait.until("the song on the panel", () -> "First Light".equals(mScreen.text(R.id.pane_play_title)));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(MusicUtils.isPlaying());

        // The same plug-and-unplug check, now through the A2DP connection state extra instead of
        // the headset's state extra.
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        assertTrue(MusicUtils.isPlaying());
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED));
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void withTheSettingOffPluggingInDoesNotPlay() {
        PreferenceManager.getDefaultSharedPreferences(mScreen.home).edit()
                .putBoolean(mScreen.home.getString(R.string.setting_key_music_autostart_headphone), false).commit();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // With the headphone setting off, a plug-in event must leave playback stopped.
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void aHeadsetAlreadyInWhenTheServiceStartsAgainDoesNotPlay() {
        // the headset went in while auto-play was off; the system keeps that state as a sticky broadcast
        PreferenceManager.getDefaultSharedPreferences(mScreen.home).edit()
                .putBoolean(mScreen.home.getString(R.string.setting_key_music_autostart_headphone), false).commit();
        // A sticky broadcast stays with the system and is handed to every receiver registered for
        // its action later on.
        mScreen.home.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Launcher.settle(mScreen.home);
        assertFalse(MusicUtils.isPlaying());
        PreferenceManager.getDefaultSharedPreferences(mScreen.home).edit()
                .putBoolean(mScreen.home.getString(R.string.setting_key_music_autostart_headphone), true).commit();

        // the service starts again (as after signing in) and registers its receiver anew
        mBackground.destroy();
        // The new service registers its receiver again and so gets the sticky plug event at once.
        // The test expects that replay to be ignored even though auto-play is now on. Start id 2
        // follows the first start.
        mBackground = Robolectric.buildService(Background.class).create().startCommand(0, 2);
        Launcher.settle(mScreen.home);
        // Any playback command the replayed event caused would only run at this point, which is
        // why the check waits until after it.
        mScreen.playback.deliverStartedServices();
        Launcher.settle(mScreen.home);
        assertFalse(MusicUtils.isPlaying());
    }

    /** The system's broadcast, then the playback commands it leads to. */
    private void send(Intent intent) {
        // The broadcast reaches the receiver and settling runs its handling. Delivering started
        // services then hands the resulting commands to the playback service, and the last settle
        // lets Home's views catch up.
        mScreen.home.sendBroadcast(intent);
        Launcher.settle(mScreen.home);
        mScreen.playback.deliverStartedServices();
        Launcher.settle(mScreen.home);
    }
}
