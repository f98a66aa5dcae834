/*
 * Background task whose work step does nothing and returns null.
 */
package com.nortaria.android.dao;

import android.os.AsyncTask;

public class TaskChatDatabaseMigrate extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

}
