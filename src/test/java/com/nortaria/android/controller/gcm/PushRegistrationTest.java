package com.nortaria.android.controller.gcm;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push registration as Home starts it: the Play services stand-in hands out a registration id and
 * GcmController reports it to the backend replacement (url_register_device).
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        // Every test here launches Home, so the media host, its sample songs and the bound
        // playback service are set up first.
        HostMedia.install();
        HostMedia.addSampleSongs(mApp);
        HostMedia.bindPlaybackService(mApp);
    }

    @Test
    public void signedInHomeRegistersThisDeviceWithTheBackend() throws Exception {
        String email = Accounts.newEmail("ines");
        Accounts.register("Ines", email);
        clearCookies();
        // A direct sign-in before Home runs shows the starting point of -1. The cookies it leaves
        // are cleared again so that the app's own sign-in is not mixed with it.
        assertEquals(-1, Accounts.signIn(email, Accounts.PASSWORD).getLong("device_idx"));
        clearCookies();

        signInToHome(email);
        // Registration finishes in the background after Home starts, so the test polls until the
        // app's device id is filled.
        Wait.until("device registered", () -> !User.getDeviceID().isEmpty());

        String regId = storedRegistrationId();
        assertEquals(regId, User.getDeviceID());
        assertTrue(regId, regId.startsWith("Gcm_key:"));
        // the backend now holds a device for the member; it tells so at the next sign-in
        JSONObject again = Accounts.signIn(email, Accounts.PASSWORD);
        assertTrue(again.toString(), again.getLong("device_idx") > 0);
    }

    @Test
    public void afterSignOutTheNextSignInRegistersTheKeptIdAgain() throws Exception {
        String email = Accounts.newEmail("oto");
        Accounts.register("Oto", email);
        clearCookies();
        HomeActivity home = signInToHome(email);
        Wait.until("device registered", () -> !User.getDeviceID().isEmpty());
        String regId = User.getDeviceID();

        // signing out frees the device on the backend and forgets it in the app
        User.logout(home);
        Wait.until("signed out", () -> !User.isLogin());
        assertEquals("", User.getDeviceID());
        assertEquals(-1, Accounts.signIn(email, Accounts.PASSWORD).getLong("device_idx"));
        clearCookies();

        // the install keeps its registration id; Home sends it again for the new session
        signInToHome(email);
        Wait.until("device registered again", () -> !User.getDeviceID().isEmpty());
        // The same id comes back: the stored registration id outlived the sign-out even though the
        // app's device id was cleared to "".
        assertEquals(regId, User.getDeviceID());
        assertNotEquals(-1, Accounts.signIn(email, Accounts.PASSWORD).getLong("device_idx"));
    }

    private HomeActivity signInToHome(String email) {
        FragmentActivity launcher = Launcher.launch(mApp);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        return Launcher.followToHome(launcher);
    }

    private String storedRegistrationId() {
        // Returns an empty string when no id has been saved, which would then fail the equality
        // and prefix checks.
        return mApp.getSharedPreferences("GCM_PREF", Context.MODE_PRIVATE).getString("registration_id", "");
    }

    /**
     * Empties the JVM-wide default cookie store, which must be a CookieManager for the cast to
     * succeed, so no session cookie from an earlier call rides along.
     */
    private static void clearCookies() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }
}
