/*
 * Saves a batch of incoming chat messages in the background and then acts on them on the main
 * thread. Each message is marked "N", given a room id if it has none, has its msgData parsed into
 * a typed object by message type, and is stored along with its room's last message in ChatStore.
 * Rooms are looked up once per batch and cached in mRooms, where their badges accumulate.
 * onPostExecute hands the touched rooms to the listener and then passes the collected music-share
 * actions to MusicShareController.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.android.models.chat.ChatRoom;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskChatMessageArrived extends AsyncTask<Void, ChatMessage, Void>
{

    public interface OnSaveListener
    {
        void onMessageSaved(ArrayList<ChatRoom> updatedRooms);
    }

    /**
     * Rooms touched by this batch, keyed by room id; three messages for one room mean a single
     * lookup and three badge increments on the same object.
     */
    private HashMap<String, ChatRoom> mRooms = new HashMap<>();

    private ArrayList<ChatMessage> mList;
    /**
     * Share messages whose action code needs a follow-up, kept in arrival order until
     * onPostExecute.
     */
    private ArrayList<ShareDataItem> mShareActionItems = new ArrayList<>();
    private OnSaveListener mListener;


    public TaskChatMessageArrived(ArrayList<ChatMessage> chatMessageList, OnSaveListener listener)
    {
        mList = chatMessageList;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params)
    {

        // With an empty batch mRooms stays empty, so onPostExecute neither calls the listener nor
        // dispatches anything.
        if (mList.size() == 0) {
            // 메시지가 없는 경우 실행하지 않음
            return null;
        }


        for (ChatMessage chatMessage : mList) {
            chatMessage.setStatus("N");
            if (TextUtils.isEmpty(chatMessage.getRoomId())) {
                // A message without a room id is filed under its sender, for example sender 42
                // goes to room "42".
                chatMessage.setRoomId(String.valueOf(chatMessage.getSenderId()));
            }

            // Data Class 생성
            if (chatMessage.getType().equals("2")) {
                // Type "2" msgData becomes ChatMessageYoutubeData and type "4" becomes
                // ChatMessageShareData; other types keep no parsed object.
                chatMessage.setYoutubeData(
                        GsonParser.getInstance().fromJson(chatMessage.getMsgData(), ChatMessageYoutubeData.class));
            }
            else if (chatMessage.getType().equals("4")) {
                chatMessage.setMusicShareData(
                        GsonParser.getInstance().fromJson(chatMessage.getMsgData(), ChatMessageShareData.class));

            }


            ChatRoom chatRoom = mRooms.get(chatMessage.getRoomId());
            if (chatRoom == null) {
                // On a cache miss the room is fetched synchronously through ChatRoomManager, with
                // the sender name supplied alongside the room id.
                chatRoom = ChatRoomManager.getInstance().getChatRoomSync(chatMessage.getRoomId(), chatMessage.getSenderName());
                mRooms.put(chatRoom.getRoomId(), chatRoom);
            }
            // These calls change the in-memory room that the listener receives; the database is
            // updated by the two ChatStore calls that follow.
            chatRoom.increaseBadge();
            chatRoom.setLastMessage(chatMessage);

            ChatStore.getInstance().saveMessage(chatMessage.getRoomId(), chatMessage);
            ChatStore.getInstance().updateChatRoomLastMessage(chatMessage);

            // Only REQUEST_ACCEPT, SHARE_ACCEPT and PLAYING are queued, and they are acted on only
            // after the whole batch has been saved.
            if (chatMessage.getType().equals("4")) {
                String actionCode = chatMessage.getMusicShareData().getActionCode();
                if (actionCode.equals("REQUEST_ACCEPT") ||
                        actionCode.equals("SHARE_ACCEPT") ||
                        actionCode.equals("PLAYING")) {
                    mShareActionItems.add(new ShareDataItem(chatRoom, chatMessage));
                }

            }

        }

        return null;
    }




    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        // The listener gets a new list of the cached rooms, in HashMap order rather than arrival
        // order.
        if (mListener != null && mRooms.size() > 0) {
            mListener.onMessageSaved(new ArrayList<>(mRooms.values()));
        }

        for (int i=0; i<mShareActionItems.size(); i++) {
            processMusicShare(mShareActionItems.get(i));
        }

    }


    private void processMusicShare(final ShareDataItem actionItem) {
        // onPostExecute already runs on the main thread, so posting to the main Looper delays each
        // action until after onPostExecute returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run(){
                ChatRoom chatRoomForShare = actionItem.chatRoom;
                ChatMessage chatMessage = actionItem.chatMessage;
                // The cases cover exactly the three action codes queued in doInBackground, each
                // routed to its MusicShareController call.
                switch (chatMessage.getMusicShareData().getActionCode()) {
                    case "SHARE_ACCEPT":
                        MusicShareController.getInstance().startSending(chatRoomForShare, chatMessage);
                        break;
                    case "REQUEST_ACCEPT":
                        MusicShareController.getInstance().startReceiver(SharyApplication.getContext(), chatRoomForShare, chatMessage);
                        break;
                    case "PLAYING":
                        MusicShareController.getInstance().onReceiverIsPlaying(chatRoomForShare, chatMessage);
                        break;
                }
            }
        });

    }

    /**
     * Pairs a share message with the room it was filed under so the posted runnable has both.
     */
    private class ShareDataItem {
        ChatMessage chatMessage;
        ChatRoom chatRoom;

        public ShareDataItem(ChatRoom chatRoom, ChatMessage chatMessage) {
            this.chatMessage = chatMessage;
            this.chatRoom = chatRoom;
        }

    }



}
