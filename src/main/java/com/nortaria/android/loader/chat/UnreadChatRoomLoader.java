/*
 * Reads the chat rooms that ChatStore reports as unread on a worker thread, builds each ChatRoom
 * with ChatStore's own cursor mapper, and delivers the list on the main thread. The listener is
 * held weakly, so no callback is made if the listener has been garbage-collected or the task was
 * cancelled.
 */
package com.nortaria.android.loader.chat;

import android.database.Cursor;
import android.os.AsyncTask;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.models.chat.ChatRoom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UnreadChatRoomLoader extends AsyncTask<Void, Void, ArrayList<ChatRoom>> {


    public interface OnChatRoomLoadListener {
        void onLoaded(ArrayList<ChatRoom> list);
    }

    /**
     * The weak reference keeps a pending task from holding its listener alive.
     */
    private WeakReference<OnChatRoomLoadListener> mListenerRef;


    public UnreadChatRoomLoader(OnChatRoomLoadListener listener) {
        this.mListenerRef = new WeakReference<>(listener);
    }

    @Override
    protected ArrayList<ChatRoom> doInBackground(Void... params) {
        ArrayList<ChatRoom> list = new ArrayList<>();

        // A null or empty cursor leaves the list empty, and the listener still gets it.
        Cursor cursor = ChatStore.getInstance().getUnreadRoomsCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ChatRoom chatRoom =
                        ChatStore.getInstance().getChatRoomFromCursor(cursor);
                list.add(chatRoom);
            } while (cursor.moveToNext());
        }

        // Closed outside the loop, so an empty but non-null cursor is released too.
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<ChatRoom> chatRooms) {
        super.onPostExecute(chatRooms);
        if (!isCancelled() && mListenerRef.get() != null) {
            mListenerRef.get().onLoaded(chatRooms);
        }
    }
}
