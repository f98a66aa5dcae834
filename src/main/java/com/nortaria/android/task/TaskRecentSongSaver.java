/*
 * Records played songs in the recent-songs store, with debouncing. Each add call cancels the task
 * still held by the shared instance and starts a new one. That task waits 500 ms and then, unless
 * cancelled, adds the song id, title, album and artist to the store. No membership check comes
 * before the write.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.music.database.RecentSongStore;

public class TaskRecentSongSaver {

	private static TaskRecentSongSaver instance;
	
	Context mContext;
	private RecentSongStore mRecentSongCache;
	Task task;
	
	public static TaskRecentSongSaver getInstance(Context context) {
		if (instance == null) {
			instance = new TaskRecentSongSaver(context);
		}
		return instance;
	}
	
	public TaskRecentSongSaver(Context context) {
		mContext = context;
		mRecentSongCache = RecentSongStore.getInstance(mContext);
	}
	
	public void add(long song_id, String title, String albumName, String artist) {
		// cancel(true) stops a task that is sleeping or not yet started; a task already past its
		// isCancelled check still completes its write.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
			task = null;
		}
		task = new Task(mContext);
		task.execute(""+song_id, title, albumName, artist);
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
			
			if (!isCancelled()) {
				// The id arrives as the decimal string built in add, so parseLong recovers the
				// original long.
				long song_id = Long.parseLong(params[0]);
				String title = params[1];
				String album = params[2];
				String artist = params[3];
				
				mRecentSongCache.addSongId(song_id, title, album, artist); 
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
