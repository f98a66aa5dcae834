/*
 * Static helpers for the renderers: cropping a bitmap to the canvas size, measuring how far a
 * tile's corner is from its target, and converting dp to pixels.
 */
package com.calvebex.widget.matriximageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Utils 
{
	public static Bitmap getScaleCroppedBitmap (Bitmap srcBmp, int newWidth, int newHeight) 
	{
		return ThumbnailUtils.extractThumbnail(srcBmp, newWidth, newHeight);
	}
	
	/**
	 * Euclidean distance between the top-left corners, rounded, with sizes ignored; for example,
	 * (0,0) to (30,40) gives 50.
	 */
	public static long getDistance (Rect rect1, Rect rect2)
	{
		return Math.round(Math.sqrt(Math.pow (rect1.left - rect2.left, 2) + Math.pow(rect1.top - rect2.top, 2)));
	}
	
	public static int getPixelSize(Context context, int dip)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates any fraction toward zero.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
        return size;
    }
}
