/*
 * Stores an outgoing chat message in the local database on a background thread. It creates the
 * room first if needed and saves the message with flag "N" (the sync task saves incoming messages
 * with "Y"). On the UI thread it then notifies the listener, broadcasts that a message was sent
 * and issues the SEND_MSG background command, so that command follows the completed save.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import java.util.Date;

public class TaskMessageSend extends AsyncTask<String, Integer, Void> {

	Context mContext;
	String mMsgId;
	String mMsgText;
	String mMsgData;
	String mMsgFile;
	String mMsgType;
	ChatRoom mChatRoom;
	OnMessageSendListener mOnMessageSendListener;
	
	public interface OnMessageSendListener {
		void onMessageSent();
	}
	
	public TaskMessageSend(
			Context context,
			ChatRoom chatRoom,
			String msg_id,
			String msg_type,
			String msg_text,
			String msg_file,
			String msg_data,
			OnMessageSendListener listener) {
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
		String msg_id, msg_date;
		
		// A null or empty id gets a fresh local id from ChatRoom; a non-empty id passed by the
		// caller is kept as it is.
		if (mMsgId == null || mMsgId.equals("")) {
			msg_id = ChatRoom.getMessageLocalId(mContext);
		} else {
			msg_id = mMsgId;
		}
		
		// The timestamp is taken when the task runs, not when it was constructed, and is formatted
		// as UTC in the server's format.
		msg_date = DateUtils.getUTCTimeServerFormat(new Date());
		
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			// The room row must exist before the message is saved; a one-to-one room is created
			// from the first receiver id only.
			if (mChatRoom.isGroupChat()) {
				db.createGroupRoomIfNotExist(mChatRoom.getRoomId());
			} else {
				db.createP2PRoomIfNotExist(mChatRoom.getReceiverIds()[0]);
			}
			db.saveMessage(
					msg_id, msg_date, mMsgFile, User.getUserIDX(mContext), User.getUserName(mContext),
					mChatRoom.getRoomId(), mMsgType, mMsgText, "N", mMsgData);
		} finally {
			db.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			if (mOnMessageSendListener != null) {
				mOnMessageSendListener.onMessageSent();
			}
			BroadcastController.sendMessageSent();
			// The background command is sent only after doInBackground has finished writing the
			// message row.
			CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SEND_MSG, null);
		}
	}

}
