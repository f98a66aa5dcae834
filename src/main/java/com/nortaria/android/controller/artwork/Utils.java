/*
 * Tell whether the running platform is at least Jelly Bean (API 16), KitKat (API 19) or
 * Marshmallow (API 23), so callers can guard calls to newer APIs.
 */
package com.nortaria.android.controller.artwork;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

    private Utils() {
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
