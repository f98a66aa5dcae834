package com.nortaria.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that holds a scroll direction listener and can add blank space above its rows.
 */
public class SHListView extends ListView {

    int mMinScrollOffset = 0;
    int mCurrentScrollOffset = 0;

    OnScrollDirectionChangeListener mScrollDirectionListener;

    public SHListView(Context context) {
        super(context);

    }

    public SHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set listener for changing scroll direction such as scroll up or down.
     * 
     * @param listener
     * @param minScrollOffset
     *            the minimum scrollby offset to fire scroll direction event.
     */
    public void setScrollDirectionChangeListener(OnScrollDirectionChangeListener listener,
            int minScrollOffset) {
        mScrollDirectionListener = listener;
        // Stores the listener and the smallest scroll offset that counts as a direction change.
        this.mMinScrollOffset = minScrollOffset;

    }
    
    /**
     * Public, so that callers can follow the scroll position of the list, as with SHGridView.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

	public void addTopSpace(int Space) {
		// Added as a header, so it scrolls with the list. Passing false keeps it from being
		// selected or clicked.
		View positionFixer = new View(getContext());
		positionFixer.setMinimumHeight(Space);
		addHeaderView(positionFixer, null, false);
	}

    public interface OnScrollDirectionChangeListener {

        public void onScrollUp();

        public void onScrollDown();

        public void onScrollTop();
    }

}
