/*
 * Builds and posts the app's message notification under one fixed id, so each new one replaces the
 * last and cancel removes it. build applies the user's tone and vibrate settings, never adding
 * sound while the music player is playing; both show variants do nothing when do-not-disturb is
 * set. One variant posts through NotificationManager and briefly wakes the screen, the other puts
 * a given service in the foreground with the notification.
 */
package com.nortaria.android.controller.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.nortaria.android.R;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.service.MusicBroadcastReceiver;

public class NotificationUtil {
	private static final int NOTIFICATION_ID = 2421;

	public static Notification build(
			Context context, 
			Intent notificationIntent,
			String title, 
			String msg) 
	{
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
		// on each call, which fits the single notification id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setAutoCancel(true) 
				.setLights(0xff6a436c, 800, 800)
				.setSmallIcon(R.drawable.ic_notification_message)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		// While music plays only vibration may be added, so the alert sound does not mix with
		// playback.
		if (!MusicBroadcastReceiver.mPlayerIsPlaying) 
		{
			// Both settings on give sound and vibration together; with neither on, no defaults are
			// set and the notification is silent.
			if (SettingController.getNotificationToneSetting(context) && SettingController.getNotificationVibrateSetting(context)) 
			{
				mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
			} 
			else if (SettingController.getNotificationToneSetting(context)) 
			{
				mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
			} 
			else if (SettingController.getNotificationVibrateSetting(context)) 
			{
				mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
		} 
		else 
		{
			if (SettingController.getNotificationVibrateSetting(context)) 
			{
				mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}	
		}

		mBuilder.setContentIntent(contentIntent);

		return mBuilder.build();

	}	
	
    public static void show(Context context, 
    		Intent notificationIntent,
    		String title,
    		String msg)
    {
    	if( SettingController.isDoNotDisturbSetting(context) == false )
    	{
    		Notification notification = build(context, notificationIntent, title, msg);

    		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        manager.notify(NOTIFICATION_ID, notification);
	        
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // The 5000 ms timeout releases the lock by itself; ACQUIRE_CAUSES_WAKEUP turns the
	        // screen on when it is acquired.
	        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");	        
	        wakeLock.acquire(5000);
    	}   	
    }  
    
    public static void show(Context context, 
    		Service service,
    		Intent notificationIntent,
    		String title,
    		String msg)
    {
    	if( SettingController.isDoNotDisturbSetting(context) == false )
    	{
    		Notification notification = build(context, notificationIntent, title, msg);
	        
    		// Uses the same fixed id as the posted notification.
    		service.startForeground(NOTIFICATION_ID, notification);
    	}   	
    }
    
    public static void cancel(Context context)
    {
    	NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(NOTIFICATION_ID);
    }
}
