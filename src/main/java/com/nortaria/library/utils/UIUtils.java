/*
 * Static helpers that read values from an Android Context's resources and configuration:
 * dimensions, integers, strings, colours, drawables, screen size and orientation. The methods keep
 * no state and read fresh from the Context they receive, except the one string lookup that goes
 * through the application context. Tinting builds on the drawable and colour lookups, and blending
 * mixes two packed colours channel by channel.
 */
package com.nortaria.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.nortaria.android.SharyApplication;

public class UIUtils {

    /**
     * A ratio of 1 gives color1 and 0 gives color2. For a red channel of 200 and 100 with ratio
     * 0.25: 50 + 75 = 125. Alpha is always opaque and the fractions are truncated.
     */
    public static int getBlendedColor(int color1, int color2, float ratio) {
        final float inverse_ratio = 1f - ratio;
        // Each channel is a weighted sum of the two inputs, and the alpha channels of the inputs
        // are never read.
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverse_ratio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverse_ratio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverse_ratio);
        return Color.argb(255, (int) r, (int) g, (int) b);
    }
    public static int getDimensPixel(Context context, @DimenRes int id) {
    	// getDimensionPixelSize rounds to whole pixels and gives at least one pixel for any
    	// non-zero size.
    	return context.getResources().getDimensionPixelSize(id);
    }
    public static int getIntegerResValue(Context context, @IntegerRes int id) {
    	return context.getResources().getInteger(id);
    }
    /**
     * Uses the application context, so the caller needs no Context.
     */
    public static String getStringResource(@StringRes int id) {
    	return SharyApplication.getContext().getString(id);
    }
    public static String getStringResource(Context context, @StringRes int id) {
        return context.getString(id);
    }

    /**
     * Converts dp to whole pixels for the display of the given context.
     */
    public static int getPixelSize(Context context, int dp) {
        // The cast truncates the result, so 3 dp at a density of 1.5 becomes 4.5 and then 4
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isScreenLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // normal to large to extra-large, so the single >= test matches both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Delegates to getScreenWidth, so both names give the same value.
     */
    public static int getScreeWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColorFromResource(Context context, @ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * A tinted copy of the drawable, so the shared drawable of the resource keeps its colour.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, @ColorRes int colorId) {
        Drawable drawable = getDrawable(context, drawableId);
        // A null drawable is returned as it is, without tinting.
        if (drawable == null) {
            return null;
        }
        // wrap lets setTint work on API levels without native tint support, so the wrapper, not
        // the original, is the drawable that gets tinted and returned.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, getColorFromResource(context, colorId));
        return drawable;
    }
}
