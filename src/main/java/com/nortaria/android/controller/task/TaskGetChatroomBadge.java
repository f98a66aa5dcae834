/*
 * Reads a chatroom's badge count from the database on a background thread, using the first
 * execute() argument as the key, and passes the count to the listener on the UI thread.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

public class TaskGetChatroomBadge extends AsyncTask<String, Integer, Integer> {

	Context mContext;
	
	public interface OnChatroomBadgeListener {
		public void onBadgeCaculated(int count);
	}
	
	OnChatroomBadgeListener listener;
	
	public TaskGetChatroomBadge(Context context, OnChatroomBadgeListener listener) {
		mContext = context;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		Database db = Database.getInstance(mContext);
		
		// execute() must get at least one argument, or params[0] throws.
		return db.getChatroomBadgeCount(params[0]);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null) {
			listener.onBadgeCaculated(result);
		}
		
		super.onPostExecute(result);
	}
	
}
