/*
 * Removes one friend and that friend's messages, keyed as "friend:" plus the index, on a
 * background thread, then broadcasts a friend update on the UI thread.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.BroadcastController;

public class TaskUnfriend extends AsyncTask<String, Integer, Void> {

	Context mContext;
	long friend_idx;

	String mType;
	
	public TaskUnfriend(Context context, long friend_idx)
	{
		mContext = context;
		this.friend_idx = friend_idx;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		final Database db = Database.getInstance(mContext);
		db.open();
		
		try
		{
			db.deleteFriend(friend_idx);
			db.deleteMessages("friend:" + friend_idx);
		}
		finally
		{
			// Closing in finally releases the database even if a delete throws.
			db.close();
		}
		
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		BroadcastController.sendFriendUpdated();
	}

}
