/*
 * Fetches notifications newer than the last seen id. It caches that id, the user it belongs to and
 * the last sync time in static fields, and also stores them per user in preferences. createJob
 * queues at most one request at a time. The listener passes the returned list to a
 * TaskSyncNotification and records the sync time. isNeedSync is true when the data has never been
 * synced or is 30 minutes old.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.TaskSyncNotification;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncNotification {
	
	Context context;
	HttpRequest.RequestListener httpHandler;
	SyncController sync;
	private static Long last_time_sync_notification = 0L;
	private static String last_notification_id = "";
	/**
	 * Records which user the cached values belong to. The getters compare it with the current user
	 * so that a changed account reads preferences instead of the old cache.
	 */
	private static String last_notification_user = "";
	boolean isQueued;
	
	public SyncNotification(Context context, SyncController sync ){
		this.context = context;
		this.sync = sync;
		// At first construction, last_notification_user is still empty, so both getters fall
		// through to preferences.
		last_notification_id = getLastNotificationID(context);
		last_time_sync_notification = getLastNotificationSyncTime(context);
		
		httpHandler = new HttpRequest.RequestListener<JSONObject>(){

			@Override
			public void onSuccess(JSONObject json) {
				isQueued = false;
				try{

					int result = json.getInt("result");
					
					if (result == 200){
						
						JSONArray list = json.getJSONArray("list");

						// Calls the enclosing class's sync method, not the SyncController field of
						// the same name.
						sync(list);
						
						// Set in memory only. The stored time changes only through
						// saveLastNotificationID.
						last_time_sync_notification = DateUtils.getUTCTime();

					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed() {
				isQueued = false;
			}};
	}
	
	public HttpRequest.RequestListener getHandler(){
		return httpHandler;
	}
	
	public HttpJob createJob(){
		HttpJob job = null;
		if (!isQueued){
			isQueued = true;
			Bundle data = new Bundle();
			// Sends an empty last_id when none has been stored for the current user.
			data.putString("last_id", SyncNotification.getLastNotificationID(context) );
			job = new HttpJob(context.getString(R.string.url_sync_notification), HttpJob.HttpMethod.GET, getHandler(), data, (1440) , true);
		}
		return job;
	}

	public boolean isNeedSync(){
		// 1800000 ms is 30 minutes; for example, a sync at 12:00 becomes stale at 12:30.
		return  (last_time_sync_notification==0) ||  (DateUtils.getUTCTime() - last_time_sync_notification) >= 1800000L;
	}
	
	synchronized public void sync(JSONArray list){
		TaskSyncNotification task = new TaskSyncNotification(context, list);
		task.execute();	
	}
	
	/**
	 * Static synchronized locks on the class, not on the instance lock that sync uses. All three
	 * cached values are updated together so the getters' user check stays consistent.
	 */
	synchronized public static void saveLastNotificationID(Context context, String not_id){
		last_notification_id = not_id;
		last_notification_user = "" + User.getUserIDX();
		last_time_sync_notification = DateUtils.getUTCTime();
		PreferenceUtils.set(context, "last_notification_id:"+User.getUserIDX(), not_id);
		PreferenceUtils.set(context, "last_notification_sync_time:"+User.getUserIDX(), last_time_sync_notification);
	}

	
	
	public static String getLastNotificationID(Context context){
		// A cache hit needs both a non-empty id and the same user that saved it.
		if (!last_notification_id.equals("") && last_notification_user.equals("" + User.getUserIDX())) return last_notification_id;
		return PreferenceUtils.get(context, "last_notification_id:"+User.getUserIDX(), "");
	}
	
	
	public static Long getLastNotificationSyncTime(Context context){
		// A zero time or a different user falls back to preferences, which default to 0 and so
		// mark the data as stale.
		if (last_time_sync_notification > 0 && last_notification_user.equals("" + User.getUserIDX())) return last_time_sync_notification;
		return PreferenceUtils.get(context, "last_notification_sync_time:"+User.getUserIDX(), 0L);
	}	
}
