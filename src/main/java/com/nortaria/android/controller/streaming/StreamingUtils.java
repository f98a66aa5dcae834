/*
 * Keeps a static list of room-id and listener pairs and forwards each streaming event to the first
 * listener registered for that room. A second listener for the same room receives nothing until
 * the first is removed. An event for a room with no listener is dropped.
 */
package com.nortaria.android.controller.streaming;

import java.util.ArrayList;

public class StreamingUtils {

	private static ArrayList<ListenerWrapper> list = new ArrayList<StreamingUtils.ListenerWrapper>();
	
	/**
	 * No check for an existing entry is made, so several pairs for one room are kept in order.
	 */
	public static void addListener(String roomId,StreamingStatusListener listener){
		ListenerWrapper wrapper = new ListenerWrapper(roomId,listener);
		list.add(wrapper);
	}
	
	public static void removeListener(String roomId){
		
		// Removes only the first match. Breaking right after the removal stops the for-each
		// iterator from moving on over the changed list, which would throw
		// ConcurrentModificationException.
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				list.remove(listenerWrapper);
				break;
			}
		}
		
	}
	
	public static void onSendStart(String roomId){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onSendStart();
				break;
			}
		}
	}
	
	public static void onSending(String roomId,int percent){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onSending(percent);
				break;
			}
		}
	}
	
	public static void onSendDone(String roomId){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onSendDone();
				break;
			}
		}
	}
	
	public static void onSendError(String roomId){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onSendError();
				break;
			}
		}
	}
	
	public static void onProgressChanged(String roomId,long progress,long duration){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onProgressChanged(progress,duration);
				break;
			}
		}
	}
	
	public static void onPlayDone(String roomId){

		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onPlayDone();
				break;
			}
		}
	}
	
	public static void onReceiveStart(String roomId){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onReceiveStart();
				break;
			}
		}
	}
	
	public static void onBuffering(String roomId,int percent){
		for(ListenerWrapper listenerWrapper:list){
			if(listenerWrapper.roomId.equals(roomId)){
				listenerWrapper.listener.onBuffering(percent);
				break;
			}
		}
	}
	
	/**
	 * Lookups call equals on roomId, so it must not be null.
	 */
	static class ListenerWrapper{
		private ListenerWrapper(String roomId,StreamingStatusListener listener){
			this.roomId = roomId;
			this.listener = listener;
		}
		String roomId;
		StreamingStatusListener listener;
	}
}
