/*
 * A ListView that tells a listener when the scroll direction changes, by hooking
 * computeVerticalScrollOffset and comparing each new offset with the last one it reported. The
 * listener and a minimum scroll distance are set together. addTopSpace adds an empty header view
 * of a given height.
 */
package com.nortaria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.nortaria.android.common.Lib;

public class SHListView extends ListView {

	int mMinScrollOffset = 0;
	int mCurrentScrollOffset = 0;
	OnScrollDirectionChangeListener mScrollDirectionListener;

	public interface OnScrollDirectionChangeListener{
		public void onScrollUp();
		public void onScrollDown();
		public void onScrollTop();
	}

	public SHListView(Context context) {
		super(context);
	}

	public SHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int computeVerticalScrollOffset() {
		int scroll = super.computeVerticalScrollOffset();
		Lib.log("----:" +scroll);

		if (mScrollDirectionListener != null){
			// Reaching offset 0 fires onScrollTop once; the stored offset then becomes 0, so later
			// calls at the top stay quiet.
			if (scroll == 0 && mCurrentScrollOffset != scroll){
				mScrollDirectionListener.onScrollTop();
				mCurrentScrollOffset = scroll;
			} else if (Math.abs(mCurrentScrollOffset - scroll) >= mMinScrollOffset){
				if (mCurrentScrollOffset > scroll){
					mScrollDirectionListener.onScrollUp();
				} else if (mCurrentScrollOffset < scroll){
					mScrollDirectionListener.onScrollDown();
				}
				mCurrentScrollOffset = scroll;
			}
		}
		return scroll;
	}

	public void setScrollDirectionChangeListener(OnScrollDirectionChangeListener sl, int minScrollOffset){
		mScrollDirectionListener = sl;
		mMinScrollOffset = minScrollOffset;
	}

	public void addTopSpace(int px){
		View v = new View(getContext());
		v.setMinimumHeight(px);
		addHeaderView(v);
	}

}
