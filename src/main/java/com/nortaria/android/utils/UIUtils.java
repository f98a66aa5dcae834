package com.nortaria.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import com.nortaria.android.SharyApplication;

public class UIUtils {

    /**
     * A ratio of 1 gives color1 and 0 gives color2. For a red channel of 200 and 100 with ratio
     * 0.25: 50 + 75 = 125. Alpha is always opaque and the fractions are truncated.
     */
    public static int getBlendedColor(int color1, int color2, float ratio) {
        final float inverse_ratio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverse_ratio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverse_ratio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverse_ratio);
        return Color.argb(255, (int) r, (int) g, (int) b);
    }
    public static int getDimensPixcel(Context context, @DimenRes int id) {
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
}
