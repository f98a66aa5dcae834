/*
 * Debounces recalculation of the friends-song badge. Each run call cancels the pending task held
 * by the shared instance and starts a new one. That task sleeps 500 ms and then, if it was not
 * cancelled, asks BadgeHelper to recompute the count. A burst of run calls within the delay
 * therefore leaves the earlier tasks cancelled before they recount.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.helper.BadgeHelper;

public class TaskFriendsSongBadgeCount {

	private static TaskFriendsSongBadgeCount instance;
	
	Context mContext;
	Task task;
	
	public static TaskFriendsSongBadgeCount getInstance(Context context) {
		if (instance == null) {
			instance = new TaskFriendsSongBadgeCount(context);
		}
		return instance;
	}
	
	public TaskFriendsSongBadgeCount(Context context) {
		mContext = context;
	}
	
	public void run() {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
			task = null;
		}
		task = new Task(mContext);
		task.execute();
	}
	
	class Task extends AsyncTask<String, Integer, Void> {
		
		public Task(Context context) {}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				
			}
			
			if (!isCancelled()) {
				BadgeHelper.calcFriendSongBadgeCount(mContext);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
