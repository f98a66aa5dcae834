/*
 * Shows the device's playlists as a dark grid with no default divider, loading them through
 * LibraryPlaylistLoader in LIST mode once READ_EXTERNAL_STORAGE is granted. The options menu
 * offers library search and creating a new playlist. The base class drives the flow, calling the
 * overridden hooks for the layout manager, spacing, loader, adapter and permissions, and passing
 * on the broadcasts this fragment registers for. Those broadcasts keep the grid current: a removed
 * playlist is dropped from the adapter directly, and additions, renames and song changes reload
 * the data.
 */
package com.nortaria.android.fragment.library.playlist;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryPlaylistAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryPlaylistLoader;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

public class FragmentLibraryPlaylist extends DataLoaderRecyclerViewFragmentBase<Playlist> {

    /**
     * Column count read from resources in onCreateLayoutManager; it stays 0 until that hook runs,
     * and onGetSpaceItemDecoration reads it so the spacing matches the grid.
     */
    private int mGridColumnCnt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // The count comes from an integer resource, so it can change with the resource
        // configuration, and it is stored before the grid is built so the decoration can reuse it.
        mGridColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_playlist);
        return new GridLayoutManager(getContext(), mGridColumnCnt);
    }

    //grid space
    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        int CELL_SPACE =  UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        // Gives the decoration the pixel spacing plus the column count stored by
        // onCreateLayoutManager.
        return new SpaceItemDecoration(CELL_SPACE, mGridColumnCnt);
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryPlaylistLoader(getContext(), LibraryPlaylistLoader.PlayListMode.LIST);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected boolean useDefaultDivider() {
        return false;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryPlaylistAdapter(this.getContext());
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.music_playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so both handled items report the click as consumed; any other item falls
        // through to the base class, and its answer is returned.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                break;
            case R.id.menu_music_playlist_add:
                NaviUtils.showCreateNewPlaylist((HomeActivity) getActivity());
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Records the page view whenever the base class reports this fragment as active.
        CommonUtils.setLogPageView(getActivity(), "/library/playlist/list");
    }

    @Override
    protected String[] onSetBroadCastListener() {
        LogUtils.log("playlist:onSetBroadCastListener");

        // Actions the base class listens for on this fragment's behalf; onBroadcastReceived below
        // reacts to each of these five.
        return new String[]{
                "com.nortaria.android.music.playlist.renamed",
                "com.nortaria.android.music.playlist.add",
                "com.nortaria.android.music.playlist.removed",
                "com.nortaria.android.music.playlist.song.add",
                "com.nortaria.android.music.playlist.song.removed",
        };
    }

    @Override
    protected void unregisterReceiver() {
        super.unregisterReceiver();

        LogUtils.log("playlist:unregisterReceiver");
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle intent) {
        // The base handler runs first for every action, and the playlist-specific reactions
        // follow.
        super.onBroadcastReceived(action, intent);

        LogUtils.log(action);

        if (action.equals("com.nortaria.android.music.playlist.removed")) {
            // The removal is applied in place by the playlist id from the "ID" extra, with no
            // reload; if there is no adapter yet, nothing happens.
            long playlistId = intent.getLong("ID");
            if (getAdapter() != null) {
                ((LibraryPlaylistAdapter) getAdapter()).removePlaylistById(playlistId);
            }
        } else if (action.equals("com.nortaria.android.music.playlist.add")) {
            // New and renamed playlists are picked up by reloading the list through the loader.
            refresh();
        } else if (action.equals("com.nortaria.android.music.playlist.renamed")) {
            refresh();
        } else if (action.equals("com.nortaria.android.music.playlist.song.add")) {
            // Songs added to or removed from a playlist also reload the grid, but through
            // refreshDelayed instead of refresh.
            refreshDelayed();
        } else if (action.equals("com.nortaria.android.music.playlist.song.removed")) {
            refreshDelayed();
        }
    }

}
