/*
 * Fetches server info for one remote song (comment and like counts, the liked flag, recent
 * comments) on a background task and reports success, not-found or failure to a listener on the
 * main thread. load cancels any running task, stores the ids and listener in shared fields, and
 * then starts a new Task that reads those fields rather than its parameters. When the server
 * answers not-found, the local match rows for that song are deleted from the database.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.R;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.network.ServerMusicConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRemoteMusicInfoLoader {

	Context mContext;
	Task task;
	ServerMusicConnector.MusicInfoLoadListener mListener;
	long mLocalSongId;
	long mRemoteSongId;
	
	static private TaskRemoteMusicInfoLoader instance;
	public static TaskRemoteMusicInfoLoader getInstance(Context _context) {
		if(instance == null) {
			instance = new TaskRemoteMusicInfoLoader(_context);
		}
		return instance;
	}
	
	public TaskRemoteMusicInfoLoader(Context _context) {
		mContext = _context;
	}
	
	public void load(long local_song_id, long remote_song_id, ServerMusicConnector.MusicInfoLoadListener _listener){
		// Only one request stays live: an unfinished earlier task is cancelled so it never reports
		// its result to the newer listener.
		if(task != null && !task.isCancelled()){
			task.cancel(true);
			task = null;
		}
		// The task reads these fields while it runs, so they are set before execute, and a later
		// load call overwrites them.
		mListener = _listener;
		mLocalSongId = local_song_id;
		mRemoteSongId = remote_song_id;
		task = new Task(mContext);
		task.execute(mRemoteSongId);
	}
	
	private void removeRemoteSongMatched(long remote_song_id) {
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			// Deletes every matched row with this song_id; the finally block closes the database
			// even if the SQL fails.
			db.getDatabase().execSQL("DELETE FROM music WHERE song_id=?", new String[]{"" + remote_song_id});
		}finally{
			db.close();
		}
	}
	
	class Task extends AsyncTask<Long, Integer, JSONObject>
	{
		public Task(Context context){
		}

		@Override
		protected JSONObject doInBackground(Long... params) {
			
			// A short pause followed by a cancellation check lets rapid repeated load calls skip
			// the network request for songs that were superseded.
			try { Thread.sleep(100); } catch (InterruptedException e) { }
			if(isCancelled()) return null;

			JSONObject result = null;
			String url = mContext.getString(R.string.url_music_info);

			JsonHttp conn = new JsonHttp(mContext, url);
			conn.addParam("music_id", mRemoteSongId);
			conn.addParam("recentcomment", "Y");
			JSONObject jo = conn.getSync();
			
			if(jo != null){
				try {
					result = jo;
					int result_code = result.getInt("result");
					// The response is still returned, so onPostExecute reports not-found after the
					// stale match has been removed.
					if(result_code == mContext.getResources().getInteger(R.integer.result_code_music_info_notfound)){
						removeRemoteSongMatched(result.getLong("music_id"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response without an integer result field is reported as a failure.
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			if(isCancelled()) return;
			
			if(result == null){				
				if(mListener != null){
					mListener.onRemoteSongInfoLoadFailed(mLocalSongId, mRemoteSongId);
				}
			}else{
				try {
					int result_code = result.getInt("result");
					// Any other result code, including not-found, goes to
					// onRemoteSongInfoLoadNotFound; a malformed data object is only logged, and no
					// callback fires.
					if(result_code == mContext.getResources().getInteger(R.integer.result_code_music_info_found)){
						JSONObject jData = result.getJSONObject("data");
						long remoteSongId = jData.getLong("music_id"); 
						int commentCount = jData.getInt("comment_cnt");
						int likeyCount = jData.getInt("like_cnt");
						String isLiked = jData.getString("like");
						JSONArray jComments = jData.getJSONArray("comment");
						if(mListener != null){
							mListener.onRemoteSongInfoLoaded(mLocalSongId, remoteSongId, commentCount, isLiked, likeyCount, jComments);
						}
					}else{
						if(mListener != null){
							mListener.onRemoteSongInfoLoadNotFound(mLocalSongId, mRemoteSongId); 
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
			}
		}
	}	
}
