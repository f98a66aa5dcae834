/*
 * Handles a batch of notification records from a JSON array. In the background it saves the
 * records that have a non-empty alert, hands friend-related records to the UI thread for removal
 * or sync, and tracks the highest notification id. onPostExecute then stores that id, shows a
 * system notification for one alert, broadcasts, and recounts the badge. If a force_logout record
 * ended the batch, it only flags the user for logout instead.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.FriendController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.sync.SyncNotification;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncNotification extends AsyncTask<String, String, String> {

	Context mContext;
	JSONArray items;
	/**
	 * Index of the alert to show. It is reset on each run and stays -1 when no item has an alert.
	 */
	int last_alert_position = -1;

	public TaskSyncNotification(Context context, JSONArray items) {
		super();
		this.mContext = context;
		this.items = items;
	}

	@Override
	protected String doInBackground(String... params) {
		String last_notification_id = SyncNotification.getLastNotificationID(mContext);
		last_alert_position = -1;

		JSONObject o;
		String type, data, id, alert;
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			// The array is walked from its end, so the alert position finally kept is the smallest
			// index that has an alert. With alerts at 1 and 3, the loop sets 3 and then 1.
			for (int i = items.length() - 1; i >= 0; i--) {
				o = items.getJSONObject(i);
				type = o.getString("type");
				data = o.getString("data");
				alert = o.getString("alert");
				id = o.getString("id");

				if (alert.equals("") == false) {
					db.saveNotification(o.getString("id"), o.getString("type"), o.getString("data"),
							o.getString("alert"), o.getString("date"));
					last_alert_position = i;
				}

				if (type.equals("unfriend") || type.equals("friendaccept") || type.equals("newfriend")) {
					publishProgress(type, data);
				} else if (type.equals("force_logout")) {
					// Stops at once and returns the type instead of an id. Lower-index items are
					// not handled and the stored last id stays unchanged, though this item's
					// alert, if any, was already saved above.
					return type;
				}

				// Ids are compared as text, ignoring case, so "10" ranks below "9".
				if (id.compareToIgnoreCase(last_notification_id) > 0) {
					last_notification_id = id;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return last_notification_id;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

		try {
			// values holds the type and the data string from publishProgress. The data must parse
			// as JSON with mem_idx, or the exception is only logged.
			if (values[0].equals("unfriend")) {
				// 친구삭제
				JSONObject json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				FriendController.removeAndBroadcast(mContext, mem_idx);
			} else if (values[0].equals("friendaccept")) {
				// 친구신청수락됨
				JSONObject json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				FriendController.syncFriend(mContext, mem_idx);
			} else if (values[0].equals("newfriend")) {
				// 새로운 친구
				JSONObject json = new JSONObject(values[1]);
				long mem_idx = json.getLong("mem_idx");
				FriendController.syncFriend(mContext, mem_idx);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (result != null && result.equals("force_logout")) {
			// 강제 로그아웃 설정
			User.setUserShouldLogout(mContext);
		} else {
			// 가장 마지막 Noti ID를 마킹함
			SyncNotification.saveLastNotificationID(mContext, result);

			// 새로운 Noti가 있으면 액션 처리
			if (items.length() > 0) {
				if (last_alert_position >= 0) {
					try {
						JSONObject json = items.getJSONObject(last_alert_position);
						// 가장 마지막 Alert가 있으면, 보여줌.
						Bundle b = new Bundle();
						b.putString("kind", "noti");
						b.putString("data", json.toString());

						Intent targetIntent = new Intent(mContext, HomeActivity.class);
						targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						targetIntent.putExtras(b);
						targetIntent.putExtra("MODE", NaviUtils.HomeInitMode.NOTIFICATION.ordinal());

						NotificationUtil.show(mContext, targetIntent, mContext.getString(R.string.app_name),
								json.getString("alert"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				BroadcastController.sendNewNotification();
				BadgeController.getInstance().calcNotificationBadgeCount(null);
			}

		}
	}

}
