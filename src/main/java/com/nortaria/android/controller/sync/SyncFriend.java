/*
 * Builds friend-sync HTTP jobs and handles their responses through one shared listener. The result
 * code picks between a paged full list, a single friend record, and a deletion. The time of the
 * last handled response is stored per user. isNeedSync reports staleness after 24 hours. isQueued
 * blocks a second full job until a response or failure arrives.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.controller.FriendController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.TaskSyncFriend;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncFriend {
	
	Context context;
	HttpRequest.RequestListener httpHandler;
	
	/**
	 * UTC time in milliseconds; 0 means never synced for this user.
	 */
	private long last_sync_check_friend = 0L;
	
	/**
	 * Set by createFullJob and cleared by either callback. Because single jobs share this
	 * listener, their response also clears it.
	 */
	boolean isQueued;
	
	public SyncFriend(Context context){
		this.context = context;	
		last_sync_check_friend = PreferenceUtils.get(context, "last_sync_friend_time:"+User.getUserIDX(), 0L);
		isQueued = false;
		httpHandler = new HttpRequest.RequestListener<JSONObject>(){

			@Override
			public void onSuccess(JSONObject root) {
				isQueued = false;
				
				try{
					int result = root.getInt("result");
					if (result == context.getResources().getInteger(R.integer.result_code_sync_friend_full)){
						JSONArray list = root.getJSONArray("list");
						
						// The true flag marks a full listing; page and nextpage are passed on so
						// the task can continue paging.
						TaskSyncFriend task = new TaskSyncFriend(context, list, true, root.getInt("page"), root.getBoolean("nextpage"));
						task.execute();	
					}else if (result == context.getResources().getInteger(R.integer.result_code_sync_friend_partial)){
						JSONObject data = root.getJSONObject("data");
						JSONArray jsonArray= new JSONArray();
						jsonArray.put(data);
						// Wraps the one record in a one-element array so the same task handles it,
						// marked partial with page 1 and no next page.
						TaskSyncFriend task = new TaskSyncFriend(context, jsonArray, false, 1, false);
						task.execute();	
					}else if (result == context.getResources().getInteger(R.integer.result_code_sync_friend_deleted)){
						Long id = root.getLong("id");

						FriendController.removeAndBroadcast(context, id);

					}
					
					
					// Runs for any result code that parsed, including unrecognised ones; a
					// JSONException skips the update.
					last_sync_check_friend = DateUtils.getUTCTime();
					PreferenceUtils.set(context, "last_sync_friend_time:"+User.getUserIDX(), last_sync_check_friend);
					
					
				}catch (JSONException e) {
					e.printStackTrace();
				}		
				
			}

			@Override
			public void onFailed() {
				isQueued = false;	
			}};
	}
	
	
	public boolean isNeedSync(){
		
	if ( last_sync_check_friend == 0) return true;
	
	// 86400000 ms is 24 hours. For example, a sync at 10:00 is still fresh at 09:59 the next day
	// and stale from 10:00.
	if ( DateUtils.getUTCTime() - last_sync_check_friend >= 86400000L) return true;
		else return false;
	}
	
	public HttpRequest.RequestListener getHandler(){
		return httpHandler;
	}
	
	
	public HttpJob createFullJob(int page){
		HttpJob job = null;
		if (!isQueued){
			isQueued = true;
			Bundle params = new Bundle();
			params.putInt("page", page);
			job = new HttpJob(context.getString(R.string.url_sync_friend_full), HttpJob.HttpMethod.GET, getHandler(), params, (1440), true);
		}
		return job;
	}
	
	/**
	 * Does not touch isQueued.
	 */
	public HttpJob createSingleJob(Long mem_idx){
		Bundle params = new Bundle();
		params.putLong("mem_idx", mem_idx);
		
		return new HttpJob(context.getString(R.string.url_sync_friend), HttpJob.HttpMethod.GET, getHandler(),params, (1440), true);
	}
	
	
	/**
	 * Hands the id to a background command instead of building a job here.
	 */
	public static void sync(Context context, Long mem_idx){
		
		Bundle params = new Bundle();
		params.putLong("mem_idx", mem_idx);
		CommonUtils.sendBackgroundCommand(context, Constants.BackgroundCommand.SYNC_FRIEND, params);
	}

}
