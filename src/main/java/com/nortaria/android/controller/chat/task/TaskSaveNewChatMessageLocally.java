/*
 * Stores a newly created outgoing message in its room and makes it the room's last message, all in
 * the background. The optional listener then receives the same room and message objects on the
 * main thread.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;

public class TaskSaveNewChatMessageLocally extends AsyncTask<Void, Void, Void>
{

    public interface OnSaveListener
    {
        void onSaveSuccess(ChatRoom chatRoom, ChatMessage savedMessage);
    }

    private ChatMessage mChatMessage;
    private ChatRoom mChatRoom;
    private OnSaveListener mListener;

    public TaskSaveNewChatMessageLocally(ChatRoom chatRoom, ChatMessage chatMessage, OnSaveListener listener) {
        mChatRoom = chatRoom;
        mChatMessage = chatMessage;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        ChatStore.getInstance().saveMessage(mChatRoom, mChatMessage);
        ChatStore.getInstance().updateChatRoomLastMessage(mChatMessage);

        return null;

    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        // The callback fires after both ChatStore calls have returned; no failure path exists
        // here, so it is always called when a listener is set.
        if (mListener != null) {
            mListener.onSaveSuccess(mChatRoom, mChatMessage);
        }

    }
}
