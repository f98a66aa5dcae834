/*
 * Exercises sign-up and sign-in the way a user does on the splash screen. Each test waits for the
 * dialog fragment with the expected tag, fills its EditText fields by id, clicks its button and
 * then waits for User to report a login. Success is judged by the started Home intent and the
 * splash finishing. Failure is judged by the toast text and by nothing being started. Accounts
 * creates members directly against the backend so the sign-in tests start from an existing
 * account, and clearCookies drops the session this leaves behind so the form must establish its
 * own.
 */
package com.nortaria.android.fragment.signin;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.activity.SplashActivity;
import com.android.volley.Request;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.VolleyRequestQueue;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up and sign-in from the launcher screen against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        // Both calls run before every test, so each test starts signed out against a backend
        // holding only what that test creates.
        FreshApp.reset();
        Backend.start();
    }

    @Test
    public void signUpFromTheSplashScreenOpensHomeSignedIn() {
        SplashActivity splash = launchSplash();
        View login = dialog(splash, "signin").getView();
        login.findViewById(R.id.btnRegister).performClick();
        // The register button opens a second dialog whose fragment may not be attached at once,
        // hence the wait on its tag.
        Wait.until("register dialog", () -> dialog(splash, "register") != null);

        View form = dialog(splash, "register").getView();
        String email = Accounts.newEmail("mina");
        type(form, R.id.txtName, "Mina");
        type(form, R.id.txtEmail, email);
        type(form, R.id.txtPW, "pass1234");
        type(form, R.id.txtPW2, "pass1234");
        ((CheckBox) form.findViewById(R.id.chkPolicy)).setChecked(true);
        form.findViewById(R.id.btnRegister).performClick();

        Wait.until("signed up", User::isLogin);
        assertEquals("Mina", User.getUserName());
        assertOpenedHome(splash);
        // the new account signs in with what was typed
        assertEquals(User.getUserIDX().longValue(), Accounts.signIn(email, "pass1234").optLong("mem_idx"));
    }

    @Test
    public void signInKeepsASessionThatTheProfileEditorUses() {
        String email = Accounts.newEmail("joon");
        long memIdx = Accounts.register("Joon", email).getMemIdx();
        // Without this, the cookie from registering would already count as a session, and the
        // sign-in through the form would prove nothing.
        clearCookies();

        SplashActivity splash = launchSplash();
        signIn(splash, email, Accounts.PASSWORD);
        Wait.until("signed in", User::isLogin);
        assertEquals(memIdx, User.getUserIDX().longValue());
        assertOpenedHome(splash);

        // the profile editor loads the member's details with the session alone
        SplashActivity next = launchSplash();
        DialogRegister.newInstance().show(next.getSupportFragmentManager(), "register");
        // The fields are filled only after the details come back, so the wait is on the email
        // field holding this member's address.
        Wait.until("profile loaded", () -> dialog(next, "register") != null
                && email.equals(((EditText) dialog(next, "register").getView().findViewById(R.id.txtEmail)).getText().toString()));
        assertEquals("Joon", ((EditText) dialog(next, "register").getView().findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() {
        String email = Accounts.newEmail("hana");
        Accounts.register("Hana", email);
        clearCookies();

        SplashActivity splash = launchSplash();
        signIn(splash, email, "not-the-password");
        String refused = splash.getString(R.string.msg_fail_signin);
        Wait.until("refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(User.isLogin());
        // The sign-in dialog stays attached after a refusal, so the user can try again.
        assertTrue(dialog(splash, "signin").isAdded());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void signInSendsThePasswordInTheBodyNotInTheAddress() {
        String email = Accounts.newEmail("sora");
        Accounts.register("Sora", email);
        clearCookies();
        List<Request<?>> sent = new CopyOnWriteArrayList<>();
        // Collects every request Volley finishes. A copy-on-write list tolerates appends while the
        // stream below reads it.
        VolleyRequestQueue.getInstance().getQueue().addRequestFinishedListener(sent::add);

        SplashActivity splash = launchSplash();
        signIn(splash, email, Accounts.PASSWORD);
        Wait.until("signed in", User::isLogin);
        // findFirst().get() throws if no finished request went to a sign-in address, so the test
        // fails there too.
        Request<?> signIn = sent.stream().filter(r -> r.getUrl().contains("/signin")).findFirst().get();
        assertEquals(Request.Method.POST, signIn.getMethod());
        // The password may travel only in the POST body, never as part of the URL.
        assertFalse(signIn.getUrl().contains(Accounts.PASSWORD));
    }

    private static SplashActivity launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.until("splash", () -> true);
        return splash;
    }

    private static void signIn(SplashActivity splash, String email, String password) {
        Wait.until("sign-in dialog", () -> dialog(splash, "signin") != null);
        View form = dialog(splash, "signin").getView();
        type(form, R.id.txtEmail, email);
        type(form, R.id.txtPW, password);
        form.findViewById(R.id.btnLogin).performClick();
    }

    private static Fragment dialog(SplashActivity activity, String tag) {
        // findFragmentByTag gives null while no fragment carries the tag, which is the state the
        // waits above poll on.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void assertOpenedHome(SplashActivity splash) {
        // Robolectric hands back the next activity start the splash recorded, or null if there was
        // none.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** As after a restart of the app: the session cookie lived in memory only. */
    private static void clearCookies() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }
}
