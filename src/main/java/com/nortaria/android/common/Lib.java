/*
 * Static pass-through helpers: each method returns or does exactly what the named utility call
 * does, adding no logic of its own.
 */
package com.nortaria.android.common;

import android.content.Context;

import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.Date;

/**
 * The old screens' helper names. Each member hands on to the current helper that does that work;
 * only the members the old callers use are here.
 */
public class Lib {

	/**
	 * dp to whole pixels, as UIUtils.getPixelSize.
	 */
	public static int getPixelSize(Context context, int dp) {
		return UIUtils.getPixelSize(context, dp);
	}

	/**
	 * Hands msg to LogUtils.log unchanged.
	 */
	public static void log(String msg) {
		LogUtils.log(msg);
	}

	/**
	 * The app's preferences file, as PreferenceUtils.get.
	 */
	public static long getPref(Context context, String name, long def) {
		// Only the long overload is offered here, for both reading and writing.
		return PreferenceUtils.get(context, name, def);
	}

	public static void setPref(Context context, String name, long value) {
		PreferenceUtils.set(context, name, value);
	}

	/**
	 * The server's UTC date-time text, as DateUtils.getUTCTimeServerFormat.
	 */
	public static String getUTCTimeServerFormat(Date date) {
		return DateUtils.getUTCTimeServerFormat(date);
	}

	/**
	 * Same as FileUtils.getFileNameWithoutExt; Lib adds no null or empty checks of its own.
	 */
	public static String getFileNameWithoutExt(String fileName) {
		return FileUtils.getFileNameWithoutExt(fileName);
	}
}
