/*
 * Checks the Background service of a member who has one accepted friend on the backend. setUp
 * makes the friendship through the backend's request and accept calls. One test checks that
 * opening Home after sign-in syncs the friend list and that resuming Home sends CHECK_NEW. The
 * other takes the network away, has the friend send a message, restores the network through a
 * connectivity broadcast, and waits for the message to reach the local chat store.
 */
package com.nortaria.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.ChatMessageSendResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Services;
import com.nortaria.android.testing.SignedInHome;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Background service of a member with one friend on the backend: what sign-in and Home start
 * in it, and what it does when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;
    private Services mServices;

    /**
     * Bom signs in and requests Ara, then Ara signs in and accepts Bom; the order matters because
     * each call runs under the session cookie of the last sign-in.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mServices = new Services();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
        Accounts.signIn(mBomEmail, Accounts.PASSWORD);
        call(R.string.url_friend_request, mAra);
        Accounts.signIn(mAraEmail, Accounts.PASSWORD);
        call(R.string.url_friend_accept, mBom);
    }

    /**
     * The sync must add the backend friend and also drop a stale local friend the backend no
     * longer lists.
     */
    @Test
    public void signInRunsTheFullFriendSyncAndHomeResumeChecksForNews() {
        // a friend kept from before who is no friend on the backend any more
        User.setUserIDx(mAra);
        // The user index is set only while the stale friend row is written, then returned to -1,
        // the same signed-out value FreshApp sets.
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        db.saveFriend(999999L, "Gone", "", "", "", "", "", 0L);
        db.close();
        User.setUserIDx(-1L);

        // Signing in and opening Home is what starts the full friend sync awaited next.
        HomeActivity home = SignedInHome.open(mAraEmail);
        // The index 999999 stands in for the stale friend saved above, and the condition holds
        // only once Bom is present and that row is gone.
        mServices.until("friends synced", () -> friend(mBom) && !friend(999999L));

        // Home coming back to the front asks the service to check for news
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Pausing and resuming through Instrumentation runs Home's real lifecycle callbacks;
        // started services were cleared just before, so the next one is the resume's.
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(home);
        system.callActivityOnResume(home);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Background.class.getName(), check.getComponent().getClassName());
        // The command extra carries the enum ordinal, so -1 as the default would fail if the extra
        // were missing.
        assertEquals(Constants.BackgroundCommand.CHECK_NEW.ordinal(), check.getIntExtra("command", -1));
    }

    /**
     * Ara is made the device user with services delivered before the network drops, so only the
     * reconnect can fetch the message.
     */
    @Test
    public void messagesWaitingAreFetchedWhenTheNetworkComesBack() {
        User.setLogin(mAra, "E");
        mServices.deliver();
        Wait.idleFor(300);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is marked down before the message exists, so the service cannot fetch it
        // early.
        setNetwork(cm, false);

        // Bom writes while Ara's phone is offline (no push comes through)
        Accounts.signIn(mBomEmail, Accounts.PASSWORD);
        Reply<ChatMessageSendResponse> sent = new Reply<>();
        // Sent under Bom's session as a plain post(false), with Ara as receiver.
        new HttpRequest<ChatMessageSendResponse>(Accounts.url(R.string.url_message_send), ChatMessageSendResponse.class, sent)
                .addParam("local_id", "1456875000000_" + mBom + "_1").addParam("msg_type", "1")
                .addParam("msg_text", "back online?").addParam("msg_receiver_id", String.valueOf(mAra)).post(false);
        // 200 is the result this send call returns on success.
        assertEquals(200, sent.await("sent").getResult());
        // The session goes back to Ara so the fetch the service runs on reconnect uses Ara's
        // cookie.
        Accounts.signIn(mAraEmail, Accounts.PASSWORD);

        // Restoring the network sends the connectivity broadcast, and that broadcast is the only
        // trigger for the fetch.
        setNetwork(cm, true);
        Wait.until("message fetched", () -> {
            // Reads Bom's room from the local store, expecting exactly the one message; the cursor
            // is closed on every poll.
            android.database.Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(mBom), 10);
            try {
                return c.getCount() == 1;
            } finally {
                c.close();
            }
        });
    }

    /**
     * Sets both the active network and the Wi-Fi entry so either way the service queries the
     * manager agrees, then broadcasts CONNECTIVITY_ACTION through the service's context and idles
     * the looper briefly so the receiver runs.
     */
    private void setNetwork(ConnectivityManager cm, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        mServices.background().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.idleFor(100);
    }

    /**
     * Opens the database around a single existence check for that member's friend row.
     */
    private static boolean friend(long memIdx) {
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        try {
            return db.checkFriendExists(memIdx);
        } finally {
            db.close();
        }
    }

    /**
     * Sends a friend call as whoever is signed in last, with approve "Y", and fails the test
     * unless the reply's success flag is true.
     */
    private static void call(int url, long friend) {
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply)
                .addParam("friend_idx", friend).addParam("approve", "Y").get();
        assertTrue(reply.await("friend call").optBoolean("success"));
    }
}
