/*
 * Drives Facebook sign-in from start to finish without reaching Facebook. Each test launches the
 * splash screen, taps the sign-in dialog's Facebook button and checks that the SDK's login
 * activity was asked for. It then feeds a made-up Graph profile straight into DialogFacebookLogin.
 * handBack must run after startFacebookLogin, because the dialog it notifies exists only once the
 * facebook_connect fragment is shown. Results are read from the static User state, the next
 * started activity, toasts, and a separate sign-in request sent straight to the backend.
 */
package com.nortaria.android.fragment.signin;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.facebook.FacebookController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.facebook.FacebookUserInfo;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook sign-in. Facebook can't be reached here: the app's own code runs up to the served SDK
 * (it is asked for its login screen), and the profile a login hands back goes through
 * DialogFacebookLogin's callback on to registration with the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Before
    public void setUp() {
        // Runs before every test, so each starts signed out against a freshly started backend; the
        // tests rely on User.isLogin being false at launch.
        FreshApp.reset();
        Backend.start();
        // no Play services here: the SDK's bind to the advertising-id service fails, as on such a device
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @Test
    public void aFacebookProfileBecomesAMemberAndOpensHome() throws Exception {
        FragmentActivity splash = Launcher.launch(RuntimeEnvironment.getApplication());
        DialogFacebookLogin dialog = startFacebookLogin(splash);

        // nanoTime makes the Facebook id differ from run to run, so no member made earlier already
        // holds it.
        String facebookId = String.valueOf(System.nanoTime());
        String email = Accounts.newEmail("sol");
        handBack(dialog, profile(facebookId, "Sol Park", email));
        // Registration and sign-in finish asynchronously, so this polls until User reports a login
        // before the name, account type and next activity are checked.
        Wait.until("signed in", User::isLogin);

        assertEquals("Sol Park", User.getUserName());
        // F is also the account type that signInWithFacebook sends as its type parameter for a
        // Facebook sign-in.
        assertEquals("F", User.getAccountType());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes after starting Home, so it is not left underneath it.
        assertTrue(splash.isFinishing());
        // the backend knows the member by the Facebook id
        JSONObject byFacebook = signInWithFacebook(facebookId);
        assertEquals(100, byFacebook.getInt("result"));
        // The mem_idx from this separate sign-in must equal the one the app keeps, so both
        // sign-ins reached the same member; the email shows the profile's address was stored with
        // it.
        assertEquals(User.getUserIDX().longValue(), byFacebook.getLong("mem_idx"));
        assertEquals(email, byFacebook.getString("mem_email"));
    }

    @Test
    public void aFacebookProfileWithTheEmailOfAMemberSignsThatMemberIn() throws Exception {
        String email = Accounts.newEmail("tae");
        // The member is first registered by email; the Facebook profile below carries the same
        // address but a new id and a different name.
        long member = Accounts.register("Tae", email).getMemIdx();
        // Dropping the cookies that registration left means the app's sign-in below can't use that
        // session.
        clearCookies();

        FragmentActivity splash = Launcher.launch(RuntimeEnvironment.getApplication());
        DialogFacebookLogin dialog = startFacebookLogin(splash);
        handBack(dialog, profile(String.valueOf(System.nanoTime()), "Tae on Facebook", email));
        Wait.until("signed in", User::isLogin);
        assertEquals(member, User.getUserIDX().longValue());
        // The member keeps the registered name Tae, not the Facebook name, so a profile matched by
        // email signs in the existing member and does not rename it.
        assertEquals("Tae", User.getUserName());
    }

    @Test
    public void aProfileTheBackendRefusesLeavesTheUserSignedOut() {
        FragmentActivity splash = Launcher.launch(RuntimeEnvironment.getApplication());
        DialogFacebookLogin dialog = startFacebookLogin(splash);
        // a profile without an id can't be registered
        handBack(dialog, GsonParser.getInstance().fromJson("{\"name\":\"No Id\"}", FacebookUserInfo.class));
        // The refusal shows up as the general network-error toast, which the test waits for before
        // it checks any state.
        String error = splash.getString(R.string.msg_network_error);
        Wait.until("refusal", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(User.isLogin());
        // The Facebook dialog is removed on failure rather than left open.
        assertFalse(dialog.isAdded());
    }

    /** Taps "Continue with Facebook": the dialog asks the SDK for its login screen with the app's permissions. */
    private static DialogFacebookLogin startFacebookLogin(FragmentActivity splash) {
        // The sign-in dialog is the fragment tagged signin that the splash shows at launch.
        Launcher.dialog(splash, "signin").getView().findViewById(R.id.btnFacebookLogin).performClick();
        Wait.until("facebook dialog", () -> Launcher.dialog(splash, "facebook_connect") != null);
        // The SDK's login screen is started as an intent to FacebookActivity; Robolectric records
        // that intent without running the activity.
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        return (DialogFacebookLogin) Launcher.dialog(splash, "facebook_connect");
    }

    /**
     * What FacebookController's /me callback does with the profile Facebook hands back: keeps it
     * and tells the dialog, which goes on to registration.
     */
    private static void handBack(DialogFacebookLogin dialog, FacebookUserInfo info) {
        try {
            // The controller keeps the profile in its private field mFacebookUserInfo; setting it
            // by reflection on the singleton plays the part of the /me callback, so later reads of
            // the controller's profile return this one.
            java.lang.reflect.Field kept = FacebookController.class.getDeclaredField("mFacebookUserInfo");
            kept.setAccessible(true);
            kept.set(FacebookController.getInstance(RuntimeEnvironment.getApplication()), info);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The dialog is told only after the controller holds the profile, in the same order as the
        // callback.
        dialog.onUserInfoLoaded(info);
    }

    /** The user facts Graph /me hands back, read as FacebookController reads them. */
    private static FacebookUserInfo profile(String id, String name, String email) throws Exception {
        JSONObject me = new JSONObject().put("id", id).put("name", name).put("email", email);
        // Parsing the JSON with the app's GsonParser fills FacebookUserInfo as a real /me body
        // would, including any field-name mapping.
        return GsonParser.getInstance().fromJson(me.toString(), FacebookUserInfo.class);
    }

    /**
     * Signs in to the backend directly, outside the app, with account type F and the Facebook id,
     * and blocks on Reply until the parsed JSON body arrives.
     */
    private static JSONObject signInWithFacebook(String facebookId) {
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_signin), JSONObject.class, reply)
                .addParam("type", "F").addParam("id", facebookId).get();
        return reply.await("facebook sign-in");
    }

    /**
     * Empties the process-wide cookie store so the next request carries no session; the cast needs
     * the default handler to be a CookieManager.
     */
    private static void clearCookies() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }
}
