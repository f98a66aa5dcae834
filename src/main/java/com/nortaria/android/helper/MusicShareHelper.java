/*
 * Builds and queues chat messages of type "4" for a music-sharing exchange between two users.
 * share and request open an exchange, accept and deny answer it, and connecting and playing report
 * the stream's progress. Each builder writes an ACTION payload as JSON, opens Database and makes
 * sure the chat room exists. It then passes the fields to saveMessage, which gives the message to
 * ChatMessageSendController in the sending state. The database is closed in a finally block, and
 * after that a SEND_MSG background command is issued. accept also marks the original message's
 * payload and starts a stream command, and connecting adds one to a per-day counter kept in
 * preferences. mContext has to be an activity, because several methods cast it to
 * AppCompatActivity, Activity or HomeActivity.
 */
package com.nortaria.android.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.fragment.FragmentMusicShareOtherApp;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.Music;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicShareHelper {
    /**
     * Used as a prefix: getDailyPrefName appends the local date, so each calendar day gets its own
     * counter key.
     */
    private String PREF_DAILY = "DAILY_SHARE";
    private Context mContext;

    /**
     * Private constructor. newInstance builds a new helper on every call, so no state is shared
     * between callers apart from preferences and the database.
     */
    private MusicShareHelper(Context context) {
        mContext = context;
    }

    public static synchronized MusicShareHelper newInstance(Context context) {
        return new MusicShareHelper(context);
    }

    private String getDailyPrefName() {
        // The yyyyMMdd format gives eight digits in the default time zone, so the counter starts
        // from zero again when the local date changes.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return PREF_DAILY + df.format(new Date());
    }

    public void setDailyUsed() {
        // A missing key reads as 0, so the first use of a day stores 1.
        int cnt = PreferenceUtils.get(mContext, getDailyPrefName(), 0);
        cnt++;
        PreferenceUtils.set(mContext, getDailyPrefName(), cnt);
    }

    public boolean checkUserIsSubscribed() {
        // Returns true on every call, so the subscription checks in share and accept never stop
        // them.
        return true;
    }

    public void request(long friend_id, String friend_name, long song_id, String title, String artist, boolean showChatView) {
        // The cast needs an AppCompatActivity context; when checkLogin returns false, nothing is
        // stored or sent and no chat view opens.
        if (!User.checkLogin((AppCompatActivity) mContext))
            return;

        Database db = Database.getInstance(mContext);
        db.open();
        try {
            // Only ids found in the local friend table can be asked. The early return still runs
            // the finally block, so the database gets closed.
            if (!db.checkFriendExists(friend_id)) {
                Toast.makeText(mContext, R.string.msg_only_friend_can_request, Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject json = new JSONObject();
            // A failed put is only logged, so the payload can be sent missing fields.
            try {
                json.put("ACTION", "REQUEST");
                json.put("SONG_ID", song_id);
                json.put("TITLE", title);
                json.put("ARTIST", artist);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChatRoom chatRoom = getP2PRoom(friend_id);
            // Makes sure the room exists in the chat store under the friend's local name before
            // saveMessage looks it up again with an empty name.
            ChatRoomManager.getInstance().getChatRoomSync(chatRoom.getRoomId(), chatRoom.getName());

            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = chatRoom.getRoomId();
            String msg_type = "4";
            // format_music_request receives the sender's name, the title and the artist as its
            // three arguments.
            String msg_text = getMessageText("REQUEST", User.getUserName(), title, artist);
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);

        // Opens the chat with a room built from the caller's friend_name, not from the name stored
        // in the friend table.
        if (showChatView) {
            NaviUtils.showChat((Activity) mContext, new ChatRoom(friend_id, friend_name));
        }
    }

    public boolean share(ChatRoom chatRoom, long song_id, String title, String artist, boolean showChatView) {
        if (!User.checkLogin((AppCompatActivity) mContext))
            return false;

        if (!checkUserIsSubscribed())
            return false;

        // The duration goes into the payload so that the receiver's accept can read it back later
        // without looking the song up.
        long duration = Music.getDuration(mContext, song_id);

        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", "SHARE");
            json.put("SONG_ID", song_id);
            json.put("TITLE", title);
            json.put("ARTIST", artist);
            json.put("DURATION", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Database db = Database.getInstance(mContext);
        db.open();
        try {
            // The room is created in the chat store if it is not there yet.
            ChatRoomManager.getInstance().getChatRoomSync(chatRoom.getRoomId(), chatRoom.getName());

            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = chatRoom.getRoomId();
            String msg_type = "4";
            String msg_text = getMessageText("SHARE", User.getUserName(), title, artist);
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);

        if (showChatView) {
            NaviUtils.showChat((Activity) mContext, chatRoom);
        }

        // Returns false only when the login check or the subscription check fails; once the
        // message is saved, the result is always true.
        return true;
    }

    /**
     * Resolves the one-to-one room with the friend name from the local table and ignores the
     * boolean result of the main share.
     */
    public void share(long friend_id, long song_id, String title, String artist, boolean showChatView) {
        ChatRoom chatRoom = getP2PRoom(friend_id);
        share(chatRoom, song_id, title, artist, showChatView);
    }

    public void accept(JSONObject org_json, String action, String room_id, long friend_id, long song_id, String title, String artist) {
        // Appends "_ACCEPT" to the action: "REQUEST" becomes "REQUEST_ACCEPT" and "SHARE" becomes
        // "SHARE_ACCEPT"; any other action takes the else branches below.
        String s = action + "_ACCEPT";
        // Each accept creates a new key, for example "42_1000" for user 42 at 1000 ms, and both
        // the reply payload and the stream command carry it.
        String share_key = getShareKey();
        long duration = 0;

        // Accepting a request means this user will be the sender, so the duration is read locally.
        // Any other action reads DURATION from the original payload, and when that fails it is
        // only logged and the duration stays 0.
        if(s.equals("REQUEST_ACCEPT")){
            if (!checkUserIsSubscribed())
                return;
            duration = Music.getDuration(mContext, song_id);
        }else{
            try {
                String msg_data = org_json.getString("msg_data");
                JSONObject j = new JSONObject(msg_data);
                duration = j.getLong("DURATION");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", s);
            json.put("SHARE_KEY", share_key);
            json.put("SONG_ID", song_id);
            json.put("TITLE", title);
            json.put("ARTIST", artist);
            json.put("DURATION", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatMessage reply = null;
        Database db = Database.getInstance(mContext);
        db.open();
        try {
            //기존 메시지 업데이트 해줌
            try {
                // org_json must hold msg_idx and msg_data. The stored payload gets RESULT
                // ACCEPTED; if parsing fails this is only logged, and the reply is still sent.
                long msg_idx = org_json.getLong("msg_idx");
                String msg_data = org_json.getString("msg_data");
                JSONObject j = new JSONObject(msg_data);
                j.put("RESULT", "ACCEPTED");
                db.updateMessageData(msg_idx, j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChatRoom chatRoom = getP2PRoom(friend_id);
            ChatRoomManager.getInstance().getChatRoomSync(chatRoom.getRoomId(), chatRoom.getName());

            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = chatRoom.getRoomId();
            String msg_type = "4";
            // Title and artist are empty because format_music_accept takes only the sender's name.
            String msg_text = getMessageText(s, User.getUserName(), "", "");
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            // The reply is kept because both stream commands below need its room and the message
            // itself.
            reply = saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);

        // SHARE_ACCEPT connects to receive the stream; every other value of s connects to send it.
        // Both bundles use the same keys, with room_id from the parameter and CHATROOM from the
        // reply's room.
        if(s.equals("SHARE_ACCEPT")){
            Bundle bundle = new Bundle();
            bundle.putLong("song_id", song_id);
            bundle.putString("share_key", share_key);
            bundle.putString("room_id", room_id);
            bundle.putLong("duration", duration);
            // The background service starts the stream from the room and the accept message.
            bundle.putParcelable("CHATROOM", ChatRoomManager.getInstance().getChatRoomSync(reply.getRoomId(), ""));
            bundle.putParcelable("data", reply);
            CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, bundle);
        }else{
            //Accept
            Bundle bundle = new Bundle();
            bundle.putLong("song_id", song_id);
            bundle.putString("share_key", share_key);
            bundle.putString("room_id", room_id);
            bundle.putLong("duration", duration);
            // The background service starts the stream from the room and the accept message.
            bundle.putParcelable("CHATROOM", ChatRoomManager.getInstance().getChatRoomSync(reply.getRoomId(), ""));
            bundle.putParcelable("data", reply);
            CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND, bundle);
        }
    }

    /**
     * Marks the original message's payload RESULT as DENIED and sends a DENY reply that has no
     * song, key or duration fields; there is no stream command afterwards.
     */
    public void deny(JSONObject org_json, long friend_id) {
        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", "DENY");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Database db = Database.getInstance(mContext);
        db.open();
        try {
            //기존 메시지 업데이트 해줌
            try {
                long msg_idx = org_json.getLong("msg_idx");
                String msg_data = org_json.getString("msg_data");
                JSONObject j = new JSONObject(msg_data);
                j.put("RESULT", "DENIED");
                db.updateMessageData(msg_idx, j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChatRoom chatRoom = getP2PRoom(friend_id);
            ChatRoomManager.getInstance().getChatRoomSync(chatRoom.getRoomId(), chatRoom.getName());

            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = chatRoom.getRoomId();
            String msg_type = "4";
            String msg_text = getMessageText("DENY", User.getUserName(), "", "");
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);
    }

    /**
     * Uses room_id as given and does not look up a friend or create the room first. The share key
     * ties this status message to the exchange begun by accept.
     */
    public void connecting(String share_key, String room_id) {
        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", "CONNECTING");
            json.put("SHARE_KEY", share_key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Database db = Database.getInstance(mContext);
        db.open();
        try {
            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = room_id;
            String msg_type = "4";
            String msg_text = getMessageText("CONNECTING", "", "", "");
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);

        // Runs after the SEND_MSG command, so each call to connecting adds exactly one to today's
        // counter.
        setDailyUsed();
    }

    /**
     * Works like connecting, sending a PLAYING status with the share key, but it does not touch
     * the daily counter.
     */
    public void playing(String share_key, String room_id) {
        JSONObject json = new JSONObject();
        try {
            json.put("ACTION", "PLAYING");
            json.put("SHARE_KEY", share_key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Database db = Database.getInstance(mContext);
        db.open();
        try {
            String msg_local_id = getMessageLocalId();
            String msg_date = DateUtils.getUTCTimeServerFormat(new Date());
            String msg_file = "";
            long msg_sender_id = User.getUserIDX();
            String msg_sender_name = User.getUserName();
            String msg_room_id = room_id;
            String msg_type = "4";
            String msg_text = getMessageText("PLAYING", "", "", "");
            String msg_sent = "N"; // 전송확인 여부 : N
            String msg_data = json.toString();

            saveMessage(msg_local_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
                    msg_room_id, msg_type, msg_text, msg_sent, msg_data);
        } finally {
            db.close();
        }

        //전송 요청
        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);
    }

    /**
     * The cast needs the context to be HomeActivity, which both opens the friend selector and
     * hosts the fallback fragment.
     */
    public void shareWith(long songId, final String title, final String artist) {
        final HomeActivity homeActivity = (HomeActivity) mContext;
        NaviUtils.showFriendSelector(homeActivity, FragmentFriendSelector.FriendSelectMode.SHARE, songId,
                new FragmentFriendSelector.OnFriendSelectListener() {
                    @Override
                    public void onFriendSelected(@Nullable Friend friend, long songId) {
                        // A null friend means sharing with another app was picked.
                        if (friend != null) {
                            // A picked friend gets a share that opens the chat afterwards; null
                            // opens FragmentMusicShareOtherApp for the same song.
                            share(friend.getId(), songId, title, artist, true);
                        } else {
                            homeActivity.addContentFragment(FragmentMusicShareOtherApp.newInstance(songId), "share_link");
                        }
                    }
                });
    }

    /**
     * The one-to-one chat room with a friend, named as the local friend list has it.
     */
    private ChatRoom getP2PRoom(long friend_id) {
        Database db = Database.getInstance(mContext);
        db.open();
        try {
            // The name comes from the local friend table, and the database is closed in the
            // finally block after the room has been built.
            return new ChatRoom(friend_id, db.getFriendName(friend_id));
        } finally {
            db.close();
        }
    }

    /**
     * A local message id: UTC millis, user index and 1, e.g. "1000_42_1".
     */
    private static String getMessageLocalId() {
        return DateUtils.getUTCTime() + "_" + User.getUserIDX() + "_1";
    }

    /**
     * Hands a message to the chat: ChatMessageSendController saves it to the chat store and sends
     * it in order. msg_sent "N" (not sent yet) is its sending state there. Returns the message.
     */
    private ChatMessage saveMessage(String msg_id, String msg_date, String msg_file, long msg_sender_id,
            String msg_sender_name, String msg_room_id, String msg_type, String msg_text, String msg_sent,
            String msg_data) {
        // The empty name relies on the room having been created first. The builders that do this
        // call getChatRoomSync with the real name beforehand; connecting and playing do not.
        ChatRoom room = ChatRoomManager.getInstance().getChatRoomSync(msg_room_id, "");
        // Gson turns the JSON payload into ChatMessageShareData, so the message carries typed
        // share fields and not a raw string.
        ChatMessageShareData shareData = GsonParser.getInstance().fromJson(msg_data, ChatMessageShareData.class);
        ChatMessage message = new ChatMessage(msg_id, DateUtils.parseUTCDate(msg_date), msg_text, msg_file,
                msg_type, msg_sender_id, msg_sender_name, msg_room_id, shareData, null,
                msg_sent.equals("N") ? ChatMessage.SENDING : msg_sent);
        ChatMessageSendController.getInstance().send(room, message);
        return message;
    }

    private String getShareKey() {
        // Joins the user index and the current millis, for example user 42 at 1000 ms gives
        // "42_1000".
        return User.getUserIDX() + "_" + (new Date()).getTime();
    }

    public static boolean isActionExpired(String msg_date) {
        // An action expires once more than 300000 ms (5 minutes) have passed since msg_date;
        // exactly 5 minutes still counts as not expired.
        Date d = DateUtils.parseUTCDate(msg_date);
        // expires after 5 minutes
        return (System.currentTimeMillis() - d.getTime()) > (1000 * 60 * 5);
    }

    private String getMessageText(String action, String arg0, String arg1, String arg2 ) {

        // An action not listed below leaves the text empty.
        String ret_txt = "";


        //ACTION(SHARE, REQUEST, DENY, SHARE_ACCEPT, REQUEST_ACCEPT, CONNECTING, PLAYING)
        if(action.equals("SHARE")) {
            ret_txt = mContext.getString(R.string.format_music_share,arg0,arg1,arg2);
        }else if(action.equals("REQUEST")) {
            ret_txt = mContext.getString(R.string.format_music_request,arg0,arg1,arg2);
        }else if(action.equals("DENY")) {
            // DENY and both accept variants fill in only arg0, the sender's name, so arg1 and arg2
            // are ignored.
            ret_txt = mContext.getString(R.string.format_music_deny,arg0);
        }else if(action.equals("SHARE_ACCEPT")||action.equals("REQUEST_ACCEPT")) {
            ret_txt = mContext.getString(R.string.format_music_accept,arg0);
        }else if(action.equals("CONNECTING")) {
            // CONNECTING and PLAYING use fixed strings with no arguments.
            ret_txt = mContext.getString(R.string.format_music_sending);
        }else if(action.equals("PLAYING")) {
            ret_txt = mContext.getString(R.string.format_music_playing);
        }

        return ret_txt;
    }
}
