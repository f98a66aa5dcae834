/*
 * Drives a Robolectric run of the chat inbox end to end against the Backend replacement. One
 * member sends two messages to another, and the receiver syncs them and opens Home and the inbox.
 * The test then checks the room's row before and after the room is read. setUp gives each test a
 * freshly reset app with two newly registered members, whose member indexes are kept in fields.
 * The sign-in helper switches the local login between them, so the steps must run in the order
 * written: send as the sender first, then sign in and sync as the receiver.
 */
package com.nortaria.android.fragment.chat;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.ChatMessageBuilder;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox of a member who has received messages from a friend through the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeInboxTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;

    /**
     * Runs before every test. The reset comes before Backend.start and registration, and the
     * storage permissions are granted before any activity is built, so Home starts with them
     * already held.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void inboxListsTheRoomWithItsLastMessageAndUnreadCountUntilItIsRead() {
        signInAs(mAraEmail, mAra);
        // Both sends go to one room addressed to Bom. Each returns only once that message's status
        // reads "Y", so both are in place before Bom syncs.
        send(new ChatRoom(mBom, "Bom"), "hello");
        send(new ChatRoom(mBom, "Bom"), "are you up?");

        signInAs(mBomEmail, mBom);
        ChatMessageSyncController.getInstance().sync();
        // The badge is polled for 2, one per message sent above, before Home is built.
        Wait.until("message badge", () -> BadgeController.getInstance().getMessageBadgeCount() == 2);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launcher.settle(home);
        // on a first start Home opens the menu by itself
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        home.findViewById(R.id.btnInbox).performClick();
        Launcher.settle(home);
        FragmentHomeInbox inbox = (FragmentHomeInbox) home.getFragment("inbox");
        RecyclerView list = inbox.getRecyclerView();
        // Two messages in one room give a single row: its title is the sender, its subtitle the
        // later message, and its badge the unread count 2.
        Wait.until("room listed", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Ara", text(row, R.id.txtTitle));
        assertEquals("are you up?", text(row, R.id.txtSubtitle));
        assertEquals("2", text(row, R.id.txtBadge));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtBadge).getVisibility());

        // Opening the room marks it read, so the global message badge falls to 0. Back returns to
        // the inbox, where the row's badge is hidden (GONE) while its last message is still shown.
        row.performClick();
        Launcher.settle(home);
        Wait.until("room read", () -> BadgeController.getInstance().getMessageBadgeCount() == 0);
        home.onBackPressed();
        Launcher.settle(home);
        Wait.until("badge cleared", () -> list.getChildAt(0).findViewById(R.id.txtBadge).getVisibility() == View.GONE);
        assertEquals("are you up?", text(list.getChildAt(0), R.id.txtSubtitle));
    }

    /**
     * Asserts that the backend answered result 100 before the local login is switched to that
     * member index.
     */
    private static void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    /**
     * Blocks until the message's own status becomes "Y"; message is final so the lambda can read
     * it.
     */
    private static void send(ChatRoom room, String text) {
        final ChatMessage message = ChatMessageBuilder.build(room, text);
        ChatMessageSendController.getInstance().send(room, message);
        Wait.until("sent " + text, () -> "Y".equals(message.getStatus()));
    }

    /**
     * Reads the TextView with the given id inside a row as a plain String, for equality checks.
     */
    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
