/*
 * Searches for images for one song across tabs, starting from a keyword built from the artist and
 * title passed to newInstance. The first tab searches by artist alone, and every other tab gets
 * both artist and title. The search view in the options menu opens pre-filled with the keyword.
 * Submitting a non-empty query closes the keyboard and pushes the new text to each tab fragment
 * that exists.
 */
package com.nortaria.android.fragment.metatag;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;

public class FragmentImageSearch extends TabLayoutFragmentBase implements SearchView.OnQueryTextListener {

	private static final String PARAM_ARTIST = "ARTIST";
	private static final String PARAM_TITLE = "TITLE";
	private String mArtist;
	private String mTitle;
	private String mKeyword;
	private SearchView mSearchView;

	public static FragmentImageSearch newInstance(String artist, String title) {

		FragmentImageSearch fragment = new FragmentImageSearch();
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putString(PARAM_ARTIST, artist);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArtist = getArguments().getString(PARAM_ARTIST);
		mTitle = getArguments().getString(PARAM_TITLE);
		// The keyword joins the two values with " - ", e.g. artist "A" and title "B" give "A - B";
		// a null value appears as the text "null".
		mKeyword = mArtist + " - " + mTitle;
		setHasOptionsMenu(true);
	}
	
	@Override
	protected String onSetTitle() {
		return mArtist + " - " + mTitle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_view, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.menu_search_view);
		// The action view is expanded when the menu is built, so the search field is open from the
		// start rather than hidden behind an icon.
		searchMenuItem.expandActionView();
		
		mSearchView = (SearchView) searchMenuItem.getActionView();
		// false fills in the keyword without submitting it, and clearFocus keeps the keyboard from
		// opening right away.
		mSearchView.setQuery(mKeyword, false);
		mSearchView.clearFocus();
		mSearchView.setOnQueryTextListener(this);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
		// Setting the activity's searchable info gives the SearchView what it needs for its
		// default search handling when the listener returns false.
		mSearchView.setSearchableInfo(searchableInfo);

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	protected FragmentBase getTabFragment(int pos) {

		FragmentBase fragment;

		// Position 0 gets only the artist; every other position builds the web view tab with both
		// artist and title.
		switch (pos) {
		case 0:
			fragment = FragmentImageSearchiTunes.newInstance(mArtist);
			break;
		default:
			fragment = FragmentImageSearchWebView.newInstance(mArtist, mTitle);
			break;
		}
		return fragment;
	}

	@Override
	protected String[] getTabTitles() {
		return getResources().getStringArray(R.array.tab_image_search);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		boolean result = false;

		// An empty query returns false, leaving it to the SearchView's default handling; a
		// non-empty one is handled here and returns true.
		if (!TextUtils.isEmpty(query)) {
			// close keyboard
			if (mSearchView != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Passing the search view's window token hides the soft keyboard that was
					// opened for typing in it.
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				mSearchView.clearFocus();
			}

			updateQuery(query);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true for non-empty text tells the SearchView the change was handled; for empty
		// text it falls back to its default behaviour.
		return !TextUtils.isEmpty(newText);
	}

	private void updateQuery(String query) {

		if (getViewPagerAdapter() != null) {
			for (int i = 0; i < getViewPagerAdapter().getCount(); i++) {

				// getFragment can return null for a tab that has not been created, and such
				// positions are skipped; each existing tab gets the query through its own
				// setKeyword.
				FragmentBase fragment = getViewPagerAdapter().getFragment(i);
				if (fragment != null) {
					if (fragment instanceof FragmentImageSearchiTunes) {
						((FragmentImageSearchiTunes) fragment).setKeyword(query);
					} else if (fragment instanceof FragmentImageSearchWebView) {
						((FragmentImageSearchWebView) fragment).setKeyword(query);
					}
				}

			}
		}
	}

}
