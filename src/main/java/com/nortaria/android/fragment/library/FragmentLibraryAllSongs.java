/*
 * Lists every song in the local library. LibraryAllSongsLoader fills a LibraryAllSongsAdapter on
 * top of the shared library-songs base, with action mode on and the all-songs action menu. When
 * nothing is loaded, a two-line empty message shows the no-songs strings. The options menu holds
 * only search, which opens library search; any other item falls through to the base class.
 */
package com.nortaria.android.fragment.library;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryAllSongsAdapter;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryAllSongsLoader;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;

public class FragmentLibraryAllSongs extends BaseLibrarySongsFragment {

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean useActionMode() {
        return true;
    }

    @Override
    protected int onGetActionMenu() {
        // This menu resource applies to action mode, which useActionMode above turns on.
        return R.menu.action_mode_all_songs;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryAllSongsLoader(getContext());
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryAllSongsAdapter(getContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the search item from onCreateOptionsMenu would never be added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Logs each attach with the context and this instance.
        LogUtils.log("viewpager:onAttach:all songs:" + context + ":" +this);
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_message_2line;
    }

    @Override
    protected void onEmptyViewCreated(View view) {
        ((TextView)view.findViewById(R.id.txtLabel1)).setText(R.string.empty_no_songs_title);
        ((TextView)view.findViewById(R.id.txtLabel2)).setText(R.string.empty_no_songs_message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                result = true;
                break;
            default:
                // Ids other than search go to the base class, whose return value is passed on.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Records the songs page view each time the page becomes active.
        CommonUtils.setLogPageView(getActivity(), "/library/songs");
    }
}
