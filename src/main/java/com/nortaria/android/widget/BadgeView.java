/*
 * Shows an unread count as text on the bg_badge_view drawable, which each constructor sets as the
 * background.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.nortaria.android.R;

public class BadgeView extends AppCompatTextView {

    public BadgeView(Context context) {
        super(context);

        setBackgroundResource(R.drawable.bg_badge_view);


    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.bg_badge_view);


    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.bg_badge_view);



    }

    public void setBadgeCount(int badgeCount) {
        // A count of 0 or less hides the badge with GONE, which frees its layout space. Counts
        // above 9 are capped, so 12 shows "9+".
        setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
        setText(badgeCount + "");
        if ( badgeCount > 9 ){
            setText("9+");
        }
    }

}
