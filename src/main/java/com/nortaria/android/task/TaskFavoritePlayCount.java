/*
 * Debounces updates to favorite songs. Each add call cancels the task still held by the shared
 * instance and starts a new one. That task waits 500 ms and then, unless cancelled, rewrites the
 * song's title, artist and album, but only if the store already lists the song as a favorite.
 * Calls that arrive within the delay cancel earlier tasks before those tasks write.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.dao.FavoritesStore;

public class TaskFavoritePlayCount {

	private static TaskFavoritePlayCount instance;
	
	Context mContext;
	private FavoritesStore mFavoritesCache;
	Task task;
	
	public static TaskFavoritePlayCount getInstance(Context context) {
		if (instance == null) {
			instance = new TaskFavoritePlayCount(context);
		}
		return instance;
	}
	
	public TaskFavoritePlayCount(Context context) {
		mContext = context;
		mFavoritesCache = FavoritesStore.getInstance(mContext);
	}
	
	public void add(long song_id, String title, String albumName, String artist) {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
			task = null;
		}
		task = new Task(mContext);
		// All execute params share the String type, so the id is turned into a decimal string here
		// and parsed back with Long.parseLong in doInBackground.
		task.execute(""+song_id, title, albumName, artist);
	}
	
	class Task extends AsyncTask<String, Integer, Void> {
		
		
		public Task(Context context) {
			
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The delay gives a following add call time to cancel this task: cancel(true)
				// interrupts the sleep, and the isCancelled check below then skips the write.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				
			}
			
			if (!isCancelled()) {
				long song_id = Long.parseLong(params[0]);
				String title = params[1];
				String album = params[2];
				String artist = params[3];
				
				// only songs already in the favorites store are updated
				if (mFavoritesCache.isFavorite(song_id)) {
					mFavoritesCache.updateSong(song_id, title, artist, album, false); 
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
