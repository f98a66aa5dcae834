// Stand-in for ExoPlayer 2 (r2.0.x API), Util: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the members the app calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    /**
     * E.g. "Shary/1.2 (Linux;Android 10) ExoPlayerLib/2.0.4".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.0.4";
    }
}
