/*
 * Lets a flag turn off the ViewPager's own touch handling. While the flag is false, touches pass
 * through to the pages and drags never change the page.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; pages then change only through setCurrentItem.
 */
public class SHViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public SHViewPager(Context context) {
        super(context);
    }

    public SHViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False while disabled, so the pager never takes the gesture from its children.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
