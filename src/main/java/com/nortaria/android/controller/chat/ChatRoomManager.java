/*
 * Supplies ChatRoom objects by room id, checking a small in-memory LRU cache first and otherwise
 * loading the room from ChatStore or creating it there. The asynchronous path runs the lookup in
 * an AsyncTask and reports to an OnChatRoomLoadListener on the main thread. A cache hit calls the
 * listener straight away on the caller's thread. getChatRoomSync performs the same lookup on the
 * calling thread.
 */
package com.nortaria.android.controller.chat;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.LogUtils;

public class ChatRoomManager {

	private static ChatRoomManager mInstance;
	private LruCache<String, ChatRoom> mCache;
	private Object mLockObject;

	public ChatRoomManager(){
		// Holds at most 3 rooms; putting a fourth evicts the least recently used one.
		mCache		= new LruCache<String, ChatRoom>(3);
		mLockObject	= new Object();
	}

	public static synchronized ChatRoomManager getInstance(){
		if(mInstance == null){
			mInstance = new ChatRoomManager();
		}
		return mInstance;
	}

	public void removeCache(String roomId){

		// Takes the same lock as the creation path, so a removal cannot interleave with a
		// create-and-put.
		synchronized (mLockObject) {
			mCache.remove(roomId);
		}
	}

	public void confirmChatRoomExist(ChatMessage chatMessage, OnChatRoomLoadListener listener){

		ChatRoom chatRoom = mCache.get(chatMessage.getRoomId());

		if(chatRoom != null){
			listener.onChatRoomLoaded(chatRoom);
		} else {
			// A room reached from a message is always treated as a non-group, with the sender's
			// name used as the room name if the room has to be created.
			new TaskChatRoomChecker(chatMessage.getRoomId(), chatMessage.getSenderName(), false, listener).execute();
		}
	}

	public void confirmChatRoomExist(ChatRoom room, OnChatRoomLoadListener listener){

		ChatRoom chatRoom = mCache.get(room.getRoomId());
		if(chatRoom != null){
			LogUtils.log("chatmessage:chatRoomFoundByCache");
			listener.onChatRoomLoaded(chatRoom);
		} else{
			LogUtils.log("chatmessage:checkChatRoomDatabase");
			new TaskChatRoomChecker(room,listener).execute();
		}
	}

	/**
	 * Only the cached copy is changed; a room that is not cached is ignored here, and the store is
	 * updated separately by callers.
	 */
	public void updateBadge(ChatRoom chatRoom, int badge){

		ChatRoom cachedRoom = mCache.get(chatRoom.getRoomId());
		if(cachedRoom != null){
			cachedRoom.setBadge(badge);
		}
	}
	
	public ChatRoom getChatRoomSync(String roomId, String name){
		
		ChatRoom room = mCache.get(roomId);
		// On a cache miss this reads, and possibly writes, the store on the calling thread.
		if(room == null) room = createChatRoomIfNotExist(roomId, name, false);
		return room;
	}

	private ChatRoom createChatRoomIfNotExist(String roomId, String roomName, boolean isGroup){

		// Rooms found in the store are returned without being cached; only newly created rooms
		// enter the cache.
		ChatRoom chatRoom = ChatStore.getInstance().getChatRoom(roomId);
		if(chatRoom == null){

			synchronized (mLockObject) {
				chatRoom = ChatStore.getInstance().createRoom(roomId, roomName, isGroup);
				mCache.put(chatRoom.getRoomId(), chatRoom);
			}
		}
		return chatRoom;
	}

	private class TaskChatRoomChecker extends AsyncTask<Void, Void, ChatRoom>{

		private OnChatRoomLoadListener 	mListener;
		private String 					mRoomId;
		private String 					mRoomName;
		private boolean					mIsGroup;
		
		/**
		 * Sets only the listener; the other two constructors chain here and then fill in the room
		 * fields.
		 */
		public TaskChatRoomChecker(OnChatRoomLoadListener listener) {
			this.mListener = listener;
		}
		
		public TaskChatRoomChecker(String roomId, String roomName, boolean isGroup, OnChatRoomLoadListener listener) {
			this(listener);
			this.mRoomId = roomId;
			this.mRoomName = roomName;
			this.mIsGroup= isGroup;
		}
		
		public TaskChatRoomChecker(ChatRoom chatRoom, OnChatRoomLoadListener listener) {
			this(listener);
			this.mRoomId = chatRoom.getRoomId();
			this.mRoomName = chatRoom.getName();
			this.mIsGroup= chatRoom.isGroup();
		}

		@Override
		protected ChatRoom doInBackground(Void... params) {
			
			return createChatRoomIfNotExist(mRoomId, mRoomName, mIsGroup);
		}

		@Override
		protected void onPostExecute(ChatRoom chatRoom) {
			super.onPostExecute(chatRoom);
			// AsyncTask runs onPostExecute on the main thread, so listeners always get the result
			// there on this path.
			mListener.onChatRoomLoaded(chatRoom);
		}
	}

	public interface OnChatRoomLoadListener{
		public void onChatRoomLoaded(ChatRoom room);
	}
}
