/*
 * Holds message-sync state: the last message id and last sync time, cached in static fields and
 * stored per user in preferences. The constructor loads both values and builds a listener that
 * dispatches on the result code: 200 carries a message list, 210 or 211 confirm a send, and 999
 * flags the user for logout. It then runs a database query that initialises sending state for the
 * current user.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncMessage{

	Context context;
	HttpRequest.RequestListener httpHandler;
	/**
	 * Static, so it is shared by all instances; -1 until a constructor loads the stored value.
	 */
	private static long last_time_sync_check_message = -1;
	private static String last_message_id = "";
	
	boolean isQueued;
	
	public SyncMessage(Context context){
		this.context = context;
		isQueued = false;
		
		// The cached static id wins when non-empty; otherwise the stored value for the current
		// user is read.
		last_message_id = getLastMessageID(context);
		last_time_sync_check_message = getLastMessageSyncTime(context);
			
		httpHandler = new HttpRequest.RequestListener<JSONObject>(){
			
			
			@Override
			public void onSuccess(JSONObject root) {
				isQueued = false;	

				try{
					int result = root.getInt("result");

					if (result == 200){
						// Updates the time in memory only; it is persisted later through
						// saveLastMessageID.
						last_time_sync_check_message = DateUtils.getUTCTime();
						JSONArray messagelist = root.getJSONArray("list");
						sync(messagelist);	
					}
					else if (result == 210 || result == 211)
					{					
						onMessageSent(root);
					} 
					else if (result == 999) {
						// Code 999 marks the current user to be logged out.
						User.setUserShouldLogout(context);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailed() {
				isQueued = false;	
			}};
		initSendingMessage();
	}
	
	/**
	 * Closes in finally, so the database is closed even if the query throws. The current user id
	 * is bound as a string argument.
	 */
	public void initSendingMessage(){
		Database db = Database.getInstance(context);
		db.open();
		try{
			db.execSQL(Database.Query.MESSAGE_SENDING_INIT, new String [] { User.getUserIDX()+""});
		}finally{
			db.close();
		}
	}
	
	
	public HttpRequest.RequestListener getHandler(){
		return httpHandler;
	}
	
	public HttpJob createJob(){
		return null;
	}
	
	public HttpJob createJobToSend(Bundle data){
		return null;
	}

	
	public boolean isNeedSync(){
		// 600000 ms is 10 minutes. A stored time of 0 makes this true at once.
		return (( (DateUtils.getUTCTime() - last_time_sync_check_message)  >= 600000));
	}
	
	public synchronized void sync(JSONArray messagelist){
		
		
	}
	
	public synchronized void sendMessage(SyncPool syncPool) {
		
		
	}
	
	private synchronized void onMessageSent(JSONObject root) {

	}

	/**
	 * Persists the id with the in-memory sync time but leaves the cached static id as it was.
	 */
	public static void saveLastMessageID(Context context, String msg_id){
		PreferenceUtils.set(context, "last_message_id:"+User.getUserIDX(), msg_id);
		PreferenceUtils.set(context, "last_message_sync_time:"+User.getUserIDX(), last_time_sync_check_message);
	}
	
	public static String getLastMessageID(Context context){
		// The cached value is not tied to a user, so once it is set, it is returned whichever user
		// is logged in.
		if (!last_message_id.equals("")) return last_message_id;
		return PreferenceUtils.get(context, "last_message_id:"+User.getUserIDX(), "");
	}
	
	public static Long getLastMessageSyncTime(Context context){
		return PreferenceUtils.get(context, "last_message_sync_time:"+User.getUserIDX(), 0L);
	}
}
