/*
 * Sends debug messages to Crashlytics when Fabric is initialized and to logcat otherwise;
 * logCrashlytics records a message as a non-fatal exception.
 */
package com.nortaria.android.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class LogUtils {

	public static void logCrashlytics(String msg){
		Crashlytics.logException(new Throwable(msg));
	}

	// no-op
	public static void log(int id){
	}

	// no-op
	public static void log(long id){
	}

	public static void log(String msg){
		if (Fabric.isInitialized())
			Crashlytics.log(Log.DEBUG, "shary", msg);
		else
			Log.d("MyErr", msg);
	}

}
