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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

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

    @Test
    public void textsSentInTheRoomAreListedUnderADateRowReachTheFriendInOrderAndShowTheReadReceipt() throws Exception {
        FreshApp.reset();
        Backend.start();
        String araEmail = Accounts.newEmail("ara");
        String bomEmail = Accounts.newEmail("bom");
        long ara = Accounts.register("Ara", araEmail).getMemIdx();
        long bom = Accounts.register("Bom", bomEmail).getMemIdx();
        signInAs(araEmail, ara);
        HomeActivity home = openRoomWith(bom, "Bom");
        ChatRoomFragment room = roomIn(home);
        EditText input = (EditText) room.getView().findViewById(R.id.txtMessage);
        for (String text : new String[]{"see you at eight", "  ", "bring the map"}) {
            input.setText(text);
            room.getView().findViewById(R.id.btnSend).performClick();
            Launcher.settle(home);
        }
        Wait.until("both sent", () -> rows(room).equals(Arrays.asList("date", "see you at eight:Y", "bring the map:Y")));
        assertEquals("", input.getText().toString());
        assertEquals(Arrays.asList("see you at eight", "bring the map"), texts(bom));

        signInAs(bomEmail, bom);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("arrived in order", () -> texts(ara).equals(Arrays.asList("see you at eight", "bring the map")));

        // Bom reads the room (the read ChatRoomController sends); the backend's read receipt push
        // reaches Ara's device, and Ara's room shows both texts as read
        Reply<JSONObject> read = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_message_read), JSONObject.class, read)
                .addParam("msg_receiver_id", String.valueOf(ara)).addParam("msg_room_id", String.valueOf(ara))
                .addParam("last_msg_id", lastId(ara)).get();
        String lastRead = read.await("read").getString("last_msg_id");
        signInAs(araEmail, ara);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(mApp, GcmIntentService.class)
                .putExtra("kind", "noti")
                .putExtra("data", new JSONObject().put("type", "message_read").put("msg_last_id", lastRead)
                        .put("msg_sender_id", bom).put("msg_room_id", String.valueOf(bom)).toString());
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        Wait.until("read receipt", () -> rows(room).equals(Arrays.asList("date", "see you at eight:R", "bring the map:R")));
    }

    private static String lastId(long room) {
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(room), 50);
        try {
            c.moveToLast();
            return c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.ID));
        } finally {
            c.close();
        }
    }
}
