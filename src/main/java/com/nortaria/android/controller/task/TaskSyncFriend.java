/*
 * Writes one page of friend records from a JSON array into the database off the UI thread, then
 * chains to the next page. Page 1 first calls setFlagFriendForFullSync, and the last page of a
 * full sync ends with removeFriendWithExcept, so a full sync must start at page 1. When a page
 * succeeds and more pages exist, onPostExecute sends a SYNC_FRIENDS background command carrying
 * page + 1. After the last page it broadcasts a friend update only if that page had items.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncFriend extends AsyncTask<String, JSONObject, Boolean> {

	Context mContext;

	JSONArray mItems;
	int mPage;
	boolean mIsFullSync;
	boolean mHasNextPage;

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
			if (mPage == 1) {
				db.setFlagFriendForFullSync();
			}
			try {
				for (int i = 0; i < mItems.length(); i++) {
					JSONObject o = mItems.getJSONObject(i);
					// autodbclose is false because the finally block below closes the database
					// once for the whole page. A false result ends the task early, so the
					// remaining items are skipped and neither a next page nor a broadcast follows.
					if (updateDatabase(false, o) == false) {
						return false;
					}
				}

				if (mHasNextPage == false && mIsFullSync == true) {
					db.removeFriendWithExcept();
				}
			} catch (JSONException e) {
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
			if (mHasNextPage) {
				Bundle b = new Bundle();
				b.putInt("page", mPage + 1);
				CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SYNC_FRIENDS, b);
			} else {
				if (mItems.length() > 0) {
					BroadcastController.sendFriendUpdated();
				}
			}
		}
	}

	/**
	 * Saves one friend and returns false when mem_idx, mem_name or mem_photo is missing. Missing
	 * current_song fields are first added to the caller's object, as empty strings or 0 for the
	 * duration, so the reads below do not throw for them. After the save it renames the friend's
	 * chat room and removes the cached photo URL.
	 */
	public synchronized boolean updateDatabase(boolean autodbclose, JSONObject json) {
		Database db = Database.getInstance(mContext);
		try {
			if (json.has("current_song_title") == false) {
				json.put("current_song_title", "");
			}

			if (json.has("current_song_artist") == false) {
				json.put("current_song_artist", "");
			}

			if (json.has("current_song_starttime") == false) {
				json.put("current_song_starttime", "");
			}

			if (json.has("current_song_endtime") == false) {
				json.put("current_song_endtime", "");
			}

			if (json.has("current_song_duration") == false) {
				json.put("current_song_duration", 0L);
			}
			
			db.saveFriend(json.getLong("mem_idx"), json.getString("mem_name"), json.getString("mem_photo"),
					json.getString("current_song_title"), json.getString("current_song_artist"),
					json.getString("current_song_starttime"), json.getString("current_song_endtime"),
					json.getLong("current_song_duration"));

			// 친구들의 이름 바뀐거를 체크해서 있으면 채팅방 이름 업데이트
			ChatRoomController.getInstance().updateChatRoomName(json.getLong("mem_idx"), json.getString("mem_name"));

			String url = CommonUtils.getUserPhotoUrl(mContext, json.getLong("mem_idx"));
			ImageLoadController.removeCache(mContext, url);

		} catch (JSONException e) {
			e.printStackTrace();
			if (autodbclose)
				db.close();
			return false;
		} finally {
			if (autodbclose)
				db.close();
		}
		return true;
	}

}
