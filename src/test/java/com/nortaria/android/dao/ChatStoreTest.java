/*
 * Exercises the on-device chat store through the same tasks the chat controllers run, then reads
 * it back through ChatStore's cursor and badge queries. Incoming messages go in through
 * TaskChatMessageArrived and are marked read with TaskChatMessageRead plus
 * TaskChatRoomBadgeUpdate. Own messages are saved with TaskSaveNewChatMessageLocally and then
 * re-keyed by TaskUpdateChatMessageWhenSent. The tasks finish off the test thread, so each step
 * waits on a callback flag or polls the store before asserting. The user id set in setUp scopes
 * everything the store returns.
 */
package com.nortaria.android.dao;

import android.database.Cursor;

import com.nortaria.android.controller.chat.ChatMessageBuilder;
import com.nortaria.android.controller.chat.task.TaskChatMessageArrived;
import com.nortaria.android.controller.chat.task.TaskChatMessageRead;
import com.nortaria.android.controller.chat.task.TaskChatRoomBadgeUpdate;
import com.nortaria.android.controller.chat.task.TaskSaveNewChatMessageLocally;
import com.nortaria.android.controller.chat.task.TaskUpdateChatMessageWhenSent;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Chat rooms and messages on the device, kept per signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    /**
     * Signed-in member id; a read task with this reader marks incoming messages read, while BOM as
     * reader marks the own messages.
     */
    private static final long ME = 7L;
    private static final long BOM = 12L;

    /**
     * FreshApp.reset runs first so the store starts empty, and the user id is set before any task
     * runs because rooms are saved under it.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        User.setUserIDx(ME);
    }

    @Test
    public void arrivedMessagesFillTheSendersRoomUntilItIsRead() {
        // what the message sync hands over: two messages from Bom, no room id for a 1:1 chat
        ArrayList<ChatMessage> arrived = new ArrayList<>(Arrays.asList(
                incoming("1456875000000_000000001", "hi"),
                incoming("1456875000000_000000002", "how are you?")));
        final AtomicBoolean saved = new AtomicBoolean();
        // The callback fires only after saving, so waiting on the flag keeps the room queries from
        // racing the task.
        new TaskChatMessageArrived(arrived, rooms -> saved.set(true)).execute();
        Wait.until("messages saved", saved::get);

        // The room is keyed by the sender's id "12" because the incoming messages carry no room
        // id, and its badge counts both unread messages.
        ChatRoom room = ChatStore.getInstance().getChatRoom("12");
        assertEquals("Bom", room.getName());
        assertEquals(2, room.getBadge());
        assertEquals("how are you?", room.getLastMessage().getMessage());
        assertEquals(Arrays.asList("hi:N", "how are you?:N"), messages("12"));
        assertEquals(2, ChatStore.getInstance().getMessageBadgeCount());

        // opening the room: what ChatRoomController.sendMessageRead runs once the server agreed
        new TaskChatMessageRead(ME, "1456875000000_000000002", "12").execute();
        new TaskChatRoomBadgeUpdate("12", 0).execute();
        Wait.until("room read", () -> ChatStore.getInstance().getMessageBadgeCount() == 0
                && ChatStore.getInstance().getChatRoom("12").getBadge() == 0);
        assertEquals(Arrays.asList("hi:R", "how are you?:R"), messages("12"));

        // another account on the device does not see them
        User.setUserIDx(8L);
        assertNull(ChatStore.getInstance().getChatRoom("12"));
        assertEquals(0, ChatStore.getInstance().getMessageBadgeCount());
    }

    @Test
    public void ownMessagesTakeTheServerIdAndShowTheOthersReadMark() {
        // createRoom saves the room directly, so no wait is needed before sending.
        ChatRoom room = ChatStore.getInstance().createRoom("12", "Bom", false);
        sent(room, "see you", "1456875000000_000000003");
        ChatMessage second = sent(room, "at eight", "1456875000000_000000005");
        assertEquals(Arrays.asList("see you:Y", "at eight:Y"), messages("12"));
        // The last message follows the re-keyed id of the second send, ending in 005, not the
        // local id it was first saved under.
        assertEquals(second.getId(), ChatStore.getInstance().getChatRoom("12").getLastMessage().getId());
        // Own messages never add to the unread count.
        assertEquals(0, ChatStore.getInstance().getMessageBadgeCount());

        // Bom read up to a message between the two
        new TaskChatMessageRead(BOM, "1456875000000_000000004", "12").execute();
        Wait.until("read mark", () -> messages("12").equals(Arrays.asList("see you:R", "at eight:Y")));
    }

    /** Saved while sending under its local id, then re-keyed when the server accepted it. */
    private ChatMessage sent(ChatRoom room, String text, String serverId) {
        final ChatMessage m = ChatMessageBuilder.build(room, text);
        final AtomicBoolean saved = new AtomicBoolean();
        new TaskSaveNewChatMessageLocally(room, m, (r, msg) -> saved.set(true)).execute();
        Wait.until("saved locally", saved::get);
        // Checks the row exists under the local id from ChatMessageBuilder; the later list of
        // exactly two rows shows the update replaced it rather than adding one.
        assertTrue(ids("12").contains(m.getId()));

        // Id and status are set on the same object before the update task, so it saves both.
        m.setId(serverId);
        m.setStatus("Y");
        new TaskUpdateChatMessageWhenSent(m).execute();
        Wait.until("re-keyed", () -> ids("12").contains(serverId));
        return m;
    }

    private static ChatMessage incoming(String id, String text) {
        // Every incoming message has BOM as sender, the given display name, and unread status "N".
        return new ChatMessage(id, new Date(), text, "", "1", BOM, "Bom", "", null, null, "N");
    }

    private static List<String> messages(String roomId) {
        List<String> out = new ArrayList<>();
        // Reads at most 50 rows, oldest first as the assertions expect, and renders each as
        // text:status, for example "hi:N".
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(roomId, 50);
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_TEXT)) + ":"
                    + c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_STATUS)));
        }
        // Closed here because each poll inside Wait.until opens a new cursor.
        c.close();
        return out;
    }

    private static List<String> ids(String roomId) {
        List<String> out = new ArrayList<>();
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(roomId, 50);
        while (c.moveToNext()) {
            // Only the id column, used to follow a message from its local id to its server id.
            out.add(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.ID)));
        }
        c.close();
        return out;
    }
}
