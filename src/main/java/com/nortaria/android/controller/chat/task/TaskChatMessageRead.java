/*
 * Marks a room's messages as read up to a given message id in the background. When the sender
 * differs from the current user it also resets the room badge to 0 and then notifies
 * ChatRoomController; otherwise it recomputes the overall message badge count.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;

public class TaskChatMessageRead extends AsyncTask<String, Integer, Void>
{
    private String mLastMessageId;
    private String mRoomId;
    private long mSenderId;

    public TaskChatMessageRead(long senderId, String lastMsgId, String roomId) {
        mSenderId = senderId;
        mLastMessageId = lastMsgId;
        mRoomId = roomId;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        ChatStore.getInstance().setMessageRead(mRoomId, mLastMessageId, mSenderId);

        // The room badge is reset only when the sender is not the current user, so the same check
        // is repeated in onPostExecute to pick the follow-up.
        if (mSenderId != User.getUserIDX()) {
            ChatStore.getInstance().updateChatRoomBadge(mRoomId, 0);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        if (mSenderId != User.getUserIDX()) {
            ChatRoomController.getInstance().notifyMessageRead(true, mRoomId, mLastMessageId);
        }
        else {
            // 내가 읽은 것이면 항상 트리거
            BadgeController.getInstance().calcMessageBadgeCount(null);
        }
    }


}
