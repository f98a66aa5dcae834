/*
 * Gives library song lists a shared screen on top of a loader-backed recycler view. A column-count
 * resource chooses grid or list layout, and the same count drives the cell spacing and whether the
 * default divider is used. Player broadcasts and tag-update results refresh play icons, patch a
 * visible row in place, or reload the whole list. Subclasses opt into multi-select through
 * useActionMode and onGetActionMenu; the chosen item then goes to onActionMenuItemClicked. The
 * adapter is cast to BaseLibrarySongsAdapter in several places, so subclasses must supply one.
 */
package com.nortaria.android.fragment.base;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.Song;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

public abstract class BaseLibrarySongsFragment extends DataLoaderRecyclerViewFragmentBase<Song> implements MetaDataUpdateController.OnMetaTagUpdateListener {

    /**
     * Assigned only in onCreateLayoutManager and then read by onGetSpaceItemDecoration and
     * useDefaultDivider; before it is assigned it is 0, which both treat as a single column.
     */
    private int mColumnCnt;
    private int mCellSpacePixel;

    /**
     * Hook that defaults to false, so onContentViewCreated installs no multi-choice listener
     * unless a subclass overrides it.
     */
    protected boolean useActionMode(){
        return false;
    }
    /**
     * The default of -1 fails the "> 0" test in onCreateActionMode, so no menu is inflated and the
     * action mode does not start.
     */
    @MenuRes
    protected int onGetActionMenu(){
        return -1;
    }
    /**
     * Runs after inflation but before the icon tint loop, so items a subclass adds here are tinted
     * too.
     */
    protected void onActionMenuCreated(Menu menu){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here so the spacing is ready before the layout manager, decoration and divider
        // margins ask for it.
        mCellSpacePixel = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
    }
    @Override
    protected String[] onGetPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
    /**
     * The cast throws ClassCastException if a subclass supplies any other adapter type.
     */
    protected long[] getAdapterSongIdList(){
        return ((BaseLibrarySongsAdapter)getAdapter()).getSongIdList();
    }
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // For example, a resource value of 2 gives a GridLayoutManager with two spans, and 1 or
        // less falls back to the superclass's layout manager.
        mColumnCnt= UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_small);
        if(mColumnCnt>1){
            return new GridLayoutManager(getContext(), mColumnCnt);
        }else {
            return super.onCreateLayoutManager();
        }
    }
    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        // The final argument is 2 for a grid and 0 for a single-column list; the column count and
        // spacing come from fields set earlier.
        SpaceItemDecoration spaceItemDecoration=new SpaceItemDecoration(mColumnCnt, mCellSpacePixel, 0, mCellSpacePixel, mColumnCnt>1?2:0);
        spaceItemDecoration.applyTopOffset(true);
        spaceItemDecoration.applyFirstTopOffset(false);
        return spaceItemDecoration;
    }

    @Override
    protected int onSetDividerLeftMargin() {
        return mCellSpacePixel;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpacePixel;
    }

    @Override
    protected boolean useDefaultDivider() {
        // In grid mode the default divider is turned off and the cell spacing separates items; a
        // list uses whatever the superclass decides.
        return mColumnCnt>1?false:super.useDefaultDivider();
    }
    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_message_2line;
    }
    @Override
    protected View onCreateEmptyView() {
        return super.onCreateEmptyView();
    }

    @Override
    protected void onEmptyViewCreated(View v) {
        // Both casts assume the layout returned by onGetEmptyViewLayout contains txtLabel1 and
        // txtLabel2 as TextViews.
        TextView txt1=((TextView)v.findViewById(R.id.txtLabel1));
        txt1.setText(R.string.empty_no_songs_title);
        TextView txt2=((TextView)v.findViewById(R.id.txtLabel2));
        txt2.setText(R.string.empty_no_songs_message);
    }
    @Override
    protected boolean useFabButton() {
        return true;
    }

    @Override
    protected void onFabButtonClicked(FloatingActionButton v) {
        // With an empty list nothing plays; otherwise every song id in the adapter is passed along
        // with start index 0.
        if(getAdapterSongIdList().length>0){
            MusicUtils.playAll(getContext(), getAdapterSongIdList(), 0, true);
        }
    }

    @Override
    protected Drawable onGetFabButtonIcon(Context c) {
        return UIUtils.getTintedDrawable(c, R.drawable.ic_shuffle_black_24dp, R.color.white);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        getRecyclerView().setHasFixedSize(true);
        // Registers this fragment so MetaDataUpdateController delivers results to
        // onMetaTagUpdateResult.
        MetaDataUpdateController.getInstance().addListener(this);
        if(useActionMode()) {
            setMultiChoiceModeEnable(true, false);
            setMultiChoiceModeListener(new ActionModeCallback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    boolean showmenu = false;
                    // When no menu resource is given, showmenu stays false and the action mode is
                    // not started.
                    if (onGetActionMenu() > 0) {
                        mode.getMenuInflater().inflate(onGetActionMenu(), menu);
                        onActionMenuCreated(menu);
                        //set icon color:
                        for (int i = 0; i < menu.size(); i++) {
                            Drawable drawable = menu.getItem(i).getIcon();
                            if (drawable != null) {
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable, getResources().getColor(R.color.menu_tintcolor));
                                menu.getItem(i).setIcon(drawable);
                            }
                        }
                        showmenu = true;
                    }
                    return showmenu;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return onActionMenuItemClicked(mode, item);
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, boolean hasChecked) {
                    if (useActionMode()) {
                        int checkedCount = getAdapter().getSelectedItemCount();
                        // For example, three checked rows give the title "3 Selected".
                        mode.setTitle(checkedCount + " Selected");
                    }
                }
            });
        }
    }
    @Override
    protected String[] onSetBroadCastListener() {
        return new String[]{
                "com.nortaria.android.music.playstatechanged",
                "com.nortaria.android.music.metachanged",
                "com.nortaria.android.metatag.converted"};
    }
    @Override
    protected void onBroadcastReceived(String intent, Bundle bundle) {
        // The superclass runs first; each action below then triggers a different update.
        super.onBroadcastReceived(intent, bundle);
        // A metadata change only updates the playing icon, a play-state change only updates the
        // play state, and a converted tag reloads the whole list.
        if(intent.equals("com.nortaria.android.music.metachanged")){
            updateItemPlayingIcon();
        }else if(intent.equals("com.nortaria.android.music.playstatechanged")){
            updateItemPlayState();
        }else if(intent.equals("com.nortaria.android.metatag.converted")){
            refresh();
        }

    }
    private void updateItemPlayingIcon(){
        BaseLibrarySongsAdapter adapter = (BaseLibrarySongsAdapter) getAdapter();
        adapter.updatePlayIcon();
    }
    private void updateItemPlayState(){
        BaseLibrarySongsAdapter adapter = (BaseLibrarySongsAdapter) getAdapter();
        adapter.updateItemPlayState();
    }

    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean success) {
        // Failed updates and results that arrive after the fragment is detached are ignored.
        if(isAdded() && success) {
            // Only on-screen rows are searched; if the song is not visible, the whole list is
            // reloaded instead of patched.
            int position=getVisibleSongPosition(localMusic.getId());
            if(position>=0) {
                getAdapter().update(localMusic.getSong(), position, true);
            }else {
                refresh();
            }
        }
    }

    protected int getVisibleSongPosition(long songid){
        // Searches only the rows between the first visible position and that position plus the
        // child count. For example, first=10 and five children give 10..15, and the end is clamped
        // to the last adapter index.
        int childCount=getLayoutManager().getChildCount();
        int firstItem=-1;
        if(getLayoutManager() instanceof LinearLayoutManager){
            firstItem=((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
        }else if(getLayoutManager() instanceof GridLayoutManager){
            firstItem=((GridLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
        }else if(getLayoutManager() instanceof StaggeredGridLayoutManager){
            //use the first visible position of the first span
            int[] items=((StaggeredGridLayoutManager)getLayoutManager()).findFirstVisibleItemPositions(null);
            if(items!=null && items.length>0) {
                firstItem=items[0];
            }
        }
        int lastItem=firstItem+childCount;
        // If no first position was found (an unrecognised layout manager or nothing visible), the
        // search is skipped and -1 is returned.
        if(firstItem>=0) {
            if (lastItem >= getAdapter().getItemCount()) {
                lastItem = getAdapter().getItemCount() - 1;
            }
            // The bound is inclusive, so one position beyond the visible children is also checked.
            for (int i = firstItem; i <= lastItem; i++) {
                if (((Song) getAdapter().getItem(i)).mSongId == songid) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Returns true for the five handled menu ids and false for any other id. The two
     * confirmation-dialog cases return true at once and finish the action mode only after the user
     * confirms.
     */
    protected boolean onActionMenuItemClicked(final ActionMode mode, MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.menu_music_add_queue:
                MusicUtils.addToQueue(getActivity(), ((BaseLibrarySongsAdapter) getAdapter()).getSelectedSongIds());
                // Selections are cleared before the action mode is finished, so the next action
                // mode starts with nothing selected.
                getAdapter().clearSelections(true);
                mode.finish();
                retval = true;
                break;
            case R.id.menu_music_playlist_add:
                NaviUtils.showPlaylistList((HomeActivity) getActivity(), ((BaseLibrarySongsAdapter) getAdapter()).getSelectedSongIds());
                getAdapter().clearSelections(true);
                mode.finish();
                retval = true;
                break;
            case R.id.menu_music_delete:
                CommonUtils.showConfirmDialog(getContext(), getString(R.string.dialog_title_delete_songs), getString(R.string.dialog_message_delete_songs), new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean ok) {
                        if (ok) {
                            // The selected ids are read when the user confirms, not when the item
                            // was tapped. removeSelectedItems must run before clearSelections,
                            // because it relies on the selection still being set.
                            MusicUtils.deleteTracks(getActivity(), ((BaseLibrarySongsAdapter) getAdapter()).getSelectedSongIds());
                            getAdapter().removeSelectedItems();
                            getAdapter().clearSelections(true);
                            mode.finish();
                        }
                    }
                });
                retval = true;
                break;
            case R.id.menu_music_add_to_favorite:
                // The ids are captured before clearSelections, which would otherwise empty the
                // selection.
                long[] idList=((BaseLibrarySongsAdapter) getAdapter()).getSelectedSongIds();
                MusicUtils.addSongsToFavorite(getContext(), idList);
                getAdapter().clearSelections(true);
                mode.finish();
                retval = true;
                break;
            case R.id.menu_music_remove_songs_from_favorite:
                CommonUtils.showConfirmDialog(getContext(), getString(R.string.dialog_title_confirm), getString(R.string.dialog_message_remove_songs_from_playlist), new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean ok) {
                        if (ok) {
                            long[] songIds = ((BaseLibrarySongsAdapter) getAdapter()).getSelectedSongIds();
                            // Each id is removed from FavoritesStore one at a time; the list
                            // itself is not reloaded here.
                            for (int i = 0; i < songIds.length; i++) {
                                FavoritesStore.getInstance(getContext()).remove(songIds[i]);
                            }
                            getAdapter().clearSelections(true);
                            mode.finish();
                        }
                    }
                });
                retval = true;
                break;
        }
        return retval;
    }
}
