/*
 * Writes a recently played song to the RecentSongStore after a 500 ms delay. Each add() cancels a
 * task that is still waiting and starts a new one, so of several adds within 500 ms only the last
 * is written. The holder class builds the single instance on the first getInstance call.
 */
package com.nortaria.android.controller.task;

import android.os.AsyncTask;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.dao.RecentSongStore;

public class TaskRecentSongSaver {

	private RecentSongStore mRecentSongCache = RecentSongStore.getInstance(SharyApplication.getContext());

	public static TaskRecentSongSaver getInstance() {
		return InstanceHolder.instance;
	}
	
	private TaskRecentSongSaver() {

	}
	
	
	public void add(long id, String track, String album, String artist, long duration) {
		// Negative ids are ignored and leave any pending task running.
		if (id < 0) return;
		if (task != null && task.isCancelled() == false) {
			task.cancel(true);
			task = null;
		}
		task = new Task();
		task.execute(""+id, track, album, artist, String.valueOf(duration));
	}
	private Task task;
	class Task extends AsyncTask<String, Integer, Void> {

		public Task() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// cancel(true) from a later add() interrupts this sleep, and the isCancelled check
				// below then skips the write. For example, with adds at 0 ms and 200 ms the first
				// task is cancelled, and only the second saves, at about 700 ms.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			if (isCancelled() == false) {
				long id = Long.parseLong(params[0]);
				String track = params[1];
				String album = params[2];
				String artist = params[3];
				long duration = Long.parseLong(params[4]);
				
				mRecentSongCache.add(id, track, album, artist, duration);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	
	private static class InstanceHolder {
		private static final TaskRecentSongSaver  instance = new TaskRecentSongSaver();
	}
	
}
