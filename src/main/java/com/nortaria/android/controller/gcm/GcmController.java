/*
 * Obtains a Google Cloud Messaging registration id for the device and reports it to the server.
 * checkRegistered is the entry point: after confirming Play Services it reads a cached id from
 * private preferences, dropping it when the stored app version differs from the current one. A
 * missing id starts registerInBackground, which registers on a worker thread, caches the id with
 * the app version and posts the upload to the main thread. sendRegistrationIdToBackend uploads the
 * id and, on the configured success code, stores it as the user's device id and broadcasts that;
 * isUploading blocks a second upload until the request reports back.
 */
package com.nortaria.android.controller.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.SimpleResponse;
import com.nortaria.android.utils.CommonUtils;

import java.io.IOException;
import java.util.Locale;

public class GcmController 
{
    private static final String TAG = "log";
	
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private static final String PREF_NAME = "GCM_PREF";

	private String regid;
	private GoogleCloudMessaging mGcm;
	
	private boolean isGettingId = false;
	private boolean isUploading = false;
	
	/**
	 * Read from resources when the singleton is constructed.
	 */
	private String mSenderId = SharyApplication.getContext().getString(R.string.gcm_key);
	
	
    /**
     * The JVM initialises this holder only on first access to INSTANCE, so the controller is
     * created lazily and once.
     */
    private static class LazyHolder {
        private static final GcmController INSTANCE = new GcmController();
    }
	
	private GcmController()
	{
		
	}
	
    public static synchronized GcmController getInstance() 
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Returns false whenever Play Services is unavailable; only for user-recoverable errors is the
     * system resolution dialog shown over the given activity.
     */
    private boolean checkPlayServices(Activity activity) 
    {
	    boolean result = true;
		
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            Log.i(TAG, "This device is not supported.");
	        }
            
	        result = false;
	    }
	    
	    return result;
	}
	
    public void checkRegistered(Activity activity)
    {
        if (checkPlayServices(activity)) 
        {
            mGcm = GoogleCloudMessaging.getInstance(activity);
            regid = getRegistrationId(activity);

            // Registers only when no usable cached id exists. With a cached id, the upload runs
            // only while the user's stored device id is empty, so a device already accepted by the
            // server is not sent again.
            if (regid == null || regid.equals("")) 
            {
                registerInBackground();
            } 
            else 
            {
            	if( User.getDeviceID().equals("") )
            		sendRegistrationIdToBackend();
            }
        } 
        else 
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }	
    
    private String getRegistrationId(Context context) 
    {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		if (registrationId == null || registrationId.equals("")) 
		{			
			Log.i(TAG, "Registration not found.");
			
			registrationId = "";
		}
		else
		{
			// The MIN_VALUE default makes an id saved without a version count as stale, forcing a
			// new registration.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			
			int currentVersion = CommonUtils.getVersion(context);
			
			if (registeredVersion != currentVersion) 
			{				
				Log.i(TAG, "App version changed.");
				
				registrationId = "";
			}
		}
		
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) 
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	private void registerInBackground()
	{
		if( isGettingId == false )
		{
			isGettingId = true;
			
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					if( mGcm == null)
						mGcm = GoogleCloudMessaging.getInstance(SharyApplication.getContext());
					
					isGettingId = false;
					
					try 
					{
						// register performs network work and blocks, hence the worker thread. On
						// IOException nothing is stored, so the next checkRegistered call finds no
						// id and tries again.
						regid = mGcm.register(mSenderId);

						storeRegistrationId(SharyApplication.getContext(), regid);
						
						// The upload is started from the main thread, as when checkRegistered
						// calls it directly.
						Handler h = new Handler(Looper.getMainLooper());
						
						h.post(new Runnable() {							
							@Override
							public void run() {
								sendRegistrationIdToBackend();								
							}
						});	
					} 
					catch (IOException ex) 
					{
					}
					catch( SecurityException e )
					{
						// Toast must be shown from the main looper, not from this worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SharyApplication.getContext(), "Can't register device for push services (Security Exception).\nIt usually happens on rooted device.", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();		
		}
	}
	
	private void storeRegistrationId(Context context, String regId) 
	{
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = CommonUtils.getVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// The app version is stored beside the id so getRegistrationId can detect an update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	private void sendRegistrationIdToBackend()
	{		
		if( isUploading == false )
		{
			isUploading = true;
			
			Bundle params = new Bundle();
            params.putString("os", "A");
            params.putString("device_id", regid);
            params.putString("lang", Locale.getDefault().getLanguage());
			
			new HttpRequest<SimpleResponse>(
					SharyApplication.getContext().getString(R.string.url_register_device),
					SimpleResponse.class, 
					new HttpRequest.RequestListener<SimpleResponse>() {					

					@Override
					public void onSuccess(SimpleResponse result) 
					{
						isUploading = false;
						
						// Only this success code saves the device id, which later makes
						// checkRegistered skip further uploads.
						if( result.getResult() == SharyApplication.getContext().getResources().getInteger(R.integer.result_code_device_register_ok) )
						{	
							User.setDeviceID(regid);
							
				    		BroadcastController.sendDeviceRegistered();
						}						
					}

					@Override
					public void onFailed() 
					{
						isUploading = false;
					}
			}).addParam("os", "A").addParam("device_id", regid).addParam("lang", Locale.getDefault().getLanguage()).get();
		}
	}
}
