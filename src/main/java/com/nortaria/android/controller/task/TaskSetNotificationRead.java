/*
 * Writes the read state off the main thread in doInBackground and clears the badge from
 * onPostExecute on the UI thread, which runs only after doInBackground returns normally, so the
 * badge changes only after the stored state.
 */
package com.nortaria.android.controller.task;

import android.os.AsyncTask;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.badge.BadgeController;

/**
 * Marks every stored notification of the current user as read, then clears the notification
 * badge on the UI thread. Execute params are ignored.
 */
public class TaskSetNotificationRead extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		Database db = Database.getInstance(SharyApplication.getContext());
		db.open();
		try {
			db.setNotificationReadAll();
		} finally {
			// Runs even when the update throws, so every open above is matched by a close.
			db.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		BadgeController.getInstance().clearNotificationBadge();
	}
}
