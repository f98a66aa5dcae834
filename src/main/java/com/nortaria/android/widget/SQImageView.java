/*
 * Forces the image view square by using the width measured by ImageView as its height.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView as high as it is wide.
 */
public class SQImageView extends ImageView {

    public SQImageView(Context context) {
        super(context);
    }

    public SQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SQImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height from heightMeasureSpec is discarded, so the view can end up taller than the
        // space its parent offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
