/*
 * Relays chat-room events to registered listeners and starts the loaders and tasks that read or
 * change stored chat data. Listeners are held as weak references, so one no longer reachable
 * elsewhere drops out, and each notify pass removes cleared entries as it goes. Most notifications
 * are posted to the main looper so listeners run on the UI thread. notifyChatRoomBadgeChanged is
 * the exception and calls them on the caller's thread. sendMessageRead ties these together: after
 * the server answers, it stores the read state, tells listeners and zeroes the room badge
 * everywhere.
 */
package com.nortaria.android.controller.chat;

import android.os.Handler;
import android.os.Looper;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.chat.task.TaskChatMessageRead;
import com.nortaria.android.controller.chat.task.TaskChatMessageUpdate;
import com.nortaria.android.controller.chat.task.TaskChatRoomBadgeUpdate;
import com.nortaria.android.controller.chat.task.TaskChatRoomRemove;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.loader.chat.ChatMessageLoader;
import com.nortaria.android.loader.chat.UnreadChatRoomLoader;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.models.response.ChatMessageReadResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ChatRoomController {

	/**
	 * Created eagerly, but the constructor is public; any other instance has its own separate
	 * listener list.
	 */
	private static ChatRoomController mInstance = new ChatRoomController();
	private ArrayList<WeakReference<OnChatRoomChangeListener>> mChatRoomChangeListeners;
	/**
	 * Bound to the main looper and used by notifyChatRoomRemoved. The other notify methods build
	 * an equivalent main-looper handler on each call.
	 */
	private Handler mHandler;

	public ChatRoomController(){
		mChatRoomChangeListeners = new ArrayList<WeakReference<OnChatRoomChangeListener>>();
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static ChatRoomController getInstance(){
		return mInstance;
	}

	public void loadUnreadChatRooms(UnreadChatRoomLoader.OnChatRoomLoadListener listener){

		UnreadChatRoomLoader loader = new UnreadChatRoomLoader(listener);
		loader.execute();
	}

	/**
	 * No duplicate check is made, so adding the same listener twice delivers every event to it
	 * twice until it is removed.
	 */
	public synchronized void addChatRoomChangeListener(OnChatRoomChangeListener listener){
		mChatRoomChangeListeners.add(new WeakReference<OnChatRoomChangeListener>(listener));
	}

	public synchronized void removeChatRoomChangeListener(OnChatRoomChangeListener listener){

		Iterator<WeakReference<OnChatRoomChangeListener>> iterator = mChatRoomChangeListeners.iterator();
		WeakReference<OnChatRoomChangeListener> object;
		while(iterator.hasNext()){
			object = iterator.next();
			// Also prunes cleared references during the scan, and removes every entry equal to the
			// listener, not just the first.
			if( (object.get() == null) || (object.get() != null && object.get().equals(listener)) ) iterator.remove();
		}
	}

	public void notifyMessageStatusUpdated(final ChatRoom chatRoom, final ChatMessage chatMessage){

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {

				// Iterating with an Iterator allows cleared references to be removed mid-loop
				// through iterator.remove().
				Iterator<WeakReference<OnChatRoomChangeListener>> iterator = mChatRoomChangeListeners.iterator();
				WeakReference<OnChatRoomChangeListener> object;

				while(iterator.hasNext()){
					object = iterator.next();
					if(object.get() == null) iterator.remove();
					else object.get().onMessageStatusUpdated(chatRoom,chatMessage);
				}
			}
		});
	}

	public void notifyNewMessage(final ChatRoom chatRoom, final ChatMessage chatMessage){

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {

				WeakReference<OnChatRoomChangeListener> object;
				// Walks backward so removing index i does not shift entries still to be visited.
				// Example: with 3 entries, removing index 2 leaves indexes 1 and 0 unchanged.
				for(int i = mChatRoomChangeListeners.size() - 1; i >= 0; i--){
					object = mChatRoomChangeListeners.get(i);
					if(object.get() == null) mChatRoomChangeListeners.remove(i);
					else object.get().onNewMessage(chatRoom,chatMessage);
				}				
			}
		});
		// Runs immediately on the calling thread. Listeners therefore receive onRoomBadgeUpdated
		// before the posted onNewMessage runs.
		notifyChatRoomBadgeChanged(chatRoom);
	}

	public void notifyMessageRead(final boolean fromOther, final String roomId, final String messageId){

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {

				WeakReference<OnChatRoomChangeListener> object;
				for(int i = mChatRoomChangeListeners.size() - 1; i >= 0; i--){
					object = mChatRoomChangeListeners.get(i);
					if(object.get() == null) mChatRoomChangeListeners.remove(i);
					else object.get().onMessageRead(fromOther, roomId, messageId);
				}				
			}
		});
	}

	/**
	 * Not posted to a handler, so listener callbacks run on whatever thread calls this method.
	 */
	public void notifyChatRoomBadgeChanged(ChatRoom chatRoom){

		Iterator<WeakReference<OnChatRoomChangeListener>> iterator = mChatRoomChangeListeners.iterator();
		WeakReference<OnChatRoomChangeListener> object;

		while(iterator.hasNext()){
			object = iterator.next();
			if(object.get() == null) iterator.remove();
			else object.get().onRoomBadgeUpdated(chatRoom);
		}
	}

	public void notifyChatRoomRemoved(final String roomId){

		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				Iterator<WeakReference<OnChatRoomChangeListener>> iterator = mChatRoomChangeListeners.iterator();
				WeakReference<OnChatRoomChangeListener> object;
				
				while(iterator.hasNext()){
					object = iterator.next();
					if(object.get() == null) iterator.remove();
					else object.get().onChatRoomRemoved(roomId);
				}
			}
		});
	}

	public void loadChatRoomMessages(ChatRoom chatRoom, String mode, ChatMessage message, ChatMessageLoader.OnChatRoomMessageLoadListener listener){
		ChatMessageLoader loader = new ChatMessageLoader(chatRoom, mode, message, listener);
		loader.execute();
	}

	public void updateChatRoomName(long userIdx, String friendName){
	}

	/**
	 * Listeners learn of the removal only after TaskChatRoomRemove reports back, and that report
	 * is then posted to the main thread.
	 */
	public void removeRoom(String roomId){

		TaskChatRoomRemove task = new TaskChatRoomRemove(roomId, new TaskChatRoomRemove.OnChatRoomRemoveListener() {
			
			@Override
			public void onRemoved(String roomId) {
				
			    notifyChatRoomRemoved(roomId);
			}
		});

		task.execute();
	}

	public void sendMessageRead(final ChatRoom chatRoom, final ChatMessage lastChatMessage){

		HttpRequest<ChatMessageReadResponse> req = new HttpRequest<ChatMessageReadResponse>(SharyApplication.getContext(), R.string.url_message_read, ChatMessageReadResponse.class, new HttpRequest.RequestListener<ChatMessageReadResponse>() {
		
			@Override
			public void onSuccess(final ChatMessageReadResponse response) {

				// Persists the read position for the current user, using the locally known last
				// message.
				TaskChatMessageRead task = new TaskChatMessageRead(User.getUserIDX(), lastChatMessage.getId(), chatRoom.getRoomId());
				task.execute();

				// fromOther is false because the local user did the reading. The message id comes
				// from the server payload, not from lastChatMessage.
				notifyMessageRead( false, chatRoom.getRoomId(), response.getPayload().getLastMsgId());

				// The badge is cleared in four places: the passed room object, listeners, the
				// ChatRoomManager cache copy if one exists, and the store through
				// TaskChatRoomBadgeUpdate.
				chatRoom.setBadge(0);
				notifyChatRoomBadgeChanged(chatRoom);
				ChatRoomManager.getInstance().updateBadge(chatRoom, 0);

				TaskChatRoomBadgeUpdate task2 = new TaskChatRoomBadgeUpdate(chatRoom.getRoomId(), 0);
				task2.execute();
			}

			// On failure nothing changes locally: no store write, no listener call and no badge
			// reset.
			@Override
			public void onFailed() {
			}
		});

		req.addParam("msg_receiver_id", chatRoom.getRoomId());
		req.addParam("msg_room_id", chatRoom.getRoomId());
		req.addParam("last_msg_id", lastChatMessage.getId());

		req.get();
	}

	public void updateMessage(final ChatRoom chatRoom, final ChatMessage chatMessage){
		// The store write runs asynchronously and is not waited for, so listeners may be notified
		// before it completes.
		TaskChatMessageUpdate task = new TaskChatMessageUpdate(chatMessage);
		task.execute();
		notifyMessageStatusUpdated(chatRoom,chatMessage);
	}

	/**
	 * Every callback except onRoomBadgeUpdated is delivered on the main thread.
	 */
	public interface OnChatRoomChangeListener{
		public void onNewMessage(ChatRoom chatRoom, ChatMessage chatMessage);
		public void onRoomBadgeUpdated(ChatRoom chatRoom);
		public void onMessageRead(boolean fromOther, String roomId, String messageId);
		public void onChatRoomRemoved(String roomId);
		public void onMessageStatusUpdated(ChatRoom chatRoom,ChatMessage chatMessage);
	}
}
