/*
 * Loads one friend's id, name and photo from the local database on a background thread and reports
 * the outcome on the UI thread through OnFriendLoadListener.
 */
package com.nortaria.android.controller.task;

import android.database.Cursor;
import android.os.AsyncTask;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.models.Friend;

public class TaskFriendInfo extends AsyncTask<String, Integer, Friend> {

	private long mFriendId;
	private OnFriendLoadListener mListener;

	public TaskFriendInfo(long id, OnFriendLoadListener listener) {
		mFriendId = id;
		mListener = listener;
	}

	@Override
	protected Friend doInBackground(String... params) {
		Database db = Database.getInstance(SharyApplication.getContext());
		db.open();
		try {
			Cursor cursor = db.getFriend(mFriendId);
			if(cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("fri_id"));
				String name = cursor.getString(cursor.getColumnIndex("fri_name"));
				String photo = cursor.getString(cursor.getColumnIndex("fri_photo"));
				cursor.close();
				return new Friend(id, name, photo);
			}
		} finally {
			db.close();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Friend result) {
		super.onPostExecute(result);
		if(result != null) {
			mListener.onFriendInfoLoaded(result);
		} else {
			mListener.onFriendNotFound();
		}
	}

	public interface OnFriendLoadListener {
		public void onFriendInfoLoaded(Friend friend);
		public void onFriendNotFound();
	}
}
