/*
 * Shows library search results in a dark list filled by a LibrarySearchLoader built from the
 * current keyword. The options menu inflates an expanded SearchView and makes this fragment its
 * query listener. Each non-empty text change stores the text in mKeyword and calls refresh().
 * onGetLoader reads mKeyword, so the keyword has to be set before refresh() for the new load to
 * use it. Submitting only hides the keyboard and drops focus, because results already follow
 * typing.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibrarySearchAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibrarySearchLoader;
import com.nortaria.android.models.music.MusicSearch;
import com.nortaria.android.utils.CommonUtils;

public class FragmentLibrarySearch extends DataLoaderRecyclerViewFragmentBase<MusicSearch> implements SearchView.OnQueryTextListener {

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, which is why
     * onQueryTextSubmit checks it.
     */
    private SearchView mSearchView;

    /**
     * Read by onGetLoader. It starts empty, so a load run before any typing uses an empty query;
     * onQueryTextChange only ever replaces it with non-empty text.
     */
    String mKeyword = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no SearchView exists to drive the
        // search.
        setHasOptionsMenu(true);
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_view, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search_view);
        // Expanding the action view opens the search box at once instead of leaving only the
        // search icon.
        searchMenuItem.expandActionView();
        mSearchView = (SearchView) menu.findItem(R.id.menu_search_view).getActionView();
        mSearchView.setOnQueryTextListener(this);

        // Get the searchable information from the SearchManager.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Looks up the searchable configuration declared for the hosting activity's component and
        // hands it to the SearchView.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);

    }

    @Override
    protected Loader onGetLoader() {
        // A new loader is built for each load with whatever mKeyword holds at that moment.
        return new LibrarySearchLoader(getContext(), mKeyword);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    public boolean useToolbar() {
        return true;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibrarySearchAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.msg_empty_search);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Logs a page view under this path each time the fragment becomes active.
        CommonUtils.setLogPageView(getActivity(), "/library/search");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit returns false, so the SearchView falls back to its default handling; a
        // non-empty one is consumed here.
        if (!TextUtils.isEmpty(query)) {
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mSearchView.clearFocus();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the box returns early, so the keyword and the shown results stay those of the
        // last non-empty text. For example, typing "ab" and then deleting both characters leaves
        // the results for "a".
        if (TextUtils.isEmpty(newText))
            return false;
        mKeyword = TextUtils.isEmpty(newText) ? null : newText;

        // Must follow the assignment so that the loader created for this refresh sees the new
        // text.
        refresh();
        return true;
    }
}
