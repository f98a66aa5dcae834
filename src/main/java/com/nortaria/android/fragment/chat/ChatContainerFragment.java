/*
 * Tab container with one tab per ChatRoom in mChatRooms, each tab hosting a ChatRoomFragment for
 * its room. Tab titles and tab fragments both index mChatRooms, so list order is tab order.
 * addRoomIfNotExists appends a room once per id, taking it from ChatStore when available. The
 * container requires login and subscribes to new-message and badge-updated broadcasts.
 */
package com.nortaria.android.fragment.chat;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;
import com.nortaria.android.models.chat.ChatRoom;

import java.util.ArrayList;

public class ChatContainerFragment extends TabLayoutFragmentBase
{
	/**
	 * Tab order; a room's index here is its tab position.
	 */
	ArrayList<ChatRoom> mChatRooms = new ArrayList<>();
	
	public static ChatContainerFragment newInstance()
	{
		ChatContainerFragment f = new ChatContainerFragment();
		return f;
	}

	@Override
	protected String[] getTabTitles()
	{
		ArrayList<String> titles = new ArrayList<>();
		// One title per room, in list order; a placeholder room has no name.
		for(int i = 0; i < mChatRooms.size(); i++)
			titles.add(mChatRooms.get(i).getName());
		return titles.toArray(new String[titles.size()]);
	}

	@Override
	protected boolean isNeedLogin()
	{
		return true;
	}

	@Override
	protected String onSetTitle()
	{
		return getString(R.string.title_chat);
	}

	@Override
	protected FragmentBase getTabFragment(int position)
	{
		// position must be a valid index into mChatRooms.
		return ChatRoomFragment.newInstance(mChatRooms.get(position));
	}
	
	@Override
	protected void onContentViewCreated() 
	{
		super.onContentViewCreated();
	}
	
	private boolean isRoomExists(String roomId)
	{
		// Linear scan by id; each stored room needs a non-null id, because equals is called on it.
		for(ChatRoom room : mChatRooms)
			if(room.getRoomId().equals(roomId))
				return true;
		return false;
	}
	
	private void addRoomIfNotExists(String roomId)
	{
		if(!isRoomExists(roomId))
		{
			// A room missing from the chat store keeps no name, no group flag and no unread count.
			ChatRoom chatRoom = ChatStore.getInstance().getChatRoom(roomId);
			if(chatRoom == null)
				chatRoom = new ChatRoom(roomId, null, false, 0, null, null);
			// Appending adds a tab at the end, so existing tab positions are unchanged.
			mChatRooms.add(chatRoom);
		}
	}
	
	@Override
	protected String[] onSetBroadCastListener()
	{
		// The two actions this container receives through onBroadcastReceived.
		return new String[] { "com.nortaria.android.message.new", "com.nortaria.android.chatroom.badge.updated" };
	}
	
	@Override
	protected void onBroadcastReceived(String action, Bundle data) 
	{
    	super.onBroadcastReceived(action, data);
    	if (action.equals("com.nortaria.android.message.new"))
    	{
    		String roomId = data.getString("room_id");
    	} 
    	else if (action.equals("com.nortaria.android.chatroom.badge.updated"))
    	{
    		String chatRoomId = data.getString("room_id");
    	}
	}
}
