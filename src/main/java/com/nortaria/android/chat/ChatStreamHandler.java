/*
 * Turns incoming stream packets into saved chat notices, and sends the HTTP requests for the
 * music-sharing flow: asking to stream, accepting a request, sharing a song, and accepting or
 * denying a share. Each request method parses the song JSON and shows a loading indicator. It then
 * fills JsonHttp parameters from the ChatRoom and calls get(); room_id is filled only for group
 * chats, and receivers exclude the current user. The callbacks hide the indicator and may send a
 * STREAM_CONNECT_TO_SEND or STREAM_CONNECT_TO_RECEIVE background command. The instance methods
 * share the context and chatRoom fields.
 */
package com.nortaria.android.chat;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.common.Const;
import com.nortaria.android.common.Lib;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.member.User;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.task.Database;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStreamHandler {

	Context context;
	ChatRoom chatRoom;
	
	public ChatStreamHandler(Context context, ChatRoom chatRoom) {
		this.context = context;
		this.chatRoom = chatRoom;
	}
	
	/**
	 * Leaves chatRoom null, so requestStream, acceptStreamRequest, acceptStreamShare and
	 * denyStreamShare, which read chatRoom, need the two-argument constructor.
	 */
	public ChatStreamHandler(Context context) {
		this.context = context;
	}
	
	public String getNoticeMessage(Long sender_id, Const.ChatNoticeType type) {
		
		if (sender_id.equals(User.getUserIDX(context))) {
			// sender_idがMyIDの場合
			
		}
		
		return "";
	}
	
	
	/**
	 * 이 클래스에서는 streaming의 start / stop 요청 등을 담당한다.
	 */

	public void handlePacket(JSONObject packet) {
		// Every field is read before the database is opened. A packet missing any key throws
		// JSONException, the catch prints it, and nothing is saved or broadcast.
		try {
			
			Long sender_id = packet.getLong("sender_id");
			String sender_name = packet.getString("sender_name");
			JSONObject data = packet.getJSONObject("data");
			String room_id = data.getString("room_id");
			String type = data.getString("type");
			// In this packet data2 is read as the title and data3 as the artist.
			Long song_id = data.getLong("data1");
			String title = data.getString("data2");
			String artist = data.getString("data3");
			
			Database db = Database.getInstance(context);
			db.open();

			try {
				
				// The id joins the UTC time, the sender and a trailing _1; for sender 42 at time
				// value T it becomes "T_42_1".
				String msg_id = Lib.getUTCTime() + "_" + sender_id + "_1";
				String msg_date  = Lib.getUTCTimeServerFormat(new Date());
				String msg_data = data.toString();
				String msg_text = "";
				
				// An unrecognized type keeps msg_text empty, but the message is still saved and
				// announced. The two accept types also start a stream connection before the save:
				// a share accept sends, with data1 as the song id, and a request accept receives
				// from the sender.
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
				
				// The string saveMessage returns is what notifyNewMessageArrived is given next, so
				// the refresh uses that value rather than room_id directly.
				String msg_room_id = db.saveMessage(msg_id, msg_date, "", sender_id, sender_name, room_id, "0", msg_text, "Y", msg_data);
				
				// 새로운 메세지가 도착했으므로 채팅방을 Refresh시키는 이벤트를 방출한다.
				ChatRoom.notifyNewMessageArrived(context, msg_room_id, true);
				
			} finally {
				// Closing in finally keeps the database closed even if saving or broadcasting
				// throws.
				db.close();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param music_data 
	 * json string
	 */
	public void requestStream(String music_data) {
		
		JSONObject json = getStreamJSONData(music_data);
		
		try {
			
	    	// Here data2 is the artist and data3 the title.
	    	Long song_id = json.getLong("data1");
			String song_artist = json.getString("data2");
			String song_title = json.getString("data3");
			
			// Both callbacks hide the loading indicator shown here, on success and on failure.
			Lib.showLoading(context, "", false);
						
			JsonHttp http = new JsonHttp(
					context
					, context.getString(R.string.url_music_stream_request)
					, "UTF-8"
					, new JsonHttpHandler() {
						
				@Override
				public void onSuccess(JSONObject jsonout) {
					Lib.hideLoading();
					// On success the first receiver id goes with STREAM_CONNECT_TO_RECEIVE as
					// sender_id, so this device connects to receive from that member.
					Long[] roomMember = chatRoom.getReceiverIds();
					
					Bundle b = new Bundle();
					b.putLong("sender_id", roomMember[0]);
					
					Lib.sendBackgroundCommand(context, Const.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, b);
				}
				
				@Override
				public void onFailure(String msg) {
					Lib.hideLoading();
				}
				
			});
			http.addParam("id", song_id);
			http.addParam("artist", song_artist);
			http.addParam("title", song_title);
			
			
			// One-to-one chats send an empty room_id; only group chats send the real room id.
			if (chatRoom.isGroupChat()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}
						
			Long[] roomMember = chatRoom.getReceiverIds();
			// Adds msg_receiver_id once for each room member other than the current user; for
			// members [1, 7, 9] with user 7 it adds 1 and 9.
			for(int i=0;i<roomMember.length;i++) {
				if (!roomMember[i].equals(User.getUserIDX(context))) {
					http.addParam("msg_receiver_id", roomMember[i]);
				}
			}
			
			// get() is called last so the request carries every parameter added above.
			http.get();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 음악 스트리밍 요청을 수락한다.
	 * @param music_data 
	 */
	public void acceptStreamRequest(String music_data) {
		
		JSONObject json = getStreamJSONData(music_data);
		
		Lib.log(json.toString());
		
		try {
			Long song_id = json.getLong("data1");
			String song_artist = json.getString("data2");
			String song_title = json.getString("data3");
			
			Lib.showLoading(context, "", false);
			JsonHttp http = new JsonHttp(context, context.getString(R.string.url_music_stream_request_accept), "UTF-8", new JsonHttpHandler() {				
				@Override
				public void onSuccess(JSONObject jsonout) {
					Lib.hideLoading();

					Bundle b = new Bundle();
					// Unlike connectStreamServerToSend, this bundle carries the room id alongside
					// song_id.
					b.putLong("song_id", song_id);
					b.putString("room_id", chatRoom.getRoomId());
					Lib.sendBackgroundCommand(context, Const.BackgroundCommand.STREAM_CONNECT_TO_SEND, b);
				}
				
				@Override
				public void onFailure(String msg) {
					Lib.hideLoading();
				}
			});
			
			http.addParam("id", song_id);
			http.addParam("artist", song_artist);
			http.addParam("title", song_title);
			
			if (chatRoom.isGroupChat()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}
						
			Long[] roomMember = chatRoom.getReceiverIds();
			for(int i=0;i<roomMember.length;i++) {
				if (!roomMember[i].equals(User.getUserIDX(context))) {
					// This flow names recipients with the receiver_id key, where requestStream
					// uses msg_receiver_id.
					http.addParam("receiver_id", roomMember[i]);
				}
			}
			
			http.get();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public void denyStreamRequest() {
	}
	
	/**
	 * 음악 공유를 요청한다.
	 */
	public static void shareStream(final Context context, ChatRoom chatRoom, Long song_id, String artist, String title) {
		
		// Static, so it takes its own context and room and needs no instance; its callbacks only
		// hide the loading indicator.
		Lib.showLoading(context, "", false);
		JsonHttp http = new JsonHttp(context, context.getString(R.string.url_music_stream_share), "UTF-8", new JsonHttpHandler() {				
			@Override
			public void onSuccess(JSONObject jsonout) {
				if (context != null) {
					Lib.hideLoading();
				}
			}
			
			@Override
			public void onFailure(String msg) {
				if (context != null) {
					Lib.hideLoading();
				}
			}
		});
		
		
		if (chatRoom.isGroupChat()) {
			http.addParam("room_id", chatRoom.getRoomId());
		} else {
			http.addParam("room_id", "");
		}

		http.addParam("id", song_id);
		http.addParam("title", title);
		http.addParam("artist", artist);
		
		Long[] roomMember = chatRoom.getReceiverIds();
		for(int i=0;i<roomMember.length;i++) {
			if (!roomMember[i].equals(User.getUserIDX(context))) {
				http.addParam("receiver_id", roomMember[i]);
			}
		}
		
		http.get();
	}	
	
	public void acceptStreamShare(final String msg_id, final Long sender_id, String music_data) {

		JSONObject json = getStreamJSONData(music_data);
				
		try {
			
			Long song_id = json.getLong("data1");
			String song_artist = json.getString("data2");
			String song_title = json.getString("data3");
			
			Lib.showLoading(context, "", false);
			
			JsonHttp http = new JsonHttp(context, context.getString(R.string.url_music_stream_share_accept), "UTF-8", new JsonHttpHandler() {				
				@Override
				public void onSuccess(JSONObject jsonout) {
					if (context != null) {
						Lib.hideLoading();
					}
					
					// After the server accepts, connects to receive from the member who shared.
					connectStreamServerToReceive(sender_id);					
				}
				
				@Override
				public void onFailure(String msg) {
					if (context != null) {
						Lib.hideLoading();
					}
					// Failure also shows a network-error toast, which the other request flows here
					// do not do.
					Toast.makeText(context, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
				}
			});
			
			http.addParam("id", song_id);
			http.addParam("artist", song_artist);
			http.addParam("title", song_title);
			
			// 서버에 수락을 요청한다.
			http.addParam("receiver_id", sender_id);
			
			if (chatRoom.isGroupChat()) {
				http.addParam("room_id", chatRoom.getRoomId());
			} else {
				http.addParam("room_id", "");
			}
			
			http.get();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public void denyStreamShare(final String msg_id, final Long sender_id, String music_data) {

		Lib.showLoading(context, "", false);
		JsonHttp http = new JsonHttp(context, context.getString(R.string.url_music_stream_share_deny), "UTF-8", new JsonHttpHandler() {
			
			@Override
			public void onSuccess(JSONObject jsonout) {
				if (context != null) {
					Lib.hideLoading();
				}
			}
			
			@Override
			public void onFailure(String msg) {
				if (context != null) {
					Lib.hideLoading();
				}
			}
			
		});
		
		// The song fields are sent as 0 and empty strings; the parameters with real values are
		// receiver_id, set to the original sender, and room_id.
		http.addParam("id", 0L);
		http.addParam("artist", "");
		http.addParam("title", "");
		http.addParam("receiver_id", sender_id);
		
		if (chatRoom.isGroupChat()) {
			http.addParam("room_id", chatRoom.getRoomId());
		} else {
			http.addParam("room_id", "");
		}
		
		http.get();

	}
	
	public static void listenWith(Context context, long song_id) {
		
	}



	/**
	 * Returns null, after printing the stack trace, when data is not valid JSON.
	 */
	private JSONObject getStreamJSONData(String data) {
		JSONObject json = null;		
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Wraps sender_id in a Bundle under "sender_id" and hands it to Lib.sendBackgroundCommand with
	 * STREAM_CONNECT_TO_RECEIVE; handlePacket and acceptStreamShare reach the receive side through
	 * this.
	 */
	private void connectStreamServerToReceive(Long sender_id) {
		Bundle b = new Bundle();
		b.putLong("sender_id", sender_id);
		Lib.sendBackgroundCommand(context, Const.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, b);		
	}
	
	/**
	 * Sends STREAM_CONNECT_TO_SEND with only song_id, whereas acceptStreamRequest builds its own
	 * bundle that also adds room_id.
	 */
	private void connectStreamServerToSend(Long song_id) { 
		// 스트리밍 서버 연결하기
		Bundle b = new Bundle();
		b.putLong("song_id", song_id);
		Lib.sendBackgroundCommand(context, Const.BackgroundCommand.STREAM_CONNECT_TO_SEND, b);
	}
	
}
