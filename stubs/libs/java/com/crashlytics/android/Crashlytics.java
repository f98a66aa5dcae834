// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): not served; no crash-report
// service is reachable here, so what the app logs and reports is written to android.util.Log.
// Only the members the app calls.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /**
     * Real Crashlytics keeps this message only for the crash report; this stub writes it to Logcat
     * instead.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
