/*
 * Shows the music library by folder in a recycler view, in one of two modes picked by a saved sort
 * option. Option 0 loads a folder tree that the user walks down into and back up out of; any other
 * value loads a flat list of folders. Loaded data goes from the chosen loader to onLoadFinished,
 * which hands it to LibraryFolderAdapter, and clicks return through onItemClicked to navigate,
 * open popups or start playback. mSortOption is read by loader choice, back handling, rename
 * handling and load results, so the sort dialog changes it and then calls refresh() to reload in
 * the new mode. Broadcasts about playback, metadata and folder renames keep the rows current, and
 * an artwork search result is applied to the folder remembered in mFolderSelected.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryFolderAdapter;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.folder.FolderTreeItem;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuFolder;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryFolderListLoader;
import com.nortaria.android.loader.library.LibraryFolderTreeLoader;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

import java.io.File;
import java.util.List;

public class FragmentLibraryFolder extends DataLoaderRecyclerViewFragmentBase<BaseRecyclerViewItemModel> implements RecyclerViewAdapterBase.OnItemClickListener, ImageSelectController.OnImageSelectListener, MetaDataUpdateController.OnMetaTagUpdateListener {

    /**
     * Value 0 is tree mode and any other value is flat-list mode. It is loaded from preferences in
     * onCreate and rewritten by the sort dialog.
     */
    private int mSortOption;
    /**
     * Folder whose popup started an artwork search. onSelected uses it and then sets it back to
     * null.
     */
    private File mFolderSelected;
    private int mCellSpacePixel;
    /**
     * Stays 0 until onCreateLayoutManager sets it. The space decoration and the divider choice
     * both read it.
     */
    private int mColumnCnt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and reused as the cell spacing in the decoration and as both divider margins.
        mCellSpacePixel = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        // With nothing saved yet the default is 0, so a first run opens in tree mode.
        mSortOption = PreferenceUtils.get(getContext(), "folder_sort_option_new", 0);
        // Without this call onCreateOptionsMenu is not called, and the sort and search items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // The count comes from a resource, so it can differ between device configurations. A count
        // of 1 keeps the base list layout.
        mColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_small);
        RecyclerView.LayoutManager layoutManager;
        if (mColumnCnt > 1) {
            GridLayoutManager manager = new GridLayoutManager(getContext(), mColumnCnt);
            layoutManager = manager;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // A subtitle row takes every span and sits on its own row as a header. With 3
                // columns it gets span 3, while every other row gets span 1.
                @Override
                public int getSpanSize(int position) {
                    // view type 1 spans the whole row
                    return getAdapter().getViewType(position) == LibraryFolderAdapter.VIEW_TYPE_SUBTITLE ? manager.getSpanCount() : 1;
                }
            });

        } else {
            layoutManager = super.onCreateLayoutManager();
        }


        return layoutManager;
    }

    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        // The last argument is 2 in grid mode and 0 for a single column. Horizontal spacing uses
        // the same pixel value as the dividers.
        SpaceItemDecoration decoration = new SpaceItemDecoration(mColumnCnt, mCellSpacePixel, 0, mCellSpacePixel, mColumnCnt > 1 ? 2 : 0);
        // Top offsets are requested for items, but not for the first one.
        decoration.applyTopOffset(true);
        decoration.applyFirstTopOffset(false);
        return decoration;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected String[] onGetPermissions() {
        // Listing folders and songs on shared storage needs read access to external storage.
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Loader onGetLoader() {
        // Checked each time a loader is requested, so a value set by the sort dialog takes effect
        // on the next load after refresh().
        return mSortOption == 0 ? new LibraryFolderTreeLoader(getContext()) : new LibraryFolderListLoader(getContext());
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryFolderAdapter(getContext());
    }

    @Override
    protected boolean useDefaultDivider() {
        // Grid cells are already separated by spacing, so dividers are turned off whenever there
        // is more than one column.
        if (mColumnCnt > 1)
            return false;
        return super.useDefaultDivider();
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

        // Results of tag edits arrive in onMetaTagUpdateResult through this registration.
        MetaDataUpdateController.getInstance().addListener(this);

        getAdapter().setOnItemClickListener(this);
        // Turns on multi-selection of rows. The callback below fills the action mode menu and
        // keeps its title current.
        setMultiChoiceModeEnable(true, false);
        setMultiChoiceModeListener(new RecyclerViewFragmentBase.ActionModeCallback() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return onActionMenuItemClicked(mode, item);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                int menuRes = R.menu.action_mode_songs_default;

                if (menuRes > 0) {
                    mode.getMenuInflater().inflate(menuRes, menu);

                    // Each icon is wrapped before tinting so that DrawableCompat.setTint also
                    // works on platform versions without native drawable tinting. Items without an
                    // icon are skipped.
                    for (int i = 0; i < menu.size(); i++) {
                        Drawable drawable = menu.getItem(i).getIcon();
                        if (drawable != null) {
                            drawable = DrawableCompat.wrap(drawable);
                            DrawableCompat.setTint(drawable, getResources().getColor(R.color.menu_tintcolor));
                            menu.getItem(i).setIcon(drawable);
                        }
                    }

                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, boolean checked) {
                // The title shows the live count, for example "3 Selected" after a third row is
                // checked.
                int checkedCount = getAdapter().getSelectedItemCount();
                mode.setTitle(checkedCount + " Selected");
            }

        });


    }

    /**
     * Returns false without consuming the press while the slide-up layout is expanded. In tree
     * mode with content showing, it moves up one level and consumes the press. At the root, where
     * the parent is null, it falls through to the base class.
     */
    @Override
    public boolean onBackPressed() {
        if (getSupportActivity().isSlideUpLayoutExpanded()) {
            return false;
        } else {
            // Only tree mode has levels to climb. The flat list goes straight to the base class.
            if (isContentViewVisible() && mSortOption == 0) {
                if (getAdapter() == null || ((LibraryFolderAdapter) getAdapter()).getFolderTree() == null) {
                    return false;
                } else {
                    // A null parent means the root is shown, so the press is passed on.
                    FolderTreeItem folder = ((LibraryFolderAdapter) getAdapter()).getFolderTree().getParent();
                    if (folder != null) {
                        ((LibraryFolderAdapter) getAdapter()).setFolderTree(folder);
                        return true;
                    }
                }
            }
        }

        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getView().setOnKeyListener(null);
    }

    /**
     * Returns true for the items it handles and false otherwise. Queue, playlist and favorite
     * actions act at once and close the mode. Delete and remove-from-favorites first wait for a
     * confirm dialog, and the mode stays open if the user declines.
     */
    protected boolean onActionMenuItemClicked(final ActionMode mode, MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_music_add_queue: {
                // Selected song ids are collected before the selection is cleared. Clearing first
                // would leave nothing to queue.
                MusicUtils.addToQueue(getActivity(), ((LibraryFolderAdapter) getAdapter()).getSelectedSongIds());
                getAdapter().clearSelections(true);
                mode.finish();
                break;
            }
            case R.id.menu_music_playlist_add: {
                // The activity is cast to HomeActivity, so this fragment must be hosted by one.
                NaviUtils.showPlaylistList((HomeActivity) getActivity(), ((LibraryFolderAdapter) getAdapter()).getSelectedSongIds());
                getAdapter().clearSelections(true);
                mode.finish();
                break;
            }

            case R.id.menu_music_delete: {
                CommonUtils.showConfirmDialog(getContext(), getString(R.string.dialog_title_delete_songs), getString(R.string.dialog_message_delete_songs), new CommonUtils.ConfirmDialogResultListener() {
                            @Override
                            public void onClick(boolean confirm) {
                                if (confirm) {
                                    // Tracks are deleted first, then their rows are removed while
                                    // the selection still marks them. Only after that is the
                                    // selection cleared.
                                    MusicUtils.deleteTracks(getActivity(), ((LibraryFolderAdapter) getAdapter()).getSelectedSongIds());
                                    getAdapter().removeSelectedItems();
                                    getAdapter().clearSelections(true);

                                    if (mSortOption == 0) {
                                    }

                                    mode.finish();
                                }
                            }
                        }
                );

                break;
            }
            case R.id.menu_music_add_to_favorite: {

                // Ids are captured before clearSelections empties the selection.
                long[] songs = ((LibraryFolderAdapter) getAdapter()).getSelectedSongIds();
                MusicUtils.addSongsToFavorite(getContext(), songs);

                getAdapter().clearSelections(true);
                mode.finish();
                break;
            }
            case R.id.menu_music_remove_songs_from_favorite: {
                CommonUtils.showConfirmDialog(getContext(), getString(R.string.dialog_title_confirm), getString(R.string.dialog_message_remove_songs_from_playlist), new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean confirm) {
                        if (confirm) {
                            long[] songIds = ((LibraryFolderAdapter) getAdapter()).getSelectedSongIds();
                            // Each selected id is removed from the favorites store one at a time.
                            // The rows in this list are left in place.
                            for (int i = 0; i < songIds.length; i++) {
                                FavoritesStore.getInstance(getContext()).remove(songIds[i]);
                            }
                            getAdapter().clearSelections(true);
                            mode.finish();
                        }
                    }
                });
                break;
            }
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * The adapter's mode is set before any data, so rows are built for the current sort option.
     */
    @Override
    public void onLoadFinished(Loader<List<BaseRecyclerViewItemModel>> loader, List<BaseRecyclerViewItemModel> data) {
        ((LibraryFolderAdapter) getAdapter()).setMode(mSortOption);
        if (mSortOption == 0) {
            // In tree mode the result holds the root FolderTreeItem at index 0. An empty result
            // shows the empty view when displayEmptyView() allows it.
            if (data.isEmpty() && displayEmptyView()) {
                showEmptyView();
            } else {
                ((LibraryFolderAdapter) getAdapter()).setFolderTree((FolderTreeItem) data.get(0));
                showContentView();
            }
        } else {
            // Flat mode resets the adapter with init() and then lets the base class take the list.
            getAdapter().init();
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/folderlist");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_folder, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_sort:
                // The dialog opens with the current option checked. Picking an index from
                // folder_sort_options stores it in both the field and preferences, then reloads so
                // onGetLoader picks the matching loader. Index 0 means tree mode.
                CommonUtils.showChoiceDialogs(
                        getContext(),
                        getString(R.string.dialog_title_sort),
                        getResources().getStringArray(R.array.folder_sort_options),
                        mSortOption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSortOption = which;
                                PreferenceUtils.set(getContext(), "folder_sort_option_new", which);
                                refresh();

                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }
                );
                break;

            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Dispatches on the row's view type, and isLongClick is never read. In each row type, the
     * submenu button opens a popup, and any other tap runs the default action. A flat folder opens
     * its songs, a tree node becomes the shown level, and a song plays the current level from that
     * song. The remaining row type offers parent-folder and shuffle controls.
     */
    @Override
    public void onItemClicked(View v, int position, boolean isLongClick) {

        final LibraryFolderAdapter adapter = (LibraryFolderAdapter) getAdapter();
        if (getAdapter().getViewType(position) == LibraryFolderAdapter.VIEW_TYPE_FOLDER) {
            final Folder folder = (Folder) getAdapter().getItem(position);
            if (v.getId() == R.id.btnSubmenu) {
                PopupmenuFolder popup = new PopupmenuFolder(this, v, folder.getFolder(), new PopupmenuFolder.OnMenuClickListener() {
                    @Override
                    public void onMenuSelected(File folder, int menuItem) {
                        switch (menuItem) {
                            case R.id.menu_music_artwork_download:
                                mFolderSelected = folder;
                                // The folder name is the search text, and this fragment is the
                                // listener, so the chosen image comes back to onSelected.
                                NaviUtils.showArtworkSearch(((HomeActivity) getContext()), "", folder.getName(), FragmentLibraryFolder.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
                popup.show();
            } else {
                ((HomeActivity) getContext()).addContentFragment(FragmentLibraryFolderSongs.newInstance(folder), "library_folder_songs");
            }
        } else if (getAdapter().getViewType(position) == LibraryFolderAdapter.VIEW_TYPE_TREE) {
            FolderTreeItem item = (FolderTreeItem) getAdapter().getItem(position);
            if (v.getId() == R.id.btnSubmenu) {
                PopupmenuFolder popup = new PopupmenuFolder(this, v, item.getFolder(), new PopupmenuFolder.OnMenuClickListener() {
                    @Override
                    public void onMenuSelected(File folder, int menuItem) {
                        switch (menuItem) {
                            case R.id.menu_music_artwork_download:
                                mFolderSelected = folder;
                                NaviUtils.showArtworkSearch(((HomeActivity) getContext()), "", folder.getName(), FragmentLibraryFolder.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
                popup.show();
            } else {
                ((LibraryFolderAdapter) getAdapter()).setFolderTree(item);
                // Scrolls back to the top so the new level starts at its first row rather than at
                // the old scroll offset.
                getRecyclerView().getLayoutManager().scrollToPosition(0);
            }
        } else if (getAdapter().getViewType(position) == LibraryFolderAdapter.VIEW_TYPE_SONG) {
            final Song song = (Song) getAdapter().getItem(position);
            if (v.getId() == R.id.btnSubmenu) {
                // When the popup reports a delete, only that song's row is dropped from the
                // adapter.
                new PopupmenuSong(getContext(), v, null, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                    @Override
                    public void onDeleted() {
                        getAdapter().remove(song);
                    }
                }).show();
            } else {
                // Builds the id list of every song in the shown tree level and finds the clicked
                // song's index. For example, ids [11, 42, 7] with 42 tapped give initPosition 1.
                // If an id repeats, the last match wins, and an id not found leaves the start at
                // 0.
                long[] list = new long[adapter.getFolderTree().getSongs().size()];
                int initPosition = 0;
                for (int i = 0; i < adapter.getFolderTree().getSongs().size(); i++) {
                    list[i] = adapter.getFolderTree().getSongs().get(i).mSongId;
                    if (list[i] == song.mSongId) {
                        initPosition = i;
                    }
                }

                MusicUtils.playAll(getContext(), list, initPosition);
            }
        } else {
            // The parent-folder control climbs one level. The shuffle control plays every song in
            // the shown folder from index 0 with the shuffle flag set.
            if (v.getId() == R.id.viewGroupParentDir) {
                adapter.setFolderTree(adapter.getFolderTree().getParent());
            } else if (v.getId() == R.id.viewGroupShuffle) {
                MusicUtils.playAll(getContext(), MusicUtils.getSongListInFolder(getContext(), adapter.getFolderTree().getFolder()), 0, true);
            }
        }
    }


    /**
     * In tree mode the shown level is patched in place. Only a direct subfolder whose path equals
     * the old absolute path is updated, with its whole subtree rewritten, and the loop stops at
     * the first match. A renamed folder deeper or elsewhere leaves the view unchanged. Flat mode
     * simply reloads.
     */
    private void onFolderRenamed(File oldFile, File newFile) {

        if (mSortOption == 0) {
            FolderTreeItem treeItem;
            LibraryFolderAdapter adapter = ((LibraryFolderAdapter) getAdapter());
            treeItem = adapter.getFolderTree();

            for (int i = 0; i < treeItem.getSubFolders().size(); i++) {
                if (treeItem.getSubFolders().get(i).getPath().equals(oldFile.getAbsolutePath())) {
                    renameFolderTree(treeItem.getSubFolders().get(i), oldFile.getAbsolutePath(), newFile.getAbsolutePath());
                    getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        } else {
            refresh();
        }
    }

    /**
     * Recurses depth first, handing every node in the subtree the same old and new paths so each
     * node's renameFolder can update its own path.
     */
    private void renameFolderTree(FolderTreeItem treeItem, String oldPath, String newPath) {
        treeItem.renameFolder(oldPath, newPath);
        for (int i = 0; i < treeItem.getSubFolders().size(); i++) {
            renameFolderTree(treeItem.getSubFolders().get(i), oldPath, newPath);
        }
    }

    /**
     * These actions are the ones onBroadcastReceived tells apart.
     */
    @Override
    protected String[] onSetBroadCastListener() {
        return new String[]{
                "com.nortaria.android.music.playstatechanged",
                "com.nortaria.android.music.metachanged",
                "com.nortaria.android.metatag.converted",
                "com.nortaria.android.folder.updated"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {
        // Folder renames carry the old and new paths as the string extras "oldFile" and "newFile".
        if (action.equals("com.nortaria.android.folder.updated")) {
            File oldFile = new File(bundle.getString("oldFile"));
            File newFile = new File(bundle.getString("newFile"));
            onFolderRenamed(oldFile, newFile);
        } else if (action.equals("com.nortaria.android.music.metachanged")) {
            // A metadata change refreshes the playing-song icon, and a play-state change refreshes
            // the play state. A tag conversion reloads all data, because any row may have changed.
            updateItemPlayingIcon();
        } else if (action.equals("com.nortaria.android.music.playstatechanged")) {
            updateItemPlayState();
        } else if (action.equals("com.nortaria.android.metatag.converted")) {
            refresh();
        }
    }

    private void updateItemPlayingIcon() {
        LibraryFolderAdapter adapter = (LibraryFolderAdapter) getAdapter();
        adapter.updatePlayIcon();
    }

    private void updateItemPlayState() {
        LibraryFolderAdapter adapter = (LibraryFolderAdapter) getAdapter();
        adapter.updateItemPlayState();
    }


    /**
     * The thumbnail is ignored and only the url is applied, to the folder saved when the popup
     * started the search. The field is cleared afterwards, so a later result with no pending
     * folder does nothing.
     */
    @Override
    public void onSelected(String thumbnail, String url) {
        if (mFolderSelected != null) {
            ArtworkBulkUpdater.getInstance().updateFolder(mFolderSelected, url);
        }
        mFolderSelected = null;
    }

    /**
     * Results are ignored once the fragment is detached or when the update failed. A negative
     * position means the song is not among the current rows.
     */
    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean success) {
        if (isAdded()) {
            if (success) {
                LibraryFolderAdapter adapter = (LibraryFolderAdapter) getAdapter();
                int position = adapter.getSongPosition(localMusic.getId());
                if (position >= 0) {
                    adapter.update(localMusic.getSong(), position, true);
                }
            }
        }
    }
}
