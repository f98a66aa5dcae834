/*
 * Handles incoming push intents delivered by a wakeful broadcast receiver, on the IntentService
 * worker thread. Only regular messages for a logged-in user are acted on: kind "msg" triggers a
 * chat sync, and kind "noti" parses a JSON "data" extra whose type selects an action: a trending
 * player update, a background command for web share or friend sync, saving a friend's current
 * song, or marking chat messages read. Unknown types request a notification sync. Work that needs
 * the main thread is posted through a main-looper handler, and the receiver's wake lock is
 * released at the end of each non-null intent.
 */
package com.nortaria.android.controller.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nortaria.android.Constants;
import com.nortaria.android.controller.FriendCurrentSongController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.chat.task.TaskChatMessageRead;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.trending.TrendingController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	Handler mHandler;
	
    public GcmIntentService() 
    {
        super("GcmIntentService");
        
        // onHandleIntent runs off the main thread, so this handler is bound to the main looper to
        // post UI-side work.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if( intent != null )
    	{	    	
        Bundle extras = intent.getExtras();
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // Empty extras skip all dispatch but still reach the wake lock release below.
        if( extras != null && !extras.isEmpty() )
        {
	        String messageType = gcm.getMessageType(intent);
	        
			LogUtils.log("push receive:" + extras.toString());
			
	        // Send errors and deleted-message notices are received but ignored.
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
	        {
	        	//do nothing
	        } 
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
	        {
	        	//do nothing
	        } 
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	        {
	        	if( User.isLogin() )
	        	{
		        	String kind = extras.getString("kind");
		        	
		        	LogUtils.log(extras.toString());
		        	
		        	if( kind.equals("msg") )
		        	{
		        		LogUtils.log("push:msg:arrived");
		        		ChatMessageSyncController.getInstance().sync();
		        	}
		        	else if( kind.equals("noti") )
		        	{	
		        		try
		        		{
		        			// A missing field anywhere in this JSON raises JSONException, which
		        			// abandons only this message.
		        			JSONObject data = new JSONObject(extras.getString("data"));
		        			
		        			String type = data.getString("type");
		        			
		        			if( type.equals("TRENDING_NEW") )
		        			{
		        				LogUtils.log("TRENDING_NEW:" + data.toString());
		        				
		        				// For trending, the inner "data" field is read as a string and
		        				// handed over unparsed.
		        				final String playerInfo = data.getString("data");
		        				
		        				mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										TrendingController.getInstance().updatePlayer(playerInfo);										
									}
								});
		        				
		        			}
		        			else if( type.equals("webshare") )
		        			{
		        				// For webshare the inner "data" field is an object carrying the
		        				// share key and song id.
		        				JSONObject info = data.getJSONObject("data");
		        				
		        				String key = info.getString("key");
		        				long songId = info.getLong("song_id");
		        				
		        				Bundle bundle = new Bundle();
		        				bundle.putString("KEY", key);
		        				bundle.putLong("SONG_ID", songId);
		        				
		        				CommonUtils.sendBackgroundCommand(getApplicationContext(), Constants.BackgroundCommand.WEBSHARE, bundle);
								
		        			}
		        			else if( type.equals("current_song") )
		        			{
		        				//current song
		        				new FriendCurrentSongController(getApplicationContext()).saveAndBroadcast(extras);
		        			}
		        			else if( type.equals("message_read") )
		        			{
		        				final String lastMsgId = data.getString("msg_last_id");
		        				final long senderId = data.getLong("msg_sender_id");
		        				data.getString("msg_room_id");
		        				
		        				Handler h = new Handler(Looper.getMainLooper());
		        				// The read-marking task is started from the main thread.
		        				h.post(new Runnable() 
		        				{							
									@Override
									public void run() {
										new TaskChatMessageRead(senderId, lastMsgId, String.valueOf(senderId)).execute();										
									}
								});

		        			}
		        			else if( type.equals("member_update") )
		        			{
		        				Long mem_idx = data.getLong("mem_idx");
		        				
		        				Bundle bundle = new Bundle();
		        				bundle.putLong("mem_idx", mem_idx);
		        				
		        				CommonUtils.sendBackgroundCommand(getApplicationContext(), Constants.BackgroundCommand.SYNC_FRIEND, bundle);
		        			}
		        			else if( type.equals("streaming") )
		        			{
		        				
		        			}
							else
							{								
								// Fallback for any other type, sent without extra parameters.
								CommonUtils.sendBackgroundCommand(getApplicationContext(), Constants.BackgroundCommand.SYNC_GET_NOTIFICATION, null);
							}
		        		}
		        		catch( JSONException e )
		        		{
		        			e.printStackTrace();
		        		}
		        	}
	        	}
	        }
        }
        
        // Every intent started by the wakeful receiver must be completed here or its wake lock
        // stays held; it sits after all branches so ignored messages release it too.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    	}
    }
}
