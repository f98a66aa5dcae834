/*
 * Lists local albums in a grid. LibraryAlbumLoader supplies Album rows to a LibraryAlbumAdapter,
 * with the column count read from a resource and shared with the spacing decoration. The screen
 * declares external-storage read as the permission it needs. Once the content view exists it
 * subscribes to ArtworkBulkUpdater. Each album id the updater reports is mapped to an adapter
 * position so only that cell is redrawn. A search menu item opens library search.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryAlbumAdapter;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryAlbumLoader;
import com.nortaria.android.models.Album;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

public class FragmentLibraryAlbum
        extends DataLoaderRecyclerViewFragmentBase<Album>
        implements ArtworkBulkUpdater.OnAlbumArtworkUpdateListener {

    /**
     * Set in onCreateLayoutManager and read in onGetSpaceItemDecoration. If the decoration were
     * requested first it would see the default of 0.
     */
    private int mGridColumnCnt;

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryAlbumLoader(getContext());
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.CUSTOM;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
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
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryAlbumAdapter(getContext());
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // For example, a resource value of 3 gives three album cells per row.
        mGridColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_normal);
        return new GridLayoutManager(getContext(), mGridColumnCnt);
    }

    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        int space = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        // The same column count is passed so that spacing lines up with the grid columns.
        return new SpaceItemDecoration(space, mGridColumnCnt);
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_message_2line;
    }

    /**
     * Fills the two-line empty layout with the no-songs title and message, the same texts the
     * all-songs screen uses.
     */
    @Override
    protected void onEmptyViewCreated(View view) {
        ((TextView)view.findViewById(R.id.txtLabel1)).setText(R.string.empty_no_songs_title);
        ((TextView)view.findViewById(R.id.txtLabel2)).setText(R.string.empty_no_songs_message);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // This tells the RecyclerView that item changes never resize it, so the single-item
        // updates below need no full relayout.
        getRecyclerView().setHasFixedSize(true);

        // for album artwork update by Bulk searching
        ArtworkBulkUpdater.getInstance().addListener(this);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Records the album-list page view each time the page becomes active.
        CommonUtils.setLogPageView(getActivity(), "/library/albumlist");
    }

    @Override
    public void onArtworkUpdated(long albumId) {
        // Artwork updates can arrive after detach, when there is no adapter state to redraw.
        if (isAdded()) {
            // A negative position means the album is not in this list, and nothing is redrawn. For
            // example, an id found at position 4 rebinds only cell 4.
            int position = ((LibraryAlbumAdapter)getAdapter()).getAlbumPosition(albumId);
            if (position >= 0) {
                getAdapter().notifyItemChanged(position);
            }
        }
    }
}
