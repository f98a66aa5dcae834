/*
 * Writes one edited chat message back to ChatStore on a background thread, without reporting
 * completion to anyone.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.models.chat.ChatMessage;

public class TaskChatMessageUpdate extends AsyncTask<Void, Void, Void>
{

    private ChatMessage mChatMessage;

    public TaskChatMessageUpdate(ChatMessage chatMessage) {
        mChatMessage = chatMessage;
    }

    @Override
    protected Void doInBackground(Void... params)
    {

        ChatStore.getInstance().updateMessage(mChatMessage);
        return null;

    }
}
