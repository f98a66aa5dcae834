/*
 * Saves a batch of synced chat messages to the local database and turns system messages of type
 * "4" into background stream commands. doInBackground walks the JSON array in order and saves each
 * row. It publishes each row so onProgressUpdate can flag its room as having new data on the UI
 * thread. It also tracks the greatest message id seen and recounts the badge total. onPostExecute
 * then takes the last array item and the recounted badge to show a notification and a custom
 * toast, but only while the chat room screen is not showing.
 */
package com.nortaria.android.controller.task;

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
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.sync.SyncMessage;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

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
        // Starting value for the comparison below; it is replaced only by a greater id from this
        // batch.
        String last_msg_id = SyncMessage.getLastMessageID(mContext); // 마지막 채팅메시지의 아이디, 채팅 동기화시 사용함
        Database db = Database.getInstance(mContext);
        db.open();

        try {
            for (int i = 0; i < items.length(); i++) {
                // 메시지 정보 로컬 디비에 저장
                JSONObject json = items.getJSONObject(i);
                // The inner try starts after getJSONObject, so an item that is not a JSON object
                // throws to the outer catch; that ends the loop and skips saving the last id and
                // the badge recount.
                try {

                // These keys are required; a missing one throws JSONException, and the item is
                // skipped without being saved or published.
                String msg_id = json.getString("msg_id");
                String msg_type = json.getString("msg_type");
                String msg_text = json.getString("msg_text");

                // 시스템 메시지인 경우 액션 처리
                if ( msg_type.equals("4") ) {
                    // msg_data holds a nested JSON object as a string; its ACTION field picks the
                    // stream command.
                    JSONObject d = new JSONObject(json.getString("msg_data"));

                    String action = d.getString("ACTION");
                    String room_id = json.getString("msg_room_id");
                    Bundle bundle;

                    // An empty room id means a one-to-one chat, keyed by the sender id for the
                    // commands. The message row itself still uses the raw msg_room_id.
                    if (room_id.equals("")) {
                        room_id = String.valueOf(json.getLong("msg_sender_id"));
                    }
                    // The background service starts a stream from the room and the share message.
                    ChatRoom shareRoom = ChatRoomManager.getInstance().getChatRoomSync(room_id, json.getString("msg_sender_name"));
                    // Built with the resolved room id, so for a one-to-one chat the command's
                    // message carries the sender id as its room.
                    ChatMessage shareMessage = Database.toChatMessage(msg_id, json.getString("msg_date"), json.getString("msg_file"), json.getLong("msg_sender_id"), json.getString("msg_sender_name"), room_id, msg_type, msg_text, "Y", json.getString("msg_data"));

                    // SHARE_ACCEPT leads to the send command and REQUEST_ACCEPT to the receive
                    // command; both pass song id and share key, and only REQUEST_ACCEPT adds
                    // DURATION. Any other ACTION sends no command, but the message is still saved.
                    if (action.equals("SHARE_ACCEPT")) {
                        // 전송 모드 재생 요청 수락됨
                        bundle = new Bundle();
                        bundle.putLong("song_id", d.getLong("SONG_ID"));
                        bundle.putString("share_key", d.getString("SHARE_KEY"));
                        bundle.putString("room_id", room_id);

                        bundle.putParcelable("CHATROOM", shareRoom);
                        bundle.putParcelable("data", shareMessage);
                        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND, bundle);

                    } else if (action.equals("REQUEST_ACCEPT")) {
                        // 수신 모드 재생 요청 수락됨
                        bundle = new Bundle();
                        bundle.putLong("song_id", d.getLong("SONG_ID"));
                        bundle.putString("share_key", d.getString("SHARE_KEY"));
                        bundle.putString("room_id", room_id);
                        bundle.putLong("duration", d.getLong("DURATION"));

                        bundle.putParcelable("CHATROOM", shareRoom);
                        bundle.putParcelable("data", shareMessage);
                        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE, bundle);

                    } else if (action.equals("PLAYING")) {
                        // For PLAYING, the saved text becomes the localized playing string;
                        // shareMessage was built before this, so it keeps the server text.
                        msg_text = mContext.getString(R.string.format_music_playing);
                        bundle = new Bundle();
                        bundle.putString("share_key", d.getString("SHARE_KEY"));
                        bundle.putString("room_id", room_id);

                        bundle.putParcelable("CHATROOM", shareRoom);
                        bundle.putParcelable("data", shareMessage);
                        CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.STREAM_PLAY, bundle);
                    }
                }

                // Saved with the raw msg_room_id and the possibly replaced msg_text; the other
                // fields are read again from the JSON.
                db.saveMessage(json.getString("msg_id"), json.getString("msg_date"), json.getString("msg_file"), json.getLong("msg_sender_id"), json.getString("msg_sender_name"), json.getString("msg_room_id"), json.getString("msg_type"), msg_text, "Y", json.getString("msg_data") );

                // Delivered to onProgressUpdate on the UI thread, one call per saved item.
                publishProgress(json);

                // 마지막 채팅메시지 아이디만 저장함
                if (msg_id.compareToIgnoreCase(last_msg_id) > 0) {
                    last_msg_id = msg_id;
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saved only after the whole batch. An item that fails to parse is skipped and the
            // rest of the batch is still saved.
            SyncMessage.saveLastMessageID(mContext, last_msg_id);

            // 카운터 계산
            if ( items.length() > 0 )
                BadgeController.getInstance().calcMessageBadgeCount(null);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(JSONObject... values) {

        // Only the first value is read; doInBackground publishes one object per call.
        JSONObject json = values[0];

        try {
            // 채팅방 및 화면 채팅방 목록 새 메시지 알림 애니메이션 표시
            String room_id = json.getString("msg_room_id");
            // Always true here, so every synced message flags its room as having new data.
            boolean newData = true;

            // 친구 채팅방 수신인 경우
            if (room_id.equals(""))
                room_id = String.valueOf(json.getLong("msg_sender_id"));

            ChatRoom.notifyNewMessageArrived(mContext, room_id, newData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onProgressUpdate(values);
    }

    /**
     * Runs on the UI thread after the loop; only the array's last item is used for the alert,
     * together with the badge total recounted in doInBackground.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void onPostExecute(Void result) {
        // 알림 표시
        super.onPostExecute(result);

        int length = items.length();

        try {
            if (length > 0) {
                JSONObject json = items.getJSONObject(items.length() - 1);

                long msg_sender_id = json.getLong("msg_sender_id");
                String msg_sender_name = json.getString("msg_sender_name");

                String msg_text = json.getString("msg_text");
                String msg_type = json.getString("msg_type");


                // No notification or toast is shown while the chat room screen flag is set.
                if (!ChatRoomContainerFragment.isShow) {

                    String noti_message = msg_text;
                    String preview_message = msg_text;
                    int badge = BadgeController.getInstance().getMessageBadgeCount();

                    // With exactly one unread message, the text is shown as is, or the photo
                    // string for type "3". Otherwise the notification shows a count, e.g. badge 5
                    // formats the messages string with 5, while the toast still previews the last
                    // message text.
                    if (badge == 1) {

                        // 사진 보냈음
                        if (msg_type.equals("3")) {
                            noti_message = mContext.getString(R.string.notification_message_photo);
                            preview_message = mContext.getString(R.string.notification_message_photo);
                        }

                    } else {
                        // 새로운 메시지가 nn 개 도착하였습니다
                        noti_message = mContext.getString(R.string.notification_messages, badge);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("kind", "msg");
                    bundle.putString("data", json.toString());

                    // CLEAR_TOP with SINGLE_TOP lets an existing HomeActivity receive the intent
                    // instead of a new one, carrying the message JSON and the chat mode.
                    Intent targetIntent = new Intent(mContext, HomeActivity.class);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    targetIntent.putExtras(bundle);
                    targetIntent.putExtra("MODE", NaviUtils.HomeInitMode.CHAT.ordinal());

                    NotificationUtil.show(mContext, targetIntent, msg_sender_name, noti_message);

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null parent because a toast view has none; the SuppressLint
                    // on the method covers this.
                    View view = inflater.inflate(R.layout.chat_toast_view, null);

                    ImageView picView = (ImageView) view.findViewById(R.id.picView);
                    TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
                    TextView txtName = (TextView) view.findViewById(R.id.txtName);

                    // The sender's photo is loaded into a rounded view, with the default profile
                    // image as fallback.
                    ImageLoadController.loadRounded(mContext, CommonUtils.getUserPhotoUrl(mContext, msg_sender_id), CommonUtils.getUserDefaultProfilePhoto(mContext, true), picView);

                    txtName.setText(msg_sender_name);
                    txtMessage.setText(preview_message);

                    // A custom toast at top center, pushed down by a vertical margin of 0.1 of the
                    // screen height.
                    Toast toast = new Toast(mContext);
                    toast.setMargin(0, 0.1f);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.show();
                }
            }
        } catch (JSONException e) {
            // A JSON error at any step means neither the notification nor the toast is shown.
            e.printStackTrace();
        }
    }
}
