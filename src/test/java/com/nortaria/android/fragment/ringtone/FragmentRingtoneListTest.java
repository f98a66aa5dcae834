/*
 * Robolectric tests of the ringtone list's default actions. setUp writes two WAV files, inserts
 * them into the media store as a ringtone and a notification sound, opens the list, and keeps its
 * adapter. Tests call the adapter's popup-menu handler directly, with and without the
 * WRITE_SETTINGS permission, and read back the system settings or the started activity.
 */
package com.nortaria.android.fragment.ringtone;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.RingtoneListAdapter;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.host.WavFiles;
import com.nortaria.android.models.Ringtone;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.utils.NaviUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentRingtoneListTest {

    private Library mLib;
    /**
     * Kept from setUp so tests can find items by title and invoke the menu handler without opening
     * a popup.
     */
    private RingtoneListAdapter mAdapter;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
        // The sounds live in a "Ringtones" folder beside the music directory, not inside it.
        File dir = new File(HostMedia.musicDirectory().getParentFile(), "Ringtones");
        sound(WavFiles.write(new File(dir, "bell.wav"), 1000, 880), "Bell", MediaStore.Audio.Media.IS_RINGTONE);
        sound(WavFiles.write(new File(dir, "ping.wav"), 500, 1320), "Ping", MediaStore.Audio.Media.IS_NOTIFICATION);
        NaviUtils.showRingtoneList(mLib.home);
        RecyclerView list = mLib.top(FragmentRingtoneList.class).getRecyclerView();
        // Waits until exactly two rows show, then checks their order is Bell before Ping.
        Ticking.until("ringtones listed", () -> Library.texts(list, R.id.txtLabel1).size() == 2);
        assertEquals(Arrays.asList("Bell", "Ping"), Library.texts(list, R.id.txtLabel1));
        mAdapter = (RingtoneListAdapter) list.getAdapter();
    }

    @Test
    public void withTheSettingsPermissionARingtoneAndANotificationSoundBecomeTheDefaults() {
        // With the permission granted, the handler writes the defaults instead of sending the user
        // to the settings screen.
        shadowOf(mLib.home.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        Ringtone bell = ringtone("Bell");
        Ringtone ping = ringtone("Ping");
        mAdapter.OnPopupMenuClicked(bell, R.id.menu_ringtone_default_ringtone);
        mAdapter.OnPopupMenuClicked(ping, R.id.menu_ringtone_default_notification);
        // Each default holds the chosen sound's URI; the ringtone and notification keys are set
        // independently.
        assertEquals(bell.getUri().toString(), Settings.System.getString(mLib.home.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(ping.getUri().toString(), Settings.System.getString(mLib.home.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void withoutTheSettingsPermissionTheSettingsScreenOpensAndNothingIsSet() {
        // The write-settings app op is set to errored for this app, so the permission check fails.
        shadowOf((android.app.AppOpsManager) mLib.home.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), mLib.home.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        mAdapter.OnPopupMenuClicked(ringtone("Bell"), R.id.menu_ringtone_default_ringtone);
        // Neither the ringtone default is set nor is any exception thrown; the user is sent to the
        // settings screen instead.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(mLib.home, RingtoneManager.TYPE_RINGTONE));
        Intent started = shadowOf(mLib.home.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
    }

    private Ringtone ringtone(String title) {
        // Linear search by title; an unknown title fails the test with that title as the message.
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (title.equals(mAdapter.getItem(i).getTitle())) {
                return mAdapter.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    private void sound(File file, String title, String flag) {
        // Inserts a non-music row with the given type flag set to 1 on the external volume, then
        // registers the file with the host decoder so the list can play or read it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        values.put(flag, 1);
        mLib.home.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        HostMedia.registerDecoderFacts(file);
    }
}
