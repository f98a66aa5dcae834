/*
 * Lets the user pick songs from the library, one or several as set by Mode, and reports the choice
 * to an OnSongSelectListener. The list first shows recently played songs. Once the SearchView in
 * the options menu reports non-empty text, onGetLoader switches to a song search for that keyword
 * and refresh() reloads the list. The adapter calls back onSelected with the picked songs. That
 * method hides the keyboard, closes the surrounding dialog or HomeActivity's top content fragment,
 * and then hands the songs to the listener. Listener and mode stay null unless the fragment is
 * made through newInstance.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibrarySongSelectAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryPlaylistRecentPlayedLoader;
import com.nortaria.android.loader.library.LibrarySearchSongLoader;
import com.nortaria.android.models.Song;
import com.nortaria.android.utils.CommonUtils;

import java.util.List;

public class FragmentLibrarySongSelector extends DataLoaderRecyclerViewFragmentBase<Song> implements
        SearchView.OnQueryTextListener,
        RecyclerViewAdapterBase.OnSelectListener<Song> {

    /**
     * Assigned in setupSearchView and null until the options menu is built, so the submit and
     * select paths check it first.
     */
    private SearchView mSearchView;
    /**
     * While this is empty, onGetLoader loads recently played songs instead of search results.
     */
    private String mKeyword = "";

    /**
     * May be null; onSelected then still closes the selector but reports nothing.
     */
    private OnSongSelectListener mListener;
    /**
     * Handed unchanged to LibrarySongSelectAdapter in onCreateAdapter; SINGLE and MULTI are the
     * two choices.
     */
    private Mode mMode;

    public enum Mode {SINGLE, MULTI}

    /**
     * Sets the listener and mode directly on the new object rather than through fragment
     * arguments, so they live only on this instance.
     */
    public static synchronized FragmentLibrarySongSelector newInstance(OnSongSelectListener listener, Mode mode) {
        FragmentLibrarySongSelector f = new FragmentLibrarySongSelector();
        f.mListener = listener;
        f.mMode = mode;
        return f;
    }

    /**
     * Receives the songs picked in the adapter after the selector has started closing itself.
     */
    public interface OnSongSelectListener {
        void onSelected(List<Song> selectedSongs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * onQueryTextChange never stores empty text, so the recent list shows only until the first
     * character is typed; every later load is a search.
     */
    @Override
    protected Loader onGetLoader() {
        // Without a keyword, show the recently played list
        if (TextUtils.isEmpty(mKeyword))
            return new LibraryPlaylistRecentPlayedLoader(getContext(), -5L);
        else
            return new LibrarySearchSongLoader(getContext(), mKeyword);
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
        // Passing this fragment as the select listener routes the adapter's selections into
        // onSelected below.
        return new LibrarySongSelectAdapter(getContext(), mMode, this);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.msg_empty_search);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Logs a page view under this path each time the selector becomes active.
        CommonUtils.setLogPageView(getActivity(), "/library/song/select");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_view, menu);
        // The search view is set up after inflation and before the super call, so the search item
        // exists when it is looked up.
        setupSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search_view);
        // Expanding the action view opens the search box immediately when the menu appears.
        searchMenuItem.expandActionView();
        mSearchView = (SearchView) menu.findItem(R.id.menu_search_view).getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Uses the searchable configuration declared for the hosting activity's component.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The activity check guards getSystemService, because getActivity() returns null once the
        // fragment is detached.
        if (!TextUtils.isEmpty(query) && getActivity() != null) {
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                // Hiding the keyboard and clearing focus is all a submit does, because the list
                // already reloads on each change.
                mSearchView.clearFocus();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text is ignored, which keeps the last search results instead of returning to the
        // recently played list.
        if (TextUtils.isEmpty(newText))
            return false;
        mKeyword = TextUtils.isEmpty(newText) ? null : newText;

        // Must come after the assignment so the loader chosen by onGetLoader sees the new keyword.
        refresh();
        return true;
    }

    @Override
    public void onSelected(List<Song> selectedSongs) {
        if (mSearchView != null) {
            // The keyboard is hidden first, while the search view is still in place, and then the
            // selector is closed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }

        // Inside a DialogFragment the dialog is dismissed; otherwise, inside HomeActivity, the top
        // content fragment is closed. Under any other host nothing is closed.
        if (getParentFragment() != null && getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        }
        else if (getActivity() instanceof HomeActivity) {
            getHomeActivity().closeTopContentFragment();
        }

        // The listener receives the songs only after the close step.
        if (mListener != null)
            mListener.onSelected(selectedSongs);
    }

}
