/*
 * Robolectric tests of the settings screen of a signed-in member. setUp resets the app, starts the
 * backend replacement, installs sample media, registers and signs in a new account through the
 * launcher, and opens settings from the drawer. tap() clicks a row and settles Home, and
 * assertions read the result back through SettingController, the backend account, the shadow
 * location manager or the next started activity. answer() completes a pending permission request
 * as the system would, which the contacts and location switches need before they can turn on.
 */
package com.nortaria.android.fragment.setting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.fragment.equalizer.FragmentEqualizerTab;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.Drawer;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen a member opens from Home's menu: each row acts, the e-mail subscription on
 * the backend replacement, the others in what the app reads back through SettingController.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application mApp;
    private HomeActivity mHome;
    private FragmentSetting mSettings;
    /**
     * A fresh address from Accounts.newEmail, used both to sign in through the launcher and to
     * read the account back from the backend.
     */
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        // The order below matters: the app is reset and the backend started before any account
        // exists, and media and the playback service are ready before Home is launched.
        FreshApp.reset();
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(mApp);
        HostMedia.bindPlaybackService(mApp);
        mEmail = Accounts.newEmail("yul");
        Accounts.register("Yul", mEmail);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        FragmentActivity launcher = Launcher.launch(mApp);
        Launcher.signIn(launcher, mEmail, Accounts.PASSWORD);
        mHome = Launcher.followToHome(launcher);
        Launcher.settle(mHome);
        mSettings = Drawer.openSettings(mHome);
    }

    @Test
    public void eachSwitchActs() {
        tap(R.string.setting_key_notification_tone);
        tap(R.string.setting_key_notification_vibrate);
        tap(R.string.setting_key_disturb);
        tap(R.string.setting_key_music_autostart_headphone);
        tap(R.string.setting_key_music_autostart_bluetooth);
        // Each tap flips its switch, so tone and vibrate read false afterwards, while
        // do-not-disturb and both auto-starts read true.
        assertFalse(SettingController.getNotificationToneSetting(mApp));
        assertFalse(SettingController.getNotificationVibrateSetting(mApp));
        assertTrue(SettingController.isDoNotDisturbSetting(mApp));
        assertTrue(SettingController.getHeadphoneAutoStartSetting(mApp));
        assertTrue(SettingController.getBluetoothAutoStartSetting(mApp));

        // the e-mail subscription is sent to the backend a moment after the switch settles
        tap(R.string.setting_key_notification_email);
        // Main-looper time is advanced two seconds so the delayed send runs; the backend is then
        // polled until the account's emailsubscribe field reads "N".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.idleFor(300);
        Wait.until("subscription off", () -> "N".equals(Accounts.signIn(mEmail, Accounts.PASSWORD).getString("emailsubscribe")));

        // contacts and location ask for their permission first and stay off until it is given
        assertAsksPermission(R.string.setting_key_contacts, Manifest.permission.READ_CONTACTS);
        // The switch alone does not enable contact upload while the permission is pending.
        assertFalse(SettingController.getContactsUploadSetting(mApp));
        assertAsksPermission(R.string.setting_key_location, Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(SettingController.getLocationSetting(mApp));
    }

    @Test
    public void aGrantedPermissionTurnsContactsAndLocationOn() {
        tap(R.string.setting_key_contacts);
        answer(Manifest.permission.READ_CONTACTS, true);
        // Once granted, both the switch and the stored setting are on.
        assertTrue(switchOf(R.string.setting_key_contacts).isChecked());
        assertTrue(SettingController.getContactsUploadSetting(mApp));

        // a refusal leaves location off and unfollowed
        tap(R.string.setting_key_location);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertFalse(switchOf(R.string.setting_key_location).isChecked());
        // With the permission refused, no listener is registered on the passive provider.
        assertTrue(passiveListeners().isEmpty());

        tap(R.string.setting_key_location);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(switchOf(R.string.setting_key_location).isChecked());
        assertTrue(SettingController.getLocationSetting(mApp));
        // After the grant, exactly one passive-provider listener is registered, not one per tap.
        assertEquals(1, passiveListeners().size());

        // with the permission held the switch turns following off and on again
        tap(R.string.setting_key_location);
        // Turning off removes the listener and turning on registers exactly one again.
        assertFalse(SettingController.getLocationSetting(mApp));
        assertTrue(passiveListeners().isEmpty());
        tap(R.string.setting_key_location);
        assertTrue(SettingController.getLocationSetting(mApp));
        assertEquals(1, passiveListeners().size());
    }

    /**
     * The system's answer to the last permission request, handed to Home the way Android does it
     * (which also ends the request, so the next one isn't cancelled as a second one at a time).
     */
    private void answer(String permission, boolean grant) {
        // The last request must be for exactly this one permission; otherwise the answer would be
        // sent to the wrong request.
        ShadowActivity.PermissionsRequest request = shadowOf(mHome).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (grant) {
            // The grant is recorded on the application before the result is delivered, so checks
            // made during handling see it.
            shadowOf(mApp).grantPermissions(permission);
        }
        // The names and results extras carry the shape Activity expects from the system's
        // permission dialog.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // dispatchRequestPermissionsResult is not public on Activity, so it is called by
        // reflection with the request's code and the result intent.
        ReflectionHelpers.callInstanceMethod(Activity.class, mHome, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, result));
        // Lets Home and the settings fragment react to the result before the caller asserts.
        Launcher.settle(mHome);
    }

    private SwitchPreferenceCompat switchOf(int key) {
        // Finds the switch through its key string, which the rows are registered under.
        return (SwitchPreferenceCompat) mSettings.findPreference(mSettings.getString(key));
    }

    private List<LocationListener> passiveListeners() {
        // Listeners the shadow location manager holds for the passive provider; the location tests
        // count them.
        return shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER);
    }

    @Test
    public void linkRowsOpenTheirScreensAndPages() {
        tap(R.string.setting_key_aboutus_privacy);
        // Each about row starts an activity whose data string is the expected help page.
        assertEquals("shary://www.musicapp.example/help/privacy", shadowOf(mHome).getNextStartedActivity().getDataString());
        tap(R.string.setting_key_aboutus_terms);
        assertEquals("shary://www.musicapp.example/help/terms", shadowOf(mHome).getNextStartedActivity().getDataString());
        tap(R.string.setting_key_aboutus_version);
        Intent store = shadowOf(mHome).getNextStartedActivity();
        // The version row opens the store details page for the app's package.
        assertEquals("market://details?id=com.nortaria.android", store.getDataString());

        tap(R.string.setting_key_music_equalizer);
        // The equalizer row replaces Home's top content, and back returns to settings so the next
        // row can be tapped.
        assertTrue(String.valueOf(top()), top() instanceof FragmentEqualizerTab);
        mHome.onBackPressed();
        Launcher.settle(mHome);
        tap(R.string.setting_key_design_menu);
        assertTrue(String.valueOf(top()), top() instanceof FragmentSettingDesignMenu);
    }

    private void assertAsksPermission(int key, String permission) {
        // After the tap the switch must still be off and a request for exactly the given
        // permission must be pending.
        tap(key);
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) mSettings.findPreference(mSettings.getString(key));
        assertFalse(pref.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(mHome).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
    }

    private void tap(int key) {
        // Every row click is followed by settling Home so navigation and preference changes have
        // happened before assertions.
        Drawer.settingRow(mSettings, key).performClick();
        Launcher.settle(mHome);
    }

    private Object top() {
        // The top content fragment of Home's content container, used to check where a row
        // navigated.
        return ((FragmentHomeContent) mHome.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
    }
}
