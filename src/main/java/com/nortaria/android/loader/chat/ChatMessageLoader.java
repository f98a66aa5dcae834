/*
 * Loads one page of a chat room's stored messages on a worker thread and hands them to a listener
 * on the main thread. getCursor opens the shared Database, asks ChatStore for LIST_SIZE + 1 rows,
 * either the first page (init mode) or rows relative to an anchor message (previous mode), and
 * then closes the Database. doInBackground turns each row into a ChatMessage and parses msg_data
 * as JSON for two message types. onPostExecute drops the extra row if it came back and reports
 * whether more messages exist. A mode string other than the two constants gives a null cursor and
 * so an empty list.
 */
package com.nortaria.android.loader.chat;

import android.database.Cursor;
import android.os.AsyncTask;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.library.utils.DateUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

public class ChatMessageLoader extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {

    /**
     * Page size handed to the listener; the queries ask for one row more than this.
     */
    public static final int LIST_SIZE = 30;

    /**
     * Mode values are compared with equals in getCursor and onPostExecute, so callers must pass
     * one of these two strings.
     */
    public static final String MODE_INIT = "init";
    public static final String MODE_PREV = "previous";

    /**
     * Has source retention only, so it marks mode parameters for readers and tools and is gone at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageLoadMode {}


    /**
     * Gets back the mode the loader ran with, the trimmed page, and whether a further row existed
     * beyond it.
     */
    public interface OnChatRoomMessageLoadListener {
        void onLoaded(@MessageLoadMode String mode, ArrayList<ChatMessage> list, boolean hasMore);
    }

    private ChatRoom mChatRoom;
    /**
     * Anchor for previous mode, whose id bounds the query; init mode never reads it.
     */
    private ChatMessage mChatMessage;
    private OnChatRoomMessageLoadListener mListener;
    private String mMode;

    public ChatMessageLoader(ChatRoom chatRoom, @MessageLoadMode String mode, ChatMessage chatMessage, OnChatRoomMessageLoadListener listener) {
        this.mChatRoom = chatRoom;
        this.mChatMessage = chatMessage;
        this.mMode = mode;
        this.mListener = listener;
    }

    /**
     * A null or empty cursor yields an empty list. Columns are looked up by name on each row, so
     * their order in the query does not matter.
     */
    @Override
    protected ArrayList<ChatMessage> doInBackground(Void... params) {
        Cursor cursor = getCursor(mMode);

        ArrayList<ChatMessage> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            // The finally closes the cursor even when a row fails to parse, so a bad row ends the
            // load without leaking the cursor.
            try {
                do {
                    String msgId =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_id"));
                    // The stored date text is parsed as UTC.
                    Date msgDate = DateUtils.parseUTCDate(cursor.getString(cursor
                            .getColumnIndex("msg_date")));
                    String msgText =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_text"));
                    String msgFile =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_file"));
                    String msgType =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_type"));
                    long senderId =
                            cursor.getLong(cursor
                                    .getColumnIndex("sender_id"));
                    String senderName =
                            cursor.getString(cursor
                                    .getColumnIndex("sender_name"));

                    String msgData =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_data"));

                    String msgStatus =
                            cursor.getString(cursor
                                    .getColumnIndex("msg_status"));
                    String roomId =
                            cursor.getString(cursor
                                    .getColumnIndex("room_id"));

                    ChatMessageShareData shareData = null;
                    ChatMessageYoutubeData youtubeData = null;
                    // Only types "4" and "2" carry a JSON payload in msg_data. For every other
                    // type both payload objects stay null. msg_type is dereferenced here, so each
                    // row needs a non-null type.
                    if (msgType.equals("4")) {
                        shareData = GsonParser.getInstance().fromJson(msgData, ChatMessageShareData.class);
                    } else if (msgType.equals("2")) {
                        youtubeData = GsonParser.getInstance().fromJson(msgData, ChatMessageYoutubeData.class);
                    }


                    ChatMessage message =
                            new ChatMessage(msgId, msgDate, msgText, msgFile, msgType, senderId,
                                    senderName, roomId, shareData, youtubeData, msgStatus);
                    list.add(message);

                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Example: getCursor asks for 31 rows; if 31 come back (more than 30), one is removed and
     * hasMore is true, while 30 or fewer pass through unchanged with hasMore false. Previous mode
     * drops the last element and init mode drops the first, so the extra row is assumed to sit at
     * that end of ChatStore's ordering.
     */
    @Override
    protected void onPostExecute(ArrayList<ChatMessage> list) {
        super.onPostExecute(list);

        if (mListener != null) {
            boolean hasMore = false;
            if (list.size() > LIST_SIZE) {
                if (mMode.equals(MODE_PREV)) {
                    list.remove(list.size() - 1);
                } else {
                    list.remove(0);
                }
                hasMore = true;
            }
            mListener.onLoaded(mMode, list, hasMore);
        }

    }

    /**
     * The finally closes the Database even when the ChatStore call throws. An unrecognised mode
     * leaves c null.
     */
    private Cursor getCursor(String mode) {
        Cursor c = null;
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        try {
            // one row more than a page, so onPostExecute can tell whether more messages exist
            if (mode.equals(ChatMessageLoader.MODE_INIT)) {
                c = ChatStore.getInstance().getChatRoomMessagesInit(mChatRoom.getRoomId(),
                        LIST_SIZE + 1);
            } else if (mode.equals(ChatMessageLoader.MODE_PREV)) {
                // Previous mode dereferences mChatMessage, so it must be non-null for this mode.
                c = ChatStore.getInstance().getChatRoomMessagesPrev(mChatRoom.getRoomId(),
                        mChatMessage.getId(), LIST_SIZE + 1);
            }
        } finally {
            db.close();
        }

        return c;
    }
}
