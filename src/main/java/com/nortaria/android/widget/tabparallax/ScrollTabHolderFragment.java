/*
 * Gives list pages of a parallax-header screen a common base. The two fields are not assigned in
 * this class, so a subclass or its hosting screen fills them, and both ScrollTabHolder callbacks
 * are empty so a subclass overrides only those it needs.
 */
package com.nortaria.android.widget.tabparallax;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;

/**
 * A list page of a tabbed screen with a shared parallax header. Subclasses pass their list's
 * scrolling on to mScrollTabHolder, the screen that moves the header, while it is set (null means
 * no such screen). By default a page neither follows the others' scrolling nor adjusts its list.
 */
public class ScrollTabHolderFragment extends ListFragment implements ScrollTabHolder {

	/**
	 * Never assigned here; code that forwards scroll events must check it for null first.
	 */
	protected ScrollTabHolder mScrollTabHolder;

	/**
	 * An empty view as tall as the shared header, which a subclass puts at the top of its list so
	 * that the first row starts below the header; null while the screen has no such header.
	 */
	protected View mHeaderHolder;

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
	}
}
