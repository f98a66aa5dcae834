/*
 * Robolectric tests that sign a newly registered member in through the launcher and then end the
 * session three ways: the profile dialog's sign-out button, a sync that flags a sign-out which
 * takes effect on the next resume, and SessionController.logout. Each test finishes with
 * assertSignedOut, which checks that the member's prefs are cleared, that the Background service
 * was stopped and that a session-only request is refused. setUp resets the app and the backend and
 * installs host media with sample songs and a bound playback service before each test.
 */
package com.nortaria.android.controller.member;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.service.Background;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.Drawer;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Services;
import com.nortaria.android.testing.Wait;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing out from the profile dialog, and the sign-out a sync result forces: the session ends on
 * the backend replacement, the member's prefs go and the background service stops.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(mApp);
        HostMedia.bindPlaybackService(mApp);
    }

    @Test
    public void signingOutFromTheProfileEndsTheSessionAndClearsTheMember() {
        // signedInHome returns Home only after a full sign-in and settle, so the drawer and
        // profile are usable.
        HomeActivity home = signedInHome("Uma");
        Drawer.choose(home, FragmentLeftMenu.POS_MY_PROFILE);
        FragmentActivity activity = home;
        // The profile counts as loaded once the register dialog exists and its email field is
        // filled; the sign-out button is clicked only after that.
        Wait.until("profile loaded", () -> Launcher.dialog(activity, "register") != null
                && !((EditText) Launcher.dialog(activity, "register").getView().findViewById(R.id.txtEmail)).getText().toString().isEmpty());
        Launcher.dialog(home, "register").getView().findViewById(R.id.btnSignout).performClick();

        Wait.until("signed out", () -> !User.isLogin());
        assertSignedOut();
        // After a normal sign-out, the forced sign-out flag must also be clear.
        assertFalse(User.isUserShouldLogout());
        // the menu offers sign-in again
        assertEquals(home.getString(R.string.button_member_signin), Drawer.profileLabel(home));
    }

    @Test
    public void aSyncThatAsksForSignOutSignsOutOnTheNextResume() {
        HomeActivity home = signedInHome("Vik");
        // the backend no longer knows the session (it ended there)
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        Services services = new Services();
        services.background();
        // The sync only raises the flag, so the member is still logged in at this point.
        services.until("sign-out asked for", User::isUserShouldLogout);
        assertTrue(User.isLogin());

        // the user leaves Home and comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Wait.until("signed out", () -> !User.isLogin());
        assertSignedOut();
    }

    @Test
    public void theSessionControllersSignOutEndsTheMemberTheAppHolds() {
        signedInHome("Wes");
        assertTrue(User.isLogin());
        SessionController.getInstance().logout();
        Wait.until("signed out", () -> !User.isLogin());
        assertSignedOut();
    }

    private void assertSignedOut() {
        // The member's prefs under User.PREF must hold neither the UID nor the DEVICEID key.
        SharedPreferences prefs = mApp.getSharedPreferences(User.PREF, 0);
        assertFalse(prefs.contains("UID"));
        assertFalse(prefs.contains("DEVICEID"));
        // Reads the next stopped-service intent; it must name Background, so sign-out has to stop
        // that service.
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        assertEquals(Background.class.getName(), stopped.getComponent().getClassName());
        // a call that needs the session is refused
        Reply<JSONObject> reply = new Reply<>();
        // edit info is sent with whatever session the app still holds, and must come back with
        // result 999.
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_member_editinfo), JSONObject.class, reply).get();
        assertEquals(999, reply.await("edit info").optInt("result"));
    }

    /**
     * Registers a new member, then clears the cookies so that the session comes only from the
     * launcher sign-in that follows.
     */
    private HomeActivity signedInHome(String name) {
        String email = Accounts.newEmail(name);
        Accounts.register(name, email);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        FragmentActivity launcher = Launcher.launch(mApp);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        HomeActivity home = Launcher.followToHome(launcher);
        Launcher.settle(home);
        return home;
    }
}
