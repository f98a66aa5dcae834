/*
 * Starts GcmIntentService for each incoming push and passes it the intent with its extras
 * unchanged.
 */
package com.nortaria.android.controller.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands them to GcmIntentService while holding a wake lock. The service
 * releases it through completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, with its extras, is redirected to the service.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // startWakefulService takes a wake lock before starting the service, so the device stays
        // awake until the service completes.
        startWakefulService(context, intent.setComponent(comp));
        // Reports the broadcast as handled to the sender of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
