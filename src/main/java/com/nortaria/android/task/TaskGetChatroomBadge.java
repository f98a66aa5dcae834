/*
 * Reads the badge count for one chat room off the UI thread; the room id is the first execute
 * argument. On the UI thread it hands the count to the optional listener, so with a null listener
 * the count is computed and then discarded.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

public class TaskGetChatroomBadge extends AsyncTask<String, Integer, Integer> {

	Context mContext;
	public interface OnChatroomBadgeListener {
		void onBadgeCaculated(int badge);
	}
	OnChatroomBadgeListener listener;
	
	public TaskGetChatroomBadge(Context context, OnChatroomBadgeListener listener) {
		mContext = context;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		Database db = Database.getInstance(mContext);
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
