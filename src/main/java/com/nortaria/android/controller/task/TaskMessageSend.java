package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import java.util.Date;

/**
 * Hands an outgoing message to the chat (ChatMessageSendController), which stores it locally and
 * sends it. The background SEND_MSG command started afterwards resumes any queued send.
 */
public class TaskMessageSend extends AsyncTask<String, Integer, Void> {
    Context mContext;

    String mMsgId;
    String mMsgType;
    String mMsgText;
    String mMsgFile;
    String mMsgData;

    ChatRoom mChatRoom;

    TaskMessageSend.OnMessageSendListener mOnMessageSendListener;

    public TaskMessageSend(Context context, ChatRoom chatRoom, String msg_id, String msg_type, String msg_text, String msg_file, String msg_data, TaskMessageSend.OnMessageSendListener listener)
    {
        mContext = context;
        mChatRoom = chatRoom;

        mMsgId = msg_id;
        mMsgType = msg_type;
        mMsgText = msg_text;
        mMsgFile = msg_file;
        mMsgData = msg_data;
        mOnMessageSendListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // 채팅메시지 아이디가 없으면 로컬 아이디 생성함
        String local_msg_id = mMsgId;

        // A null or empty id gets a newly generated local id.
        if (local_msg_id == null || local_msg_id.equals(""))
               local_msg_id = DateUtils.getUTCTime() + "_" + User.getUserIDX() + "_1";

        String msg_date = DateUtils.getUTCTimeServerFormat(new Date());

        Database db = Database.getInstance(mContext);
        db.open();

        try {
            // 채팅방이 없으면 생성함
            ChatRoom chatRoom = ChatRoomManager.getInstance().getChatRoomSync(mChatRoom.getRoomId(), mChatRoom.getName());

            // The message is queued before onPostExecute starts SEND_MSG.
            // ChatMessageSendController saves the message to the chat store, then sends it.
            ChatMessage chatMessage = new ChatMessage(local_msg_id, // 채팅메시지아이디
                    DateUtils.parseUTCDate(msg_date), // 채팅날짜(UTC)
                    mMsgText, // 채팅 내용
                    mMsgFile, // 파일주소
                    mMsgType, // 채팅타입
                    User.getUserIDX(), // 보낸이 아이디
                    User.getUserName(), // 보낸이 이름
                    mChatRoom.getRoomId(), // 채팅방아이디
                    mMsgType.equals("4") ? GsonParser.getInstance().fromJson(mMsgData, ChatMessageShareData.class) : null,
                    mMsgType.equals("2") ? GsonParser.getInstance().fromJson(mMsgData, ChatMessageYoutubeData.class) : null,
                    ChatMessage.SENDING // 전송 중
            );
            ChatMessageSendController.getInstance().send(chatRoom, chatMessage);

        } finally {
            db.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!isCancelled()) {

            if (mOnMessageSendListener != null) {
                // Runs on the UI thread after the save finished.
                mOnMessageSendListener.onMessageSent();
            }

            // 채팅 전송시 대화내용 업데이트(대화목록)
            BroadcastController.sendMessageSent();

            // 보낸 메시지 전송
            CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);
        }
    }

    public interface OnMessageSendListener {
        void onMessageSent();
    }
}
