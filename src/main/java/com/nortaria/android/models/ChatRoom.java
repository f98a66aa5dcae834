/*
 * Models one chat conversation, either one-to-one or group, with a prefixed room id, a display
 * name, member ids, a group flag and an unread count. Constructors either take these values as
 * given or read them from the local database, opening and closing it around each query. The object
 * can pass between Android components as a Parcelable. It can also turn a friend's current-song
 * update into a stored notice message for the room. A static helper broadcasts that a room has a
 * new message.
 */
package com.nortaria.android.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BadgeController;
import com.nortaria.android.controller.FriendCurrentSongController;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements Parcelable {
	public static final String ROOM_P2P_PREFIX = "friend:";
	public static final String ROOM_GROUP_PREFIX = "group:";
	/**
	 * Global switch read by saveCurrentSongNotice; song notices are stored only while it is true.
	 */
	public static boolean roomIsOpen = false;
	public static final Parcelable.Creator<ChatRoom> CREATOR
	        = new Parcelable.Creator<ChatRoom>() {
	    public ChatRoom createFromParcel(Parcel in) {
	        return new ChatRoom(in);
	    }
	
	    public ChatRoom[] newArray(int size) {
	        return new ChatRoom[size];
	    }
	};
	private String roomId;
	/**
	 * Ids of the other members, filled by the constructors, by loadRoomUser or from a parcel.
	 */
	private ArrayList<Long> receiverIds = new ArrayList<Long>();
	private String roomName;
	private boolean isGroup = false;
	/**
	 * Unread count, set only by loadInfo; it is not written to the parcel, so a parcelled copy
	 * comes back with 0.
	 */
	private int badge = 0;

	/**
	 * Builds a one-to-one room, e.g. friend 42 gives id "friend:42", then reads the friend's name
	 * and appends any member rows stored under that room id.
	 */
	public ChatRoom(Context context, Long friend_id) {
		this.receiverIds.add(friend_id);
		this.roomId = ROOM_P2P_PREFIX + friend_id;
		this.isGroup = false;
		loadFriendName(context, friend_id);
		loadRoomUser(context);
	}

	/**
	 * Builds a one-to-one room without touching the database, using the name as given.
	 */
	public ChatRoom(Context context, Long friend_id, String name) {
		this.receiverIds.add(friend_id);
		this.roomId = ROOM_P2P_PREFIX + friend_id;
		this.roomName = name;
		this.isGroup = false;
	}

	/**
	 * Reopens a stored room: name, group flag and unread count come from the chatroom table, and
	 * members come from chatroom_user.
	 */
	public ChatRoom(Context context, String roomId) {
		this.roomId = roomId;
		loadInfo(context);
		loadRoomUser(context);
	}

	public ChatRoom(Context context, String room_id, String room_name,
			boolean is_group) {
		this.roomId = room_id;
		this.roomName = room_name;
		this.isGroup = is_group;
		loadRoomUser(context);
	}

	/**
	 * Starts a new group room whose id joins the current time in milliseconds and the user's
	 * index, e.g. 5000 ms and user 42 give "group:5000:42"; members are not read from the
	 * database.
	 */
	public ChatRoom(Context context, Long[] friend_ids, String[] friend_names) {
		receiverIds.addAll(Arrays.asList(friend_ids));

		isGroup = true;
		roomId = ROOM_GROUP_PREFIX + (new java.util.Date()).getTime() + ":"
				+ User.getUserIDX();
		String temp = "";
		// Joins names with commas, e.g. {"Ann", "Bo"} gives "Ann,Bo"; while the result is still
		// empty, a name replaces it instead of adding a comma.
		for (int i = 0; i < friend_names.length; i++) {
			if (temp.equals("")) {
				temp = friend_names[i];
			} else {
				temp += "," + friend_names[i];
			}
		}
		roomName = temp;
	}

	/**
	 * Reads fields in the same order that writeToParcel writes them, so both must change together.
	 */
	private ChatRoom(Parcel in) {
		roomId = in.readString();
		roomName = in.readString();
		isGroup = in.readByte() != 0;
		in.readList(receiverIds, getClass().getClassLoader());
	}

	public Long[] getReceiverIds() {
		// Returns a new array, so changing it does not alter the room's members.
		return receiverIds.toArray(new Long[receiverIds.size()]);
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getReceiverName() {
		return roomName;
	}

	public void setReceiverName(String receiverName) {
		this.roomName = receiverName;
	}

	public boolean isGroupChat() {
		return isGroup;
	}

	public int getBadge() {
		return badge;
	}

	/**
	 * When no row matches, the name, group flag and badge keep their current values.
	 */
	private void loadInfo(Context context) {
		Database db = Database.getInstance(context);
		db.open();
		Cursor c = null;
		try {
			c = db.getList(
					"SELECT room_name, room_isgroup, room_unreadcnt FROM chatroom WHERE usr_id=? and room_id=?",
					new String[] { "" + User.getUserIDX(), getRoomId() });
			if (c.moveToFirst()) {
				// Column 1 counts as a group for any positive value.
				isGroup = c.getInt(1) > 0;
				roomName = c.getString(0);
				badge = c.getInt(2);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * Sets the room name from the friend table and leaves it unchanged if the friend is not
	 * stored.
	 */
	private void loadFriendName(Context context, Long fri_id) {
		Database db = Database.getInstance(context);
		db.open();
		Cursor c = null;
		try {
			c = db.getList(
					"SELECT fri_name FROM friend WHERE usr_id=? and fri_id=?",
					new String[] { "" + User.getUserIDX(), "" + fri_id });
			if (c.moveToFirst()) {
				roomName = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}

	}

	/**
	 * Appends, without clearing first, every member id stored for this room and the current user.
	 */
	private void loadRoomUser(Context context) {
		Database db = Database.getInstance(context);
		db.open();
		Cursor c = null;
		try {
			c = db.getList(
					"SELECT fri_id FROM chatroom_user WHERE usr_id=? and room_id=?",
					new String[] { "" + User.getUserIDX(), getRoomId() });
			if (c.moveToFirst()) {
				do {
					receiverIds.add(c.getLong(0));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * Uses equals so Long values match by number and not by object identity; a null argument gives
	 * false.
	 */
	public boolean isRoomMember(Long mem_idx) {
		for (int i = 0; i < receiverIds.size(); i++) {
			if (receiverIds.get(i).equals(mem_idx)) {
				return true;
			}
		}
		return false;
	}

	public void createNoticeOfRoomUserCurrentSong() {
	}

	/**
	 * Packs the notice type and four data strings into a JSON object string, and returns an empty
	 * string if building the JSON throws.
	 */
	public String createNoticeDataField(Constants.ChatNoticeType type,
			String data1, String data2, String data3, String data4) {
		String s;
		try {
			JSONObject j = new JSONObject();
			j.put("type", type);
			j.put("data1", data1);
			j.put("data2", data2);
			j.put("data3", data3);
			j.put("data4", data4);
			s = j.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	public void displayCurrentSong(ListAdapter adapter) {
	}

	/**
	 * Stores a song notice as a message in this room only when roomIsOpen is set, the parsed song
	 * is playing and its sender is a room member.
	 */
	public void saveCurrentSongNotice(Context context, Bundle bundle) {
		if (roomIsOpen) {
			CurrentSong currentSong = new FriendCurrentSongController(context).parse(bundle);
			if (currentSong != null && currentSong.isPlaying
					&& isRoomMember(currentSong.getMemIdx())) {
				Database db = Database.getInstance(context);
				db.open();
				try {
					// The id joins the value of DateUtils.getUTCTime(), the sender's index and
					// "_1", the same shape getMessageLocalId builds for the current user.
					String msg_id = DateUtils.getUTCTime() + "_" + currentSong.getMemIdx() + "_1";
					String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
					String msg_data = createNoticeDataField(Constants.ChatNoticeType.SONG_OTHER,
							"" + currentSong.getSongId(), currentSong.getArtist(),
							currentSong.getTitle(), "");
					String msg_text = currentSong.getNotificaionMessage(context, true);
					db.saveMessage(msg_id, msg_date, "", currentSong.getMemIdx(),
							currentSong.getMemName(), getRoomId(), "0", msg_text, "Y", msg_data);
				} finally {
					db.close();
				}
			}
		}
	}

	/**
	 * Broadcasts the room id under the new-message action and, when badge is true, recalculates
	 * the message badge count.
	 */
	public static void notifyNewMessageArrived(Context context, String room_id, boolean badge) {
		Intent lc = new Intent();
		lc.putExtra("room_id", room_id);
		lc.setAction("com.nortaria.android.message.new");
		context.sendBroadcast(lc);
		if (badge) {
			BadgeController.calcMessageBadgeCount(context);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here sets the parcel layout, which the Parcel constructor reads back field
	 * by field.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(roomId);
		out.writeString(roomName);
		out.writeByte((byte) (isGroup ? 1 : 0));
		out.writeList(receiverIds);
	}

	/**
	 * Builds a local message id from the UTC time and the current user's index, e.g. user 42 gives
	 * a value ending in "_42_1".
	 */
	public static String getMessageLocalId(Context context) {
		return DateUtils.getUTCTime() + "_" + User.getUserIDX() + "_1";
	}
}
