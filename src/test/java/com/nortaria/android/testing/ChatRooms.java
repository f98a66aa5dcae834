/*
 * Shared steps for chat tests between two members. signInAs switches the backend session and the
 * device user. openRoomWith builds Home from the same extras a message notification carries and
 * waits for the room's send button. The remaining methods read what the room's adapter shows and
 * what ChatStore keeps, as plain strings for assertions.
 */
package com.nortaria.android.testing;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.fragment.chat.ChatRoomFragment;
import com.nortaria.android.models.chat.ChatDateItem;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.NaviUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A two-member chat: the device signed in as one member, Home opened on the room with the other
 * (as a chat notification opens it), and what the room lists and the device keeps read back.
 */
public final class ChatRooms {

    private ChatRooms() {
    }

    /** The backend session and the device's signed-in member become this member. */
    public static void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    /** Home opened on the room with this member, as the notification of a message from them opens it. */
    public static HomeActivity openRoomWith(long memIdx, String name) {
        // Storage permissions are granted first so Home does not stop to ask for them while
        // opening the room.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle extras = new Bundle();
        extras.putString("kind", "msg");
        // The room is keyed by the other member's index and name, with CHAT mode making Home open
        // on the chat screen.
        extras.putParcelable("CHATROOM", new ChatRoom(memIdx, name));
        extras.putInt("MODE", NaviUtils.HomeInitMode.CHAT.ordinal());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtras(extras)).setup().get();
        // Waits until the send button exists and is shown, which happens only once the room
        // fragment is attached and laid out.
        Wait.until("room shown", () -> home.findViewById(R.id.btnSend) != null && home.findViewById(R.id.btnSend).isShown());
        return home;
    }

    /**
     * Searches the child fragments of the "chatroom_container" fragment and fails the test if no
     * ChatRoomFragment is among them.
     */
    public static ChatRoomFragment roomIn(HomeActivity home) {
        for (Fragment f : home.getFragment("chatroom_container").getChildFragmentManager().getFragments()) {
            if (f instanceof ChatRoomFragment) {
                return (ChatRoomFragment) f;
            }
        }
        throw new AssertionError("no chat room");
    }

    /** What the room lists: "date" for a date row, text:status for a message. */
    public static List<String> rows(ChatRoomFragment room) {
        // Walks the adapter in display order; each item is either a date row or a ChatMessage, so
        // the cast holds for every non-date item.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < room.getAdapter().getItemCount(); i++) {
            Object item = room.getAdapter().getItem(i);
            out.add(item instanceof ChatDateItem ? "date" : ((ChatMessage) item).getMessage() + ":" + ((ChatMessage) item).getStatus());
        }
        return out;
    }

    /** The texts kept in the signed-in member's room with the other member, oldest first. */
    public static List<String> texts(long room) {
        // The room id is the other member's index as a string; at most 50 messages are read, and
        // the cursor is closed after reading.
        List<String> out = new ArrayList<>();
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(room), 50);
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_TEXT)));
        }
        c.close();
        return out;
    }
}
