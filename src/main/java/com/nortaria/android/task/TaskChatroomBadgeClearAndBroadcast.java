/*
 * Clears one chat room's badge in the database on a background thread and recalculates the total
 * message badge. Afterwards, on the UI thread, it broadcasts a badge-updated intent carrying that
 * room id, which doInBackground saved in a field so onPostExecute can attach it.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.nortaria.android.helper.BadgeHelper;

public class TaskChatroomBadgeClearAndBroadcast extends AsyncTask<String, Integer, Void> {

	Context mContext;
	String room_id;
	
	public TaskChatroomBadgeClearAndBroadcast(Context context) {
		mContext = context;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		room_id = params[0];
		Database db = Database.getInstance(mContext);
		db.clearBadgeForRoomAndBroadcast(room_id);
		BadgeHelper.calcMessageBadgeCount(mContext);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Intent lc = new Intent();
		lc.putExtra("room_id", room_id);
		lc.setAction("com.nortaria.android.chatroom.badge.updated");
		mContext.sendBroadcast(lc);
		super.onPostExecute(result);
	}

}
