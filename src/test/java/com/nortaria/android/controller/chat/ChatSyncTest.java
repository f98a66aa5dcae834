package com.nortaria.android.controller.chat;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.nortaria.android.R;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageListResponse;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.models.response.ChatMessageSendResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Served;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A chat message from one member to another through the backend replacement: sent by the sending
 * queue, fetched by the other's message sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {

    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;

    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
    }

    @Test
    public void messageSentByOneMemberArrivesOnceInTheOthersSync() {
        signInAs(mAraEmail, mAra);
        ChatRoom room = new ChatRoom(mBom, "Bom");
        final ChatMessage message = ChatMessageBuilder.build(room, "see you at eight");
        ChatMessageSendController.getInstance().send(room, message);
        Wait.until("sent", () -> "Y".equals(message.getStatus()));
        // kept once on Ara's side, under the server's id
        Wait.until("stored as sent", () -> messages(mBom).equals(Collections.singletonList(message.getId() + ":see you at eight:Y")));

        signInAs(mBomEmail, mBom);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("arrived", () -> messages(mAra).equals(Collections.singletonList(message.getId() + ":see you at eight:N")));
        Wait.until("message badge", () -> BadgeController.getInstance().getMessageBadgeCount() == 1);

        ChatMessageSyncController.getInstance().sync();
        Wait.idleFor(1500);
        assertEquals(1, messages(mAra).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoMessageIsUploadedAndServedToTheOther() throws Exception {
        signInAs(mAraEmail, mAra);
        ChatRoom room = new ChatRoom(mBom, "Bom");
        int green = Color.rgb(20, 160, 60);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(green);
        final ChatMessage message = ChatMessageBuilder.build(room, photo);
        final File upload = new File(Uri.parse(message.getFile()).getPath());
        ChatMessageSendController.getInstance().send(room, message);
        Wait.until("sent", () -> "Y".equals(message.getStatus()));
        // the copy made for the upload goes once the server has the photo
        Wait.until("upload copy removed", () -> !upload.exists());

        signInAs(mBomEmail, mBom);
        List<ChatMessage> arrived = sync();
        assertEquals(1, arrived.size());
        assertEquals("3", arrived.get(0).getType());
        Served.assertPicture(arrived.get(0).getFile(), 40, 30, green);
    }

    @Test
    public void syncHandsOutEachMessageOnce() {
        signInAs(mAraEmail, mAra);
        send("1456875000000_" + mAra + "_1", "one");
        send("1456875000001_" + mAra + "_1", "two");
        // the sending queue repeats a message whose reply was lost
        send("1456875000000_" + mAra + "_1", "one");

        signInAs(mBomEmail, mBom);
        List<ChatMessage> first = sync();
        assertEquals(2, first.size());
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : first) {
            texts.add(m.getMessage());
            assertEquals(mAra, m.getSenderId());
            assertNotNull(m.getDate());
        }
        assertEquals(Arrays.asList("one", "two"), texts);
        assertTrue(sync().isEmpty());
    }

    @Test
    public void syncRunsAgainAfterAnExpiredSessionIsSignedInAnew() {
        // Bom's app restarted: still signed in on the device, but the session cookie is gone
        User.setLogin(mBom, "E");
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        ChatMessageSyncController.getInstance().sync();
        Wait.until("sign-out asked for", User::isUserShouldLogout);

        signInAs(mAraEmail, mAra);
        send("1456875000002_" + mAra + "_1", "are you there?");
        signInAs(mBomEmail, mBom);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("message after signing in again", () -> messages(mAra).size() == 1);
    }

    /** The member signs in (DialogLogin's request) and the device takes it as its user. */
    private static void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    /** A text message as ChatMessageSendController uploads it. */
    private void send(String localId, String text) {
        Reply<ChatMessageSendResponse> reply = new Reply<>();
        new HttpRequest<ChatMessageSendResponse>(Accounts.url(R.string.url_message_send), ChatMessageSendResponse.class, reply)
                .addParam("local_id", localId).addParam("msg_type", "1").addParam("msg_text", text)
                .addParam("msg_receiver_id", String.valueOf(mBom))
                .post(false);
        assertEquals(200, reply.await("send " + text).getResult());
    }

    /** One message sync as ChatMessageSyncController asks for it. */
    private static List<ChatMessage> sync() {
        Reply<ChatMessageListResponse> reply = new Reply<>();
        new HttpRequest<ChatMessageListResponse>(Accounts.url(R.string.url_message_sync), ChatMessageListResponse.class, reply).get();
        return reply.await("sync").getChatMessages();
    }

    /** The signed-in user's messages in the room with the given member: id:text:status. */
    private static List<String> messages(long otherMember) {
        List<String> out = new ArrayList<>();
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(otherMember), 50);
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.ID)) + ":"
                    + c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_TEXT)) + ":"
                    + c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_STATUS)));
        }
        c.close();
        return out;
    }
}
