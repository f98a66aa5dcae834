/*
 * Writes one page of friend records from a server response into the local database and then chains
 * the next page. doInBackground saves each friend through updateDatabase. On page 1 it calls
 * setFlagFriendForFullSync, and after the final page of a full sync it calls
 * removeFriendWithExcept, so this pair brackets the whole multi-page sequence. onPostExecute then
 * either asks the background service for the next page or, after a final page that had items,
 * broadcasts that friends were updated.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncFriend extends AsyncTask<String, JSONObject, Boolean> {

	Context mContext;
	JSONArray mItems;
	boolean mIsFullSync;
	boolean mHasNextPage;
	int mPage;
	
	public TaskSyncFriend(Context context, JSONArray items, boolean isFullSync, int page, boolean hasNextPage) {
		mContext = context;
		mItems = items;
		mPage = page;
		mIsFullSync = isFullSync;
		mHasNextPage = hasNextPage;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		Database db = Database.getInstance(mContext);
		try {
			db.open();
			// Page 1 opens the sequence, so the flags are set once, before any friend is saved;
			// this also happens when mIsFullSync is false.
			if (mPage == 1) {
				db.setFlagFriendForFullSync();
			}
			try {
				for (int i = 0; i <  mItems.length(); i++) {
					JSONObject o = mItems.getJSONObject(i);
					// One friend that fails to save ends the page: false is returned, the outer
					// finally still closes the database, removal is skipped and onPostExecute
					// requests no further page.
					if (!updateDatabase(false, o)) {
						return false;
					};
				}

				// Removal runs only at the end of a full sync, for example on page 3 when there is
				// no page 4.
				if (!mHasNextPage && mIsFullSync) {
					db.removeFriendWithExcept();
				}
				
			} catch (JSONException e) {
				// A malformed item array is only logged; the method still returns true, so the
				// chain goes on as if the page had succeeded.
				e.printStackTrace();
			}
		} finally {
			db.close();
		}
		return true;
	}
	@Override
	protected void onProgressUpdate(JSONObject... values) {
		super.onProgressUpdate(values);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			// The next page number travels in a Bundle; for example, after page 2 the command
			// carries page 3.
			if (mHasNextPage) {
				Bundle bundle = new Bundle();
				bundle.putInt("page", mPage + 1);
				CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SYNC_FRIENDS, bundle);
			} else {
				// A final page with no items sends no broadcast.
				if (mItems.length() > 0) {
					BroadcastController.sendFriendUpdated();
				}
			}
		}
	}
	
	/**
	 * Saves one friend. Missing current-song fields are filled with empty strings and a zero
	 * duration so the getters below do not throw. It then renames the friend's one-to-one chat
	 * room and drops the cached profile photo. mem_idx, mem_name and mem_photo stay required: if
	 * any is absent, the JSONException path returns false. doInBackground passes autodbclose false
	 * because it opens and closes the database itself.
	 */
	public synchronized boolean updateDatabase(boolean autodbclose, JSONObject json) {
		Database db = Database.getInstance(mContext);
		try {
			if (!json.has("current_song_title")) {
				json.put("current_song_title", "");
			}
			if (!json.has("current_song_artist")) {
				json.put("current_song_artist", "");
			}
			if (!json.has("current_song_starttime")) {
				json.put("current_song_starttime", "");
			}
			if (!json.has("current_song_endtime")) {
				json.put("current_song_endtime", "");
			}
			if (!json.has("current_song_duration")) {
				json.put("current_song_duration", 0L);
			}
			db.saveFriend(
					json.getLong("mem_idx"),
					json.getString("mem_name"),
					json.getString("mem_photo"),
					json.getString("current_song_title"),
					json.getString("current_song_artist"),
					json.getString("current_song_starttime"),
					json.getString("current_song_endtime"),
					json.getLong("current_song_duration"));
			
			// Keeps the one-to-one chat room's title in step with the friend's current name.
			db.updateP2PChatRoomName(json.getLong("mem_idx"), json.getString("mem_name"));

			//remove cache
			String url = CommonUtils.getUserPhotoUrl(mContext, json.getLong("mem_idx"));
			// The cached photo for this friend's URL is dropped so a later load fetches it again.
			ImageLoadController.removeCache(mContext, url);
			
		} catch (JSONException e) {
			e.printStackTrace();
			if (autodbclose) db.close();
			return false;
		} finally {
			if (autodbclose) db.close();
		}
		
		return true;
	}

}
