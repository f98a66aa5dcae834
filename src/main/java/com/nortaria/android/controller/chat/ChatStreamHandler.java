/*
 * Connects chat rooms to music streaming: it records incoming stream packets as chat messages and
 * tells the background service which way to connect. handlePacket parses a packet, builds display
 * text from its type, saves it to the local database, and notifies the room; accept packets also
 * start a send or receive connection. The other methods show a loading dialog, post share,
 * request, accept or deny calls to the server through HttpRequest, and hide the dialog in both
 * callbacks. Some of them issue the same background connect commands on success. Receivers come
 * from getReceiverIds, which addresses only one-to-one rooms.
 */
package com.nortaria.android.controller.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.LogUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStreamHandler {

	/**
	 * Cast to AppCompatActivity by every method that shows loading, so those callers must pass an
	 * activity.
	 */
	Context context;
	/**
	 * Stays null when the one-argument constructor is used; requestStream, acceptStreamRequest,
	 * acceptStreamShare and denyStreamShare dereference it, so those callers need the two-argument
	 * constructor.
	 */
	ChatRoom chatRoom;

	public ChatStreamHandler(Context context, ChatRoom chatRoom) {
		this.context = context;
		this.chatRoom = chatRoom;
	}

	public ChatStreamHandler(Context context) {
		this.context = context;
	}



	/**
	 * Expects sender_id and sender_name at the top level, and room_id, type and data1 to data3
	 * under "data"; a missing key throws JSONException, which is printed and leaves nothing saved
	 * or sent.
	 */
	public void handlePacket(JSONObject json) {
		try {
			Long sender_id = json.getLong("sender_id");
			String sender_name = json.getString("sender_name");
			JSONObject data = json.getJSONObject("data");

			String room_id = data.getString("room_id");
			String type = data.getString("type");
			Long song_id = data.getLong("data1");
			String title = data.getString("data2");
			String artist = data.getString("data3");

			// The database is closed in the finally block even when saveMessage or notification
			// throws.
			Database db = Database.getInstance(context);
			db.open();
			try {
				// The id joins the UTC time, the sender id and "_1"; for example, sender 42 gives
				// "<utc time>_42_1".
				String msg_id = DateUtils.getUTCTime() + "_" + sender_id + "_1";
				String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
				String msg_data = data.toString();

				// Any other type keeps this empty text but is still saved and announced.
				String msg_text = "";

				// SONG_SHARE_ACCEPT means a share this device sent was accepted, so it connects as
				// sender for data1. SONG_REQUEST_ACCEPT means a request was accepted, so it
				// connects to receive from the packet's sender. The connect command goes out
				// before the message is saved.
				if (type.equals("SONG_SHARE")) {
					msg_text = context.getString(R.string.format_stream_share, sender_name, title, artist);
				} else if (type.equals("SONG_SHARE_ACCEPT")) {
					msg_text = context.getString(R.string.format_stream_share_accepted, sender_name);
					connectStreamServerToSend(song_id);
				} else if (type.equals("SONG_SHARE_DENY")) {
					msg_text = context.getString(R.string.format_stream_share_deny, sender_name);
				} else if (type.equals("SONG_REQUEST_ACCEPT")) {
					msg_text = context.getString(R.string.format_stream_request_accepted, sender_name);
					connectStreamServerToReceive(sender_id);
				}

				// The whole "data" object is stored with the message, and the room id that
				// saveMessage returns is the one passed on for notification.
				String msg_room_id = db.saveMessage(msg_id, msg_date, "", sender_id, sender_name, room_id, "0",
						msg_text, "Y", msg_data);

				ChatRoom.notifyNewMessageArrived(context, msg_room_id, true);
			} finally {
				db.close();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void requestStream(String msg_data) {

		// The message's stored data is reparsed here, and the song fields come from data1 to
		// data3.
		JSONObject json = getStreamJSONData(msg_data);

		try {
			final Long song_id = json.getLong("data1");
			final String song_artist = json.getString("data2");
			final String song_title = json.getString("data3");

			// The dialog is shown before the request starts and is hidden in both callbacks.
			CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "",
					false);
			HttpRequest http = new HttpRequest<>(context, R.string.url_music_stream_request, JSONObject.class,
					new HttpRequest.RequestListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject root) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());

							// Its first entry is used as the sender to receive from. A group gives
							// no entry, so nothing connects.
							Long[] roomMember = getReceiverIds(chatRoom);
							if (roomMember.length == 0) {
								return;
							}

							Bundle bundle = new Bundle();
							bundle.putLong("sender_id", roomMember[0]);
							CommonUtils.sendBackgroundCommand(context,
									Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, bundle);
						}

						@Override
						public void onFailed() {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}
					}).addParam("id", song_id)
					.addParam("artist", song_artist)
					.addParam("title", song_title);

			// Group rooms send their own id. One-to-one rooms send an empty room_id and are
			// identified by the receiver id instead.
			if (chatRoom.isGroup()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}

			Long[] roomMember = getReceiverIds(chatRoom);

			// Adds every member except the current user under msg_receiver_id. For a one-to-one
			// room "42", that is a single 42, and a group adds none. Other methods use receiver_id
			// as the key.
			for (int i = 0; i < roomMember.length; i++) {
				if (!roomMember[i].equals(User.getUserIDX())) {
					http.addParam("msg_receiver_id", roomMember[i]);
				}
			}
			http.get();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 내가 받은 메시지 ACCEPT
	 *
	 * @param msg_data
	 */
	public void acceptStreamRequest(String msg_data) {
		// On success, this device becomes the sender: it asks the background service to send data1
		// for this room.
		JSONObject json = getStreamJSONData(msg_data);
		LogUtils.log(json.toString());

		try {
			final Long song_id = json.getLong("data1");
			final String song_artist = json.getString("data2");
			final String song_title = json.getString("data3");

			CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "",
					false);
			HttpRequest http = new HttpRequest<>(context, R.string.url_music_stream_request_accept, JSONObject.class,
					new HttpRequest.RequestListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject root) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());


							Bundle bundle = new Bundle();
							bundle.putLong("song_id", song_id);
							bundle.putString("room_id", chatRoom.getRoomId());
							CommonUtils.sendBackgroundCommand(context,
									Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND, bundle);
						}

						@Override
						public void onFailed() {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}
					}).addParam("id", song_id)
					.addParam("artist", song_artist)
					.addParam("title", song_title);

			if (chatRoom.isGroup()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}

			Long[] roomMember = getReceiverIds(chatRoom);

			for (int i = 0; i < roomMember.length; i++) {
				if (!roomMember[i].equals(User.getUserIDX())) {
					http.addParam("receiver_id", roomMember[i]);
				}
			}
			http.get();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void listenWith(final Context context, final long song_id) {
	}

	public void denyStreamRequest() {

	}

	/**
	 * Only posts the share and hides the loading dialog; streaming starts later, when the other
	 * side's SONG_SHARE_ACCEPT packet reaches handlePacket and triggers a send connection.
	 */
	public static void shareStream(final Context context, ChatRoom chatRoom, final Long song_id, final String artist, final String title) {
		CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "",
				false);
		HttpRequest http = new HttpRequest<>(context, R.string.url_music_stream_share, JSONObject.class,
				new HttpRequest.RequestListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject root) {
						if (context != null) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}
					}

					@Override
					public void onFailed() {
						if (context != null) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}
					}
				});
		if (chatRoom.isGroup()) {
			http.addParam("room_id", chatRoom.getRoomId());
		} else {
			http.addParam("room_id", "");
		}
		http.addParam("id", song_id);
		http.addParam("title", title);
		http.addParam("artist", artist);

		// As in requestStream, a group yields no receiver_id parameters.
		Long[] roomMember = getReceiverIds(chatRoom);
		for (int i = 0; i < roomMember.length; i++) {
			if (!roomMember[i].equals(User.getUserIDX())) {
				http.addParam("receiver_id", roomMember[i]);
			}
		}

		http.get();
	}

	/**
	 * 내가 받은 메시지를 ACCEPT 또는 DENY
	 *
	 * @param msg_id
	 * @param sender_id
	 * @param msg_data
	 */

	public void acceptStreamShare(final String msg_id, final Long sender_id, String msg_data) {

		// Accepting a share makes this device the receiver. After the server confirms, it connects
		// to receive from sender_id, and a failure shows a network-error toast.
		JSONObject json = getStreamJSONData(msg_data);

		try {
			final Long song_id = json.getLong("data1");
			final String song_artist = json.getString("data2");
			final String song_title = json.getString("data3");

			CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "",
					false);
			HttpRequest http = new HttpRequest<>(context, R.string.url_music_stream_share_accept, JSONObject.class,
					new HttpRequest.RequestListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject root) {
							if (context != null) {
								CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
							}

							connectStreamServerToReceive(sender_id);
						}

						@Override
						public void onFailed() {
							if (context != null) {
								CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
							}
							Toast.makeText(context, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
						}
					})
					.addParam("id", song_id)
					.addParam("artist", song_artist)
					.addParam("title", song_title)
					.addParam("receiver_id", sender_id);

			// Unlike the other posts, this one is addressed by the explicit sender_id even in a
			// group room.
			if (chatRoom.isGroup()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}
			http.get();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void denyStreamShare(final String msg_id, final Long sender_id, String msg_data) {

		// The deny call carries no song: id 0 and empty artist and title, so only receiver_id and
		// room_id identify it. Neither callback sends a background command.
		CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "",
				false);

		HttpRequest http = new HttpRequest<>(context, R.string.url_music_stream_share_deny, JSONObject.class,
				new HttpRequest.RequestListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject root) {
						if (context != null) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}
					}

					@Override
					public void onFailed() {
						if (context != null) {
							CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
						}

					}
				});
		http.addParam("id", 0L);
		http.addParam("artist", "");
		http.addParam("title", "");
		http.addParam("receiver_id", sender_id);
		if (chatRoom.isGroup()) {
			http.addParam("room_id", chatRoom.getRoomId());
		} else {
			http.addParam("room_id", "");
		}
		http.get();
	}


	/**
	 * The members a packet is addressed to. A one-to-one room is keyed by the friend's id; the
	 * room model keeps no member list for a group, so a group gives none.
	 */
	private static Long[] getReceiverIds(ChatRoom chatRoom) {
		// For a one-to-one room, the room id is parsed as the friend's numeric id; for example,
		// "42" gives [42]. A non-numeric id throws NumberFormatException.
		if (chatRoom.isGroup()) {
			return new Long[0];
		}
		return new Long[] { Long.valueOf(chatRoom.getRoomId()) };
	}

	/**
	 * Returns null when the text is not a JSON object; callers call getLong on the result
	 * directly, so they need valid stored data.
	 */
	private JSONObject getStreamJSONData(String data) {

		JSONObject object = null;
		try {
			object = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	private void connectStreamServerToReceive(Long sender_id) {
		// Tells the background service to receive the stream sent by sender_id; handlePacket and
		// acceptStreamShare use it.
		Bundle bundle = new Bundle();
		bundle.putLong("sender_id", sender_id);
		CommonUtils.sendBackgroundCommand(context,
				Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, bundle);
	}

	private void connectStreamServerToSend(Long song_id) {
		// Carries only song_id, while acceptStreamRequest also puts room_id in the same command.
		Bundle bundle = new Bundle();
		bundle.putLong("song_id", song_id);
		CommonUtils.sendBackgroundCommand(context,
				Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND, bundle);
	}


}
