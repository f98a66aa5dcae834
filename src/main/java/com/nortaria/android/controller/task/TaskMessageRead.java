/*
 * Tells the chat store that a one-to-one room's messages are read, using the friend's id as the
 * room id and passing the last message id. It then broadcasts the read event for that room. The
 * database stays open for the whole step and is closed in finally even if the store call throws.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;

public class TaskMessageRead extends AsyncTask<String, Integer, Void> {
    Context mContext;
    long msg_sender_id;
    String msg_last_id;
    String mType;

    public TaskMessageRead(Context context, long msg_sender_id, String msg_last_id) {
        mContext = context;
        this.msg_sender_id = msg_sender_id;
        this.msg_last_id = msg_last_id;
    }

    @Override
    protected Void doInBackground(String... params) {
        Database db = Database.getInstance(mContext);
        db.open();

        try {
            // 이전 메시지 읽음 처리
            // A one-to-one room of the chat store is keyed by the friend's id.
            String msg_room_id = String.valueOf(msg_sender_id);

            ChatStore.getInstance().setMessageRead(msg_room_id, msg_last_id, msg_sender_id);
            // The message badge total is recounted only when the sender id equals the current
            // user's own id.
            if (msg_sender_id == User.getUserIDX()) {
                BadgeController.getInstance().calcMessageBadgeCount(null);
            }
            BroadcastController.sendOnReadMessage(msg_room_id);
        } finally {
            db.close();
        }
        return null;
    }
}
