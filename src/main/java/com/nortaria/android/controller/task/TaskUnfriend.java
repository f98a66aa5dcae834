/*
 * Deletes one friend from the database on a background thread. Then, on the UI thread, it removes
 * the chat room keyed by that friend's id as a string and broadcasts a friend update.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.chat.ChatRoomController;

public class TaskUnfriend extends AsyncTask<String, Integer, Void>{

	Context mContext;
	long mFriendId;
	
	public TaskUnfriend(Context context, long id) {
		mContext = context;
		mFriendId = id;
	}
	
	
	@Override
	protected Void doInBackground(String... params) {
		Database db = Database.getInstance(mContext);
		// open() sits outside the try, so close() runs only after open() has returned.
		db.open();
		try {
			db.deleteFriend(mFriendId);
		} finally {
			db.close();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		ChatRoomController.getInstance().removeRoom(String.valueOf(mFriendId));
		BroadcastController.sendFriendUpdated();
	}
	
}
