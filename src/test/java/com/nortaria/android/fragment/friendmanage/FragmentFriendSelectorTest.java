/*
 * Runs the new-chat path once, with all setup inside the test. Ara requests Bom as a friend, Bom
 * accepts, Home opens as Bom, and the Background service is run by hand so the friend list syncs.
 * The inbox's new-chat button then opens the friend selector, whose one row is Ara. Tapping that
 * row must show the chat room fragment for a room keyed by Ara's member index. Each friend call is
 * made right after the sign-in of the member making it.
 */
package com.nortaria.android.fragment.friendmanage;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.chat.FragmentHomeInbox;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.service.Background;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new chat: the friend selector in chat mode, opened from the inbox, lists the friends synced
 * from the backend replacement and opens a room with the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFriendSelectorTest {

    @Test
    public void choosingAFriendInChatModeOpensARoomWithThem() {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String araEmail = Accounts.newEmail("ara");
        String bomEmail = Accounts.newEmail("bom");
        long ara = Accounts.register("Ara", araEmail).getMemIdx();
        long bom = Accounts.register("Bom", bomEmail).getMemIdx();
        // Ara signs in and requests Bom. Bom then signs in and approves, and stays signed in for
        // Home.
        signInAs(araEmail, ara);
        friendCall(R.string.url_friend_request, bom, false);
        signInAs(bomEmail, bom);
        friendCall(R.string.url_friend_accept, ara, true);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        // the background service Home starts syncs the friend list
        ServiceController<Background> background = Robolectric.buildService(Background.class).create();
        // Drains every service Home asked to start. Only Background intents are fed to the created
        // service, each with a new start id (1, 2 and so on); the rest are dropped from the queue.
        Intent started;
        int id = 0;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (Background.class.getName().equals(started.getComponent().getClassName())) {
                background.withIntent(started).startCommand(0, ++id);
            }
        }
        home.findViewById(R.id.btnInbox).performClick();
        Launcher.settle(home);
        FragmentHomeInbox inbox = (FragmentHomeInbox) home.getFragment("inbox");
        // the inbox's new-chat button
        View newChat = inbox.getView().findViewById(R.id.fab);
        assertTrue(newChat.isShown());
        newChat.performClick();
        Launcher.settle(home);
        RecyclerView list = ((FragmentFriendSelector) home.getFragment("friend_select_for_share")).getRecyclerView();
        // Settles inside each poll so work posted after the sync reaches the list between checks.
        Wait.until("friend listed", () -> {
            Launcher.settle(home);
            return list.getChildCount() == 1;
        });
        View row = list.getChildAt(0);
        assertEquals("Ara", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        row.performClick();
        Launcher.settle(home);

        assertTrue(home.getFragment("chatroom_container").isVisible());
        ChatRoom room = home.getFragment("chatroom_container").getArguments().getParcelable("chatroom");
        // The room's id is Ara's member index as text, so the chosen row led to a room with Ara.
        assertEquals(String.valueOf(ara), room.getRoomId());
    }

    /**
     * Asserts that the backend answered result 100, then sets the local login to that member
     * index.
     */
    private static void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    private static void friendCall(int url, long friend, boolean approve) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> r = new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply)
                .addParam("friend_idx", String.valueOf(friend));
        // The approve parameter is added only for the accept call.
        if (approve) {
            r.addParam("approve", "Y");
        }
        r.get();
        reply.await("friend call");
    }
}
