/*
 * Checks texts sent in a chat room from typing to read receipt against the backend replacement.
 * Setup resets the app, starts the backend and registers Ara and Bom. Each test signs Ara in,
 * opens her room with Bom and sends texts. It then signs Bom in, syncs so the texts reach his
 * store, and has Bom mark them read up to a chosen message. Finally it signs Ara back in and hands
 * GcmIntentService a read-receipt push, then watches the room's rows change from "Y" to "R". The
 * shared ChatRooms helpers provide sign-in, room lookup, row rendering and stored texts.
 */
package com.nortaria.android.fragment.chat;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.gcm.GcmIntentService;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.HttpRequest;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.nortaria.android.testing.ChatRooms.openRoomWith;
import static com.nortaria.android.testing.ChatRooms.roomIn;
import static com.nortaria.android.testing.ChatRooms.rows;
import static com.nortaria.android.testing.ChatRooms.signInAs;
import static com.nortaria.android.testing.ChatRooms.texts;
import static org.junit.Assert.assertEquals;

/**
 * Texts typed and sent in a chat room: kept on the device, sent to the backend replacement, listed
 * under a date row, fetched by the friend in the order sent, and marked read when the friend's read
 * receipt arrives (as the push the GCM receiver hands the service).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;

    @Before
    public void setUp() {
        // The app is reset and fresh members are registered before every test, so stored messages
        // and rooms never carry over between tests.
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
    }

    @Test
    public void textsSentInTheRoomAreListedUnderADateRowReachTheFriendInOrderAndShowTheReadReceipt() throws Exception {
        signInAs(mAraEmail, mAra);
        HomeActivity home = openRoomWith(mBom, "Bom");
        ChatRoomFragment room = roomIn(home);
        EditText input = (EditText) room.getView().findViewById(R.id.txtMessage);
        // The whitespace-only "  " is sent between the two real texts; the expected rows hold only
        // two texts, so blank input must not become a message.
        send(home, room, "see you at eight", "  ", "bring the map");
        // Rows are a single date row followed by "text:status"; "Y" marks a text that has been
        // sent.
        Wait.until("both sent", () -> rows(room).equals(Arrays.asList("date", "see you at eight:Y", "bring the map:Y")));
        // The input box is cleared after each send.
        assertEquals("", input.getText().toString());
        // texts() reads the signed-in member's store; here that is Ara's copy of her room with
        // Bom, keyed by Bom.
        assertEquals(Arrays.asList("see you at eight", "bring the map"), texts(mBom));

        signInAs(mBomEmail, mBom);
        ChatMessageSyncController.getInstance().sync();
        // Bom's store keys the same room by Ara, and the texts must arrive in the order they were
        // sent.
        Wait.until("arrived in order", () -> texts(mAra).equals(Arrays.asList("see you at eight", "bring the map")));

        // Bom reads the room; the backend's read receipt push reaches Ara's device, and Ara's room
        // shows both texts as read
        String lastRead = readUpTo(mAra, ids(mAra).get(1));
        signInAs(mAraEmail, mAra);
        readReceiptArrives(mBom, lastRead);
        // "R" replaces "Y" once the receipt is applied to the room the fragment is showing.
        Wait.until("read receipt", () -> rows(room).equals(Arrays.asList("date", "see you at eight:R", "bring the map:R")));
    }

    @Test
    public void aReadReceiptUpToTheFirstOfTwoTextsMarksOnlyThatOneRead() throws Exception {
        signInAs(mAraEmail, mAra);
        HomeActivity home = openRoomWith(mBom, "Bom");
        ChatRoomFragment room = roomIn(home);
        send(home, room, "on my way", "five minutes");
        Wait.until("both sent", () -> rows(room).equals(Arrays.asList("date", "on my way:Y", "five minutes:Y")));

        // Bom has read only the first text when the read receipt reaches Ara's device
        signInAs(mBomEmail, mBom);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("both arrived", () -> texts(mAra).size() == 2);
        // Reading only up to the first id should leave the second text marked "Y".
        String lastRead = readUpTo(mAra, ids(mAra).get(0));
        signInAs(mAraEmail, mAra);
        readReceiptArrives(mBom, lastRead);
        // Only texts up to the receipt's last id turn to "R".
        Wait.until("first read", () -> rows(room).equals(Arrays.asList("date", "on my way:R", "five minutes:Y")));
    }

    /** Types each text into the empty room and presses send. */
    private static void send(HomeActivity home, ChatRoomFragment room, String... texts) {
        EditText input = (EditText) room.getView().findViewById(R.id.txtMessage);
        for (String text : texts) {
            input.setText(text);
            room.getView().findViewById(R.id.btnSend).performClick();
            // Settling after each send lets every message be handled before the next is typed,
            // which keeps the sending order fixed.
            Launcher.settle(home);
        }
    }

    /** The signed-in member reads the room up to this message (the read ChatRoomController sends); how far the backend has it read. */
    private static String readUpTo(long room, String messageId) throws Exception {
        Reply<JSONObject> read = new Reply<>();
        // The other member is both the receiver and the room id, because one-to-one rooms are
        // keyed by the other member.
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_message_read), JSONObject.class, read)
                .addParam("msg_receiver_id", String.valueOf(room)).addParam("msg_room_id", String.valueOf(room))
                .addParam("last_msg_id", messageId).get();
        // The backend's own last_msg_id is returned, so the push carries the value the backend
        // holds rather than the one that was asked for.
        return read.await("read").getString("last_msg_id");
    }

    /** The backend's read receipt push from the reader, as the GCM receiver hands it to the service. */
    private void readReceiptArrives(long reader, String lastRead) throws Exception {
        // The intent uses the GCM receive action, with "kind" set to noti and a JSON "data" string
        // of type message_read; the reader is both the sender and the room.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(mApp, GcmIntentService.class)
                .putExtra("kind", "noti")
                .putExtra("data", new JSONObject().put("type", "message_read").put("msg_last_id", lastRead)
                        .put("msg_sender_id", reader).put("msg_room_id", String.valueOf(reader)).toString());
        // The service is created and given one start command (flags 0, start id 1), which is
        // enough for it to handle the push.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
    }

    /** The ids of the messages kept in the signed-in member's room with the other member, oldest first. */
    private static List<String> ids(long room) {
        List<String> out = new ArrayList<>();
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(room), 50);
        try {
            // The cursor is read from first to last, which gives the ids oldest first, so index 0
            // is the first text sent.
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.ID)));
            }
        } finally {
            c.close();
        }
        return out;
    }
}
