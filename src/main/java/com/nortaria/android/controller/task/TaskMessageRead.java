package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Marks messages from one friend as read up to msg_last_id. Execute params are ignored.
 */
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
            String msg_room_id = "friend:" + msg_sender_id;

            db.updateMessageReadAndBroadCast(msg_room_id, msg_sender_id, msg_last_id);
        } finally {
            // The database is closed even if the update throws.
            db.close();
        }
        return null;
    }
}
