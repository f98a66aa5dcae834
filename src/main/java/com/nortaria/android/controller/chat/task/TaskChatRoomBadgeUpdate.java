/*
 * Sets a room's stored badge count to a given value on a background thread, with no callback once
 * it is done.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.dao.ChatStore;

public class TaskChatRoomBadgeUpdate extends AsyncTask<Void, Void, Void>
{
    String mRoomId;
    int mBadge;

    public TaskChatRoomBadgeUpdate(String roomId, int badge) {
        mRoomId = roomId;
        mBadge = badge;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        ChatStore.getInstance().updateChatRoomBadge(mRoomId, mBadge);
        return null;
    }

}
