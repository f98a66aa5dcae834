package com.nortaria.android.controller;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.fragment.setting.FragmentSetting;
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

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check: the backend replacement reports the newest version a client has run; an older
 * install is told so in the menu and in the settings, whose version row opens the store page.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(mApp);
        HostMedia.bindPlaybackService(mApp);
        // a new app process: the controller has not checked yet
        VersionController controller = VersionController.getInstance();
        set(controller, "mLastCheckTime", 0L);
        set(controller, "mIsLoading", false);
        set(controller, "mListeners", new ArrayList<>());
        // the current release (the manifest's versionCode) has asked the backend
        askAsRelease(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode);
    }

    @Test
    public void anOlderInstallIsOfferedTheStorePage() throws Exception {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 0;

        HomeActivity home = homeSignedOut();
        Wait.until("version checked", () -> VersionController.getInstance().isNeedUpgrade());
        Launcher.settle(home);
        assertEquals("N", badge(Drawer.row(home, FragmentLeftMenu.POS_SETTINGS)));

        FragmentSetting settings = Drawer.openSettings(home);
        View version = Drawer.settingRow(settings, R.string.setting_key_aboutus_version);
        assertTrue(Drawer.summary(version), Drawer.summary(version).contains(home.getString(R.string.label_upgrade_now)));
        version.performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.nortaria.android", store.getDataString());
    }

    @Test
    public void theCurrentReleaseIsNotAskedToUpgrade() throws Exception {
        HomeActivity home = homeSignedOut();
        Wait.until("version checked", () -> (Long) get(VersionController.getInstance(), "mLastCheckTime") > 0);
        Launcher.settle(home);
        assertFalse(VersionController.getInstance().isNeedUpgrade());
        assertEquals("", badge(Drawer.row(home, FragmentLeftMenu.POS_SETTINGS)));
        FragmentSetting settings = Drawer.openSettings(home);
        assertEquals("1.0", Drawer.summary(Drawer.settingRow(settings, R.string.setting_key_aboutus_version)));
    }

    /** From the launcher, skipping sign-in, to Home. */
    private HomeActivity homeSignedOut() {
        FragmentActivity launcher = Launcher.launch(mApp);
        ((android.support.v4.app.DialogFragment) Launcher.dialog(launcher, "signin")).dismiss();
        launcher.findViewById(R.id.btnSkip).performClick();
        HomeActivity home = Launcher.followToHome(launcher);
        Launcher.settle(home);
        return home;
    }

    private static String badge(View row) {
        TextView badge = (TextView) row.findViewById(R.id.row_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static void askAsRelease(int versionCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Accounts.url(R.string.url_app_version)).openConnection();
        c.setRequestProperty("versionCode", String.valueOf(versionCode));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
