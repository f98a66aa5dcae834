/*
 * Sends one chat message through the real send controller, then starts the push service with a
 * bare "msg" intent, so the message text has to come from the backend and not from the intent. The
 * sender signs in and sends, and then the receiver signs in and the push arrives. The same push is
 * delivered twice to show the message is stored only once. The single notification's content
 * intent is then used to launch Home, which must open the sender's room. The signed-in member, the
 * room-visibility flag and the notification manager are process-wide, so these steps must run in
 * this order.
 */
package com.nortaria.android.controller.gcm;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageBuilder;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.ChatRooms;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat message pushed to the receiving member ("msg" push, handed to the service as the GCM
 * receiver hands it): fetched from the backend replacement, kept once, and announced by a
 * notification that opens the room.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void msgPushStoresTheMessageOnceAndItsNotificationOpensTheRoom() {
        FreshApp.reset();
        // a fresh process shows no room (a room left open by an earlier test in this JVM would mute alerts)
        ChatRoomContainerFragment.isShow = false;
        Backend.start();
        String araEmail = Accounts.newEmail("ara");
        String bomEmail = Accounts.newEmail("bom");
        long ara = Accounts.register("Ara", araEmail).getMemIdx();
        long bom = Accounts.register("Bom", bomEmail).getMemIdx();
        signInAs(araEmail, ara);
        final ChatMessage sent = ChatMessageBuilder.build(new ChatRoom(bom, "Bom"), "ping");
        ChatMessageSendController.getInstance().send(new ChatRoom(bom, "Bom"), sent);
        // Waits for the send to finish: the push below can only find the message once the backend
        // holds it, and the sent object's status "Y" is what the test polls for.
        Wait.until("sent", () -> "Y".equals(sent.getStatus()));

        // Switching the app's login makes the second member the receiver for the push that
        // follows.
        signInAs(bomEmail, bom);
        push("msg");
        // The room is looked up by the other member's index (ara), and it must then hold exactly
        // the one text.
        Wait.until("message kept", () -> ChatRooms.texts(ara).equals(Arrays.asList("ping")));
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        // An identical second push must not add a copy: after a second of idling, the room still
        // holds the single "ping".
        push("msg");
        Wait.idleFor(1000);
        assertEquals(Arrays.asList("ping"), ChatRooms.texts(ara));

        // Index 0 exists because the earlier wait saw exactly one notification; its title must be
        // the sender's name.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ara", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        Launcher.settle(home);
        ChatRoomContainerFragment room = (ChatRoomContainerFragment) home.getFragment("chatroom_container");
        assertTrue("room not shown", room != null && room.isVisible());
        ChatRoom shown = room.getArguments().getParcelable("chatroom");
        // The shown room's id is the sender's member index as a string, so the notification opened
        // the conversation with the sender.
        assertEquals(String.valueOf(ara), shown.getRoomId());
    }

    /**
     * Signs in on the backend and fails the test at once unless the result is 100. It then sets
     * the app's own login to the same member, so the app and the backend name the same signed-in
     * member.
     */
    private static void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    /** The intent the GCM receiver hands the service for a push of the given kind. */
    private void push(String kind) {
        // Each push builds and starts a fresh service instance whose intent carries only the
        // "kind" extra; startCommand passes flags 0 and start id 1.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(mApp, GcmIntentService.class);
        intent.putExtra("kind", kind);
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }
}
