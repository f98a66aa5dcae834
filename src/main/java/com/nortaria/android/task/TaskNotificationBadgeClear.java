/*
 * Clears the notification badge through BadgeHelper on a background thread. It keeps the shared
 * database open while doing so and closes it in a finally block, so the database is closed even if
 * clearing throws.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.helper.BadgeHelper;

public class TaskNotificationBadgeClear extends AsyncTask<String, Integer, Void> {

	Context mContext;
	
	public TaskNotificationBadgeClear(Context context) {
		mContext = context;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			BadgeHelper.clearNotificationBadge(mContext);
		} finally {
			db.close();
		}
		return null;
	}

}
