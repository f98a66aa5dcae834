/*
 * Shows every library artist in a dark list or grid, fed through the
 * DataLoaderRecyclerViewFragmentBase hooks by LibraryArtistListLoader and
 * LibraryArtistListAdapter. onCreate caches the cell spacing and onCreateLayoutManager picks the
 * column count. The decoration and divider hooks read both values, so the layout manager has to be
 * created before they are called. A two-line empty message shows when nothing loads, and an
 * artist-updated broadcast triggers a refresh.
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
import com.nortaria.android.adapters.library.LibraryArtistListAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryArtistListLoader;
import com.nortaria.android.models.Artist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

/**
 * Fragment to show artist list
 */
public class FragmentLibraryArtistList extends DataLoaderRecyclerViewFragmentBase<Artist> {

    private int mCellSpacePixel;
    /**
     * Set only in onCreateLayoutManager; until then it is 0, which every mColumnCnt > 1 check
     * treats as a single column.
     */
    private int mColumnCnt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCellSpacePixel = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);

        setHasOptionsMenu(true);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryArtistListLoader(getContext());
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {

        // grid
        mColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_small);
        // Example: a resource value of 3 gives a three-column GridLayoutManager, while 1 falls
        // back to the base class's layout manager.
        return (mColumnCnt > 1) ? new GridLayoutManager(getContext(), mColumnCnt) : super.onCreateLayoutManager();
    }

    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        // The spacing values come from mCellSpacePixel, and the last argument is 2 in grid mode
        // and 0 for a single column.
        SpaceItemDecoration decoration = new SpaceItemDecoration(mColumnCnt, mCellSpacePixel, 0, mCellSpacePixel, (mColumnCnt > 1) ? 2 : 0);
        decoration.applyTopOffset(true);
        decoration.applyFirstTopOffset(false);
        return decoration;
    }

    @Override
    protected boolean useDefaultDivider() {
        // Grids rely on the spacing decoration alone; a single column keeps whatever divider the
        // base class chooses.
        return (mColumnCnt > 1) ? false : super.useDefaultDivider();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        // The search item is added first, then the base class may add its own items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that the search branch reports the item as handled; any other item
        // takes the base class's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryArtistListAdapter(getContext());
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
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
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        getRecyclerView().setHasFixedSize(true);   // adapter changes don't change the RecyclerView's own size
    }

    @Override
    protected int onSetDividerLeftMargin() {
        // Both divider margins equal the cell spacing, so single-column dividers are inset equally
        // on each side.
        return mCellSpacePixel;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpacePixel;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Records a page view under the path /library/artistlist after the base activation work.
        CommonUtils.setLogPageView(getActivity(), "/library/artistlist");
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // Only this action is subscribed; onBroadcastReceived reloads on it without checking the
        // action or its data.
        return new String[]{
                "com.nortaria.android.music.artist.updated"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        refresh();
    }
}
