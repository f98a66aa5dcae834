/*
 * Applies a batch of synced incoming messages to the local database and then alerts the user.
 * doInBackground walks the items in order. For type "4" messages it starts the stream commands
 * they carry, and it saves every message with flag "Y". It tracks the greatest message id as the
 * sync cursor. Each saved message is published, so onProgressUpdate can notify its chat room on
 * the UI thread. onPostExecute then uses the last item of the batch to show a system notification
 * and a custom toast, but only when no chat room is open.
 */
package com.nortaria.android.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.sync.SyncMessage;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncMessage extends AsyncTask<String, JSONObject, Void> {

	Context mContext;
	JSONArray items;
	
	public TaskSyncMessage(Context context, JSONArray items) {
		mContext = context;
		this.items = items;
	}

	@Override
	protected Void doInBackground(String... params) {
		JSONObject json;
		JSONObject d;
		// The stored cursor is the starting maximum; ids in this batch replace it only when they
		// compare greater.
		String last_msg_id = SyncMessage.getLastMessageID(mContext);
		String msg_id, msg_type, msg_text;
		String action;
		String room_id;
		
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			for (int i = 0; i < items.length(); i++) {
				json = items.getJSONObject(i);
				msg_id = json.getString("msg_id");
				msg_type = json.getString("msg_type");
				msg_text = json.getString("msg_text");
				
				// type "4" carries a music sharing action in msg_data
				if (msg_type.equals("4")) {
					// msg_data holds a JSON object as a string, and its ACTION key selects which
					// stream command, if any, is sent; any other action leads only to the save
					// below.
					d = new JSONObject(json.getString("msg_data"));
					action = d.getString("ACTION");
					
					room_id = json.getString("msg_room_id");
					// Direct messages arrive with an empty room id, so the room is derived from
					// the sender, for example sender 42 gives "friend:42". This derived id goes
					// only into the stream bundles; saveMessage below still receives the raw
					// msg_room_id.
					if (room_id.equals("")) {
						room_id = "friend:" + json.getLong("msg_sender_id");
					}
					
					// SHARE_ACCEPT asks the service to connect on the sending side, passing the
					// song id and share key.
					if (action.equals("SHARE_ACCEPT")) {
						Bundle bundle = new Bundle();
						bundle.putLong("song_id", d.getLong("SONG_ID"));
						bundle.putString("share_key", d.getString("SHARE_KEY"));
						bundle.putString("room_id", room_id);
						CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND, bundle);
					} else if (action.equals("REQUEST_ACCEPT")) {
						Bundle bundle = new Bundle();
						bundle.putLong("song_id", d.getLong("SONG_ID"));
						bundle.putString("share_key", d.getString("SHARE_KEY"));
						bundle.putString("room_id", room_id);
						bundle.putLong("duration", d.getLong("DURATION"));
						CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, bundle);
					} else if (action.equals("PLAYING")) {
						// For PLAYING, the server text is replaced by a localized string, so that
						// string is what the saved message holds.
						msg_text = mContext.getString(R.string.format_music_playing);
						
						Bundle bundle = new Bundle();
						bundle.putString("share_key", d.getString("SHARE_KEY"));
						bundle.putString("room_id", room_id);
						CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_PLAY, bundle);

					}
				}
				
				// Every item is saved, including those carrying stream actions; only msg_text can
				// differ from the server's value.
				db.saveMessage(
						json.getString("msg_id"),
						json.getString("msg_date"),
						json.getString("msg_file"),
						json.getLong("msg_sender_id"),
						json.getString("msg_sender_name"),
						json.getString("msg_room_id"),
						json.getString("msg_type"),
						msg_text,
						"Y",
						json.getString("msg_data"));
				// Each saved message reaches onProgressUpdate on the UI thread, one call per item.
				publishProgress(json);
				
				// Ids compare as case-insensitive strings, not as numbers; for example "9" ranks
				// above "10". The greatest id under that ordering becomes the cursor.
				if (msg_id.compareToIgnoreCase(last_msg_id) > 0) {
					last_msg_id = msg_id;
				}
			}
			// The cursor is saved only after the whole batch. A JSONException mid-batch skips this
			// step and keeps the old cursor, although the items before the failure are already
			// saved.
			SyncMessage.saveLastMessageID(mContext, last_msg_id);
			
			if (items.length() > 0) {
				// The message badge is recounted only when the batch had items.
				BadgeHelper.calcMessageBadgeCount(mContext);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(JSONObject... values) {
		JSONObject json = values[0];
		try {
			String room_id = json.getString("msg_room_id");
			// The room id is derived the same way as in doInBackground, so direct messages are
			// reported under their "friend:" room.
			if (room_id.equals("")) {
				room_id = "friend:" + json.getLong("msg_sender_id");
			}
			ChatRoom.notifyNewMessageArrived(mContext, room_id, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onProgressUpdate(values);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		int length = items.length();
		
		try {
		
			if (length > 0) {
				// Only the last item of the batch drives the alert; earlier messages show up only
				// through the badge total.
				JSONObject json = items.getJSONObject(items.length() -1);
				long msg_sender_id = json.getLong("msg_sender_id");
				String msg_sender_name = json.getString("msg_sender_name");
				// This reads the server's msg_text, not the replacement that doInBackground made
				// for PLAYING messages.
				String msg_text = json.getString("msg_text");
				String msg_type = json.getString("msg_type");
				
				// A single static flag controls the alert, so an open chat room of any kind
				// suppresses it.
				if (!ChatRoom.roomIsOpen) {
					String noti_message = msg_text;
					String preview_message = msg_text;
					int badge = BadgeHelper.getMessageBadgeCount(mContext);
					
					// With exactly one unread message, the notification shows that message's text,
					// or a photo label for type "3". Any other badge, including 0, shows a count
					// instead; for example badge 5 formats notification_messages with 5. The toast
					// always previews the last message.
					if (badge == 1) {
						// type "3" is a photo message
						if (msg_type.equals("3")) {
							noti_message = mContext.getString(R.string.notification_message_photo);
							preview_message = mContext.getString(R.string.notification_message_photo);
						}
					} else {
						noti_message = mContext.getString(R.string.notification_messages, badge);
					}
					
					// The last message's JSON goes into the intent under kind "msg", so the
					// activity started from the notification receives it.
					Bundle bundle = new Bundle();
					bundle.putString("kind", "msg");
					bundle.putString("data", json.toString());
					Intent targetIntent = new Intent(mContext, MainActivity.class);
					// CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top
					// instead of stacking a new one.
					targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					targetIntent.putExtras(bundle);
					NotificationUtil.show(mContext, targetIntent, msg_sender_name, noti_message);
					
					LayoutInflater inflater;
					View view;
					ImageView picView;
					TextView txtMessage;
					TextView txtName;
					inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The view is inflated without a parent because a toast view has none.
					view = inflater.inflate(R.layout.chat_toast_view, null);
					picView = (ImageView)view.findViewById(R.id.picView);
					txtMessage = (TextView)view.findViewById(R.id.txtMessage);
					txtName = (TextView)view.findViewById(R.id.txtName);
					ImageLoadController.loadRounded(mContext, CommonUtils.getUserPhotoUrl(mContext, msg_sender_id), CommonUtils.getUserDefaultProfilePhoto(mContext, true), picView);
					txtName.setText(msg_sender_name);
					txtMessage.setText(preview_message);
					
					Toast toast = new Toast(mContext);
					// The toast sits at the top centre, pushed down by a vertical margin of 10% of
					// the container.
					toast.setMargin(0, 0.1f);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(view);
					toast.show();
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
