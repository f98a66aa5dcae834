/*
 * Deletes a chat room from ChatStore in the background, then on the main thread drops it from
 * ChatRoomManager's cache and notifies an optional listener with the room id.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.dao.ChatStore;

public class TaskChatRoomRemove extends AsyncTask<Void, Void, Void>
{

    public interface OnChatRoomRemoveListener
    {
        void onRemoved(String roomId);
    }

    private String mRoomId;
    private OnChatRoomRemoveListener mListener;

    public TaskChatRoomRemove(String roomId, OnChatRoomRemoveListener listener) {
        mRoomId = roomId;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        ChatStore.getInstance().deleteRoom(mRoomId);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // The cache entry is removed only after the database delete, so the room is not reloaded
        // from storage in between.
        ChatRoomManager.getInstance().removeCache(mRoomId);

        if (mListener != null) {
            mListener.onRemoved(mRoomId);
        }
    }
}
