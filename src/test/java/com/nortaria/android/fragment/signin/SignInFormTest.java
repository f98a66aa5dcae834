/*
 * Covers what the sign-in form refuses before it sends anything, and the background work a
 * successful sign-in starts. The sync test builds a friendship on the backend with direct
 * requests, switching sessions between the two members. It then signs in through the form and
 * waits, through Services, until the friend appears in the local Database and the badge count
 * shows news. The form test presses login with each field missing in turn and checks the toast,
 * the focus, and that no activity, service or login followed.
 */
package com.nortaria.android.fragment.signin;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Services;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in form's own checks, and what a sign-in sets going: the friend sync and the check for
 * news, run by the Background service against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFormTest {

    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
    }

    @Test
    public void afterSignInTheAppSyncsFriendsAndFetchesNews() throws Exception {
        String friendEmail = Accounts.newEmail("bo");
        long friend = Accounts.register("Bo", friendEmail).getMemIdx();
        String email = Accounts.newEmail("ari");
        long me = Accounts.register("Ari", email).getMemIdx();
        // Sent with the session Accounts.register left for Ari, so Ari asks Bo to be a friend.
        call(R.string.url_friend_request, "friend_idx", String.valueOf(friend));
        // Signing in as Bo switches the session, so the accept below is sent by Bo for Ari's
        // request.
        Accounts.signIn(friendEmail, Accounts.PASSWORD);
        call(R.string.url_friend_accept, "friend_idx", String.valueOf(me), "approve", "Y");
        // Clearing the cookies keeps Bo's session from leaking into the app's sign-in below.
        clearCookies();

        FragmentActivity launcher = Launcher.launch(RuntimeEnvironment.getApplication());
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        Services services = new Services();
        // The friend's name is read from the local store, so finding it proves the sync wrote the
        // friend there.
        services.until("friend synced", () -> "Bo".equals(friendName(friend)));
        // Any badge count above zero counts as news fetched.
        services.until("news fetched", () -> BadgeController.getInstance().getNotificationBadgeCount() > 0);
    }

    @Test
    public void anEmptyFieldIsAskedForAndNothingIsSent() {
        FragmentActivity launcher = Launcher.launch(RuntimeEnvironment.getApplication());
        View form = Launcher.dialog(launcher, "signin").getView();
        EditText email = (EditText) form.findViewById(R.id.txtEmail);
        EditText password = (EditText) form.findViewById(R.id.txtPW);

        // The email is left empty while a password is set: the email check comes first, so its
        // toast shows and focus moves to the email field.
        password.setText(Accounts.PASSWORD);
        form.findViewById(R.id.btnLogin).performClick();
        assertEquals(launcher.getString(R.string.input_email), ShadowToast.getTextOfLatestToast());
        assertTrue(email.hasFocus());

        // Spaces around the email still pass its check, while a password of only spaces counts as
        // empty.
        email.setText("  someone@mail.example ");
        password.setText("   ");
        form.findViewById(R.id.btnLogin).performClick();
        assertEquals(launcher.getString(R.string.input_signin_pw), ShadowToast.getTextOfLatestToast());
        assertTrue(password.hasFocus());

        Wait.idleFor(200);
        assertFalse(User.isLogin());
        assertTrue(Launcher.dialog(launcher, "signin").isAdded());
        // No activity or background service was started, so no work that follows a login began.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(shadowOf(launcher.getApplication()).getNextStartedService());
    }

    /** The friend's name in the local store, or null while the friend is not there. */
    private static String friendName(long friend) {
        // Opened and closed around each read, because the check runs again on every poll.
        Database db = Database.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        try {
            // checkFriendExists guards getFriendName, so polling gets null until the friend's row
            // exists.
            return db.checkFriendExists(friend) ? db.getFriendName(friend) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Sends a GET whose params come as name, value pairs, so params must have an even length, and
     * asserts the success flag of the reply.
     */
    private static void call(int url, String... params) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> request = new HttpRequest<>(Accounts.url(url), JSONObject.class, reply);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        request.get();
        assertTrue(reply.await(Accounts.url(url)).optBoolean("success"));
    }

    private static void clearCookies() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }
}
