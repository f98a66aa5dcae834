/*
 * Shows the library's genres as a dark list or grid that reloads whenever genres or song tags
 * change. onCreateLayoutManager reads the column count and cell spacing from resources and stores
 * them in two fields. The decoration, divider and margin hooks then read those fields. While the
 * content view exists, the fragment listens to the genre-rename and metadata-update controllers
 * and drops both listeners in onDetach. Genre-deleted broadcasts, successful tag updates and
 * renames all lead to refresh().
 */
package com.nortaria.android.fragment.library;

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
import com.nortaria.android.adapters.library.LibraryGenreAdapter;
import com.nortaria.android.controller.GenreRenameController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryGenreLoader;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

public class FragmentLibraryGenre extends DataLoaderRecyclerViewFragmentBase<Genre>
        implements GenreRenameController.OnGenreRenameListener,
        MetaDataUpdateController.OnMetaTagUpdateListener {

    /**
     * Column count and cell spacing both start at 0 and are filled in by onCreateLayoutManager.
     * Hooks that read them before it runs see a one-column layout with no spacing.
     */
    private int mColumnCnt;
    private int mCellSpacePixel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[] {
                "android.permission.READ_EXTERNAL_STORAGE",
        };
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryGenreLoader(getContext());
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        // The fifth argument is 2 for a grid and 0 for a single column. The decoration applies a
        // top offset to every row except the first.
        SpaceItemDecoration result = new SpaceItemDecoration(mColumnCnt, mCellSpacePixel, 0, mCellSpacePixel, mColumnCnt > 1 ? 2 : 0);
        result.applyTopOffset(true);
        result.applyFirstTopOffset(false);
        return result;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        mCellSpacePixel = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        mColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_small);
        // With a resource value of 3, this returns a three-column GridLayoutManager. With 1, it
        // falls back to the base layout manager.
        return mColumnCnt > 1 ? new GridLayoutManager(getContext(), mColumnCnt) :
                super.onCreateLayoutManager();
    }

    @Override
    protected boolean useDefaultDivider() {
        // A grid turns the default divider off; a single column keeps the base class's choice.
        // This depends on mColumnCnt already being set by onCreateLayoutManager.
        return mColumnCnt > 1 ? false :
                super.useDefaultDivider();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                result = true;
                break;
        }
        // Only the search item is handled here; every other item goes to the base class.
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryGenreAdapter(getContext());
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_message_2line;
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        ((TextView)emptyView.findViewById(R.id.txtLabel1)).setText(R.string.empty_no_songs_title);
        ((TextView)emptyView.findViewById(R.id.txtLabel2)).setText(R.string.empty_no_songs_message);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // Listeners are added once the content view exists and removed in onDetach. While
        // attached, this fragment receives every rename and tag-update callback from the shared
        // controllers.
        GenreRenameController.getInstance().addRenameListener(this);
        MetaDataUpdateController.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GenreRenameController.getInstance().removeRenameListener(this);
        MetaDataUpdateController.getInstance().removeListener(this);
    }

    @Override
    protected int onSetDividerLeftMargin() {
        // Dividers are inset on both sides by the same cell spacing used between grid cells.
        return mCellSpacePixel;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpacePixel;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/genrelist");
    }

    @Override
    protected String[] onSetBroadCastListener() {
        return new String[] {
                "com.nortaria.android.music.genre.deleted",
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle extras) {
        // Whatever action arrives, the base class handles it first and then the list reloads, so
        // every action in onSetBroadCastListener causes a refresh.
        super.onBroadcastReceived(action, extras);
        refresh();
    }

    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean success) {
        // Tag-update callbacks can arrive after the fragment is detached, so they are ignored
        // unless it is added. Failed updates also cause no reload.
        if(isAdded()) {
            if (success) {
                refresh();
            }
        }
    }

    @Override
    public void onRenamed(long genreID, String newGenreName) {
        // Reloads for any renamed genre ID, because a rename can also change how genres are listed
        // or merged.
        refresh();
    }
}
