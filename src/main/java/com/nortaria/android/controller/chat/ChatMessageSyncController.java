/*
 * Pulls pending chat messages from the server through a single shared instance and passes them to
 * a background save task. When that task finishes, it notifies room listeners, recomputes the
 * message badge and shows an alert for the last message. Two flags guard the flow. isSyncing stops
 * a second request from starting while one is outstanding. isFailed records that the last attempt
 * failed or that none has succeeded yet, so checkMessageQueue re-syncs only then.
 */
package com.nortaria.android.controller.chat;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.task.TaskChatMessageArrived;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatMessageListResponse;
import com.nortaria.android.models.chat.ChatRoom;

import java.util.ArrayList;

public class ChatMessageSyncController {

	private static ChatMessageSyncController mInstance;
	/**
	 * Starts true so the first checkMessageQueue call triggers a sync.
	 */
	private boolean isFailed 	= true;
	private boolean isSyncing 	= false;
	private String mSyncUrl;

	private ChatMessageSyncController(){
		this.mSyncUrl = SharyApplication.getContext().getString(R.string.url_message_sync);
	}

	public static synchronized ChatMessageSyncController getInstance(){
		if(mInstance == null){
			mInstance = new ChatMessageSyncController();
		}
		return mInstance;
	}

	public void checkMessageQueue(){
		if(isFailed) sync();
	}

	public void sync(){
		
		// Every callback path below resets isSyncing to false, which lets the next sync start.
		if(!isSyncing){

			isSyncing = true;

			new HttpRequest<ChatMessageListResponse>(mSyncUrl, ChatMessageListResponse.class, new HttpRequest.RequestListener<ChatMessageListResponse>() {

				@Override
				public void onSuccess(final ChatMessageListResponse response) {

					if(response == null) {
						isSyncing = false;
						isFailed = true;
						return;
					}

					// On result 999 the user is flagged to log out. isFailed is left as it was, so
					// a later checkMessageQueue repeats the sync only if it was already true.
					if(response.getResult() == 999){
						User.setUserShouldLogout(SharyApplication.getContext());
						isSyncing = false;
					} else {

						isSyncing = false;
						isFailed = false;

						new TaskChatMessageArrived(response.getChatMessages(), new TaskChatMessageArrived.OnSaveListener() {

							@Override
							public void onMessageSaved(ArrayList<ChatRoom> arrUpdated) {

								ChatRoom room;
								for(int i = 0; i < arrUpdated.size(); i++){
									room = arrUpdated.get(i);
									ChatRoomController.getInstance().notifyNewMessage(room, room.getLastMessage());
								}

								BadgeController.getInstance().calcMessageBadgeCount(new BadgeController.OnAsyncTaskDoneListener() {

									@Override
									public void onDone() {

										// Runs only after the badge count is recalculated, because
										// getMessage in ChatNotificationManager reads that count.
										// Only the final message in the response list is alerted.
										ChatNotificationManager.showAlert(response.getChatMessages().get(response.getChatMessages().size() - 1));
									}
								});
							}
						}).execute();

					}
				}

				@Override
				public void onFailed() {
					isSyncing = false;
					isFailed = true;
				}
			}).get();
		}
	}
}
