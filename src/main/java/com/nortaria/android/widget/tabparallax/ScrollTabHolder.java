package com.nortaria.android.widget.tabparallax;

import android.widget.AbsListView;

/**
 * One side of a tabbed screen whose pages share a parallax header: a page reports its list's
 * scrolling with onScroll, and is asked with adjustScroll to line its list up with the header.
 */
public interface ScrollTabHolder {

	/**
	 * Scrolls the list so that its header holder shows scrollHeight pixels.
	 */
	void adjustScroll(int scrollHeight);

	/**
	 * The list of page pagePosition scrolled; the arguments are those of
	 * AbsListView.OnScrollListener.onScroll.
	 */
	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
