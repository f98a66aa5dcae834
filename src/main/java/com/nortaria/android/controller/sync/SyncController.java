/*
 * Wires the sync helpers to one SyncPool and queues their HTTP jobs. When a user is logged in at
 * construction, it runs either checkNew or getMessages, depending on a first-run flag stored per
 * user id. It then starts chat sync and checks message send status. Jobs are only queued when a
 * helper returns one, which for friends and notifications happens only if their data is stale and
 * no job is pending.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.utils.PreferenceUtils;

public class SyncController {

	Context context;
	SyncPool syncPool;
	SyncFriend syncFriend;
	SyncNotification syncNotification;
	SyncHttpJob syncHttpJob;
	
	public SyncController(Context context) {
	
		this.context = context;
	
		syncPool = new SyncPool(context);
		syncFriend = new SyncFriend(context);
		syncNotification = new SyncNotification(context, this);
		syncHttpJob = new SyncHttpJob(context);
		
	
		if (User.isLogin()){
			if (isFirstTimeRun())
			{	
				PreferenceUtils.set(context, "FIRST_TIME_SYNC_"+User.getUserIDX(), true);
				checkNew();
			}
			else
			{
				getMessages();
			}
			ChatMessageSyncController controller = ChatMessageSyncController.getInstance();
			controller.sync();
			ChatMessageSendController.getInstance().checkMessageSendStatus();
		}	
	}
	
	private boolean isFirstTimeRun()
	{
		// The key includes the user id, so each account has its own flag; an unset flag counts as
		// true.
		return  PreferenceUtils.get(context, "FIRST_TIME_SYNC_"+ User.getUserIDX(), true);
	}
	
	
	public void checkNew(){
		if (User.isLogin()){
			// A full friend sync always starts at page 1.
			if (syncFriend.isNeedSync()) getFriends(1);
			if (syncNotification.isNeedSync()) getNotifications();
			
		}
	}
	
	public void getFriends(int page){
		HttpJob job = syncFriend.createFullJob(page);
		// createFullJob returns null while a full job is already pending, hence the null check.
		if (job != null) syncPool.addJob(job);
	}	

	
	public void getMessages(){
	}
	
	public void getNotifications(){
		HttpJob job = syncNotification.createJob();
		if (job != null) syncPool.addJob(job);
	}
	
	public void getFriend(Long mem_idx){
		
		if (User.isLogin()){
			// The single-friend job is created without the pending-job guard, so it can be queued
			// alongside a full sync.
			syncPool.addJob(syncFriend.createSingleJob(mem_idx));	
		}
	}
	
	public void addHttpJob(String url ,Bundle params){
		syncPool.addJob(syncHttpJob.createJob(url, params));
	}
}
