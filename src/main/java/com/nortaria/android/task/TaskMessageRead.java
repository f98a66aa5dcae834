/*
 * Marks a friend's direct-chat messages as read up to a given last message id, off the UI thread.
 * The room id is built as "friend:" plus the sender id, for example sender 42 gives "friend:42".
 * The database is closed in a finally block, so it closes even if the update throws.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

public class TaskMessageRead extends AsyncTask<String, Integer, Void> {

	Context mContext;
	String mType;
	long msg_sender_id;
	String msg_last_id;
	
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
			String msg_room_id = "friend:" + msg_sender_id;
			db.updateMessageReadAndBroadCast(msg_room_id, msg_sender_id, msg_last_id);
		} finally {
			db.close();
		}
		return null;
	}
}
