package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import java.util.Date;

/**
 * Stores an outgoing message locally as unread N. Delivery is left to the background SEND_MSG
 * command started afterwards.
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
               local_msg_id = ChatRoom.getMessageLocalId(mContext);

        String msg_date = DateUtils.getUTCTimeServerFormat(new Date());

        Database db = Database.getInstance(mContext);
        db.open();

        try {
            // 채팅방이 없으면 생성함
            if ( mChatRoom.isGroupChat() ) {
                db.createGroupRoomIfNotExist(mChatRoom.getRoomId());
            } else {
                // A one-to-one room is keyed by the first receiver id, so the array needs at least
                // one element.
                db.createP2PRoomIfNotExist(mChatRoom.getReceiverIds()[0]);
            }

            // The row is saved before onPostExecute starts SEND_MSG, so the background sender can
            // find it.
            db.saveMessage(local_msg_id, // 채팅메시지아이디
                    msg_date, // 채팅날짜(UTC)
                    mMsgFile, // 파일주소
                    User.getUserIDX(), // 보낸이 아이디
                    User.getUserName(), // 보낸이 이름
                    mChatRoom.getRoomId(), // 채팅방아이디
                    mMsgType, // 채팅타입
                    mMsgText, // 채팅 내용
                    "N", // 읽음 여부
                    mMsgData // 데이터 json string
            );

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
