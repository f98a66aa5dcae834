/*
 * Handles a batch of server notification items on a background thread. doInBackground walks the
 * array from the last index to the first, stores each item whose alert is non-empty, hands
 * friend-related items to onProgressUpdate on the UI thread and keeps the greatest id seen. It
 * returns either that id or "force_logout". onPostExecute then either flags the user for logout,
 * or saves the id, shows a system notification for one alert item and sends a broadcast.
 * last_alert_position carries the chosen index from the background step to onPostExecute.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.sync.SyncNotification;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.models.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncNotification extends  AsyncTask<String, String, String>{

	Context mContext;
	/**
	 * Index of the stored alert item to display, or -1 when no item in the batch has alert text.
	 */
	int last_alert_position = -1;
	JSONArray items;
	public TaskSyncNotification(Context context, JSONArray items) {
		mContext = context;
		this.items = items;
	}

	@Override
	protected String doInBackground(String... params) {
		
		String last_notification_id = SyncNotification.getLastNotificationID(mContext);
		
		last_alert_position = -1;
		
		final Database db = Database.getInstance(mContext);
		db.open();
		
		// Starts at the stored id and is only ever raised, so a batch of older items leaves the
		// saved id unchanged.
		String new_notification_id = last_notification_id;
		String type;
		try {
			/**
			 * reversed order
			 */
			for(int i=items.length()-1;i>=0;i--)
			{
				JSONObject o = items.getJSONObject(i);
				type = o.getString("type");
				
				String data = o.getString("data");
				String alert = o.getString("alert");
				String id = o.getString("id");
				
				// Because the loop counts down, the last assignment holds the smallest index with
				// an alert; alerts at 4 and 1 leave 1.
				if(!alert.equals(""))
				{
					db.saveNotification(o.getString("id"), o.getString("type"),o.getString("data"),o.getString("alert"),o.getString("date"));					
					last_alert_position = i;
				}
				
				if(type.equals("unfriend") || type.equals("friendaccept") || type.equals("newfriend"))
				{
					// Friend changes are applied on the UI thread, so only the type and the raw
					// data string are passed along.
					publishProgress(type,data);
				}
				else if(type.equals("force_logout"))
				{
					// Returning here skips the id update and the badge count, but the finally
					// block still closes the database.
					return type;
				}
				
				// This is a string comparison, not a numeric one, so "9" ranks above "10".
				if(id.compareToIgnoreCase(new_notification_id) > 0)
				{
					new_notification_id = id;
				}
			}
			
			if(items.length() >0)
			{
				//badge update
				BadgeHelper.calcNotificationBadgeCount(mContext);
			}
			
			
		} catch (JSONException e) {
			// A malformed item ends the loop early, and the id reached so far is still returned
			// and saved.
			e.printStackTrace();
			
		}
		finally
		{
			db.close();
		}
		
		return new_notification_id;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		try
		{
			// Each friend type expects data to be a JSON object holding mem_idx.
			if(values[0].equals("unfriend"))
			{
				JSONObject json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				
				Friend.removeAndBroadcast(mContext, mem_idx);
			}
			else if(values[0].equals("friendaccept"))
			{
				JSONObject json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				
				Friend.syncFriend(mContext, mem_idx);
			}
			else if(values[0].equals("newfriend"))
			{
				JSONObject json;
				json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				Friend.syncFriend(mContext,mem_idx);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		
		if(result != null && result.equals("force_logout"))
		{
			User.setUserShouldLogout(mContext);
		}
		else
		{
			// When the batch raised no id, this saves the id that was read at the start,
			// unchanged.
			SyncNotification.saveLastNotificationID(mContext, result);
		
			if(items.length() >0)
			{
				if(last_alert_position >= 0)
				{
					try
					{
						//show notification
						JSONObject json = items.getJSONObject(last_alert_position);
						Bundle bundle = new Bundle();
						bundle.putString("kind", "noti");
						bundle.putString("data", json.toString());
						
						Intent targetIntent = new Intent(mContext,MainActivity.class);
						targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						targetIntent.putExtras(bundle);
						
						NotificationUtil.show(mContext,targetIntent,mContext.getString(R.string.app_name),json.getString("alert"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				//send broadcast
				BroadcastController.sendNewNotification();
			}
		}
		
	}

}
