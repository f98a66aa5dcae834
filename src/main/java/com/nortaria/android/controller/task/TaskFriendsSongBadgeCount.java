/*
 * Runs a background task that sleeps 500 ms and then only checks whether it was cancelled. Each
 * run() cancels a still-pending task first, so in a burst of calls only the last task passes that
 * check uncancelled.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

public class TaskFriendsSongBadgeCount {

	Context mContext;
	
	/**
	 * Built by the first getInstance call with that call's context; contexts passed to later calls
	 * are ignored.
	 */
	private static TaskFriendsSongBadgeCount instance;
	
	public static TaskFriendsSongBadgeCount getInstance(Context context) {
		if (instance == null) {
			instance = new TaskFriendsSongBadgeCount(context);
		}
		return instance;
	}
	
	
	public TaskFriendsSongBadgeCount(Context context) {
		mContext = context;
	}
	
	Task task;
	public void run() {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
			task = null;
		}
		
		task = new Task(mContext);
		task.execute();
	}
	
	class Task extends AsyncTask<String, Integer, Void> {
		

		
		public Task(Context context) {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			if (isCancelled() == false) {
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
		}
	}
	
	
	
}
