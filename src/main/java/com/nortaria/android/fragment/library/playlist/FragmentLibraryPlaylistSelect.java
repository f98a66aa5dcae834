/*
 * Lists playlists through LibraryPlaylistLoader in LIST_FOR_MUSICADD mode so the user can pick one
 * or more of them to receive the song ids passed to newInstance. Picking uses the adapter's
 * multi-select. Each selection change rebuilds the options menu, which shows a save action only
 * while at least one row is selected. Saving adds every passed song to each selected playlist,
 * sending the favorites entry through its own call, and then leaves the screen. Rows get equal
 * left and right insets, and the divider margins use the same pixel value.
 */
package com.nortaria.android.fragment.library.playlist;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryPlaylistSelectAdapter;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryPlaylistLoader;
import com.nortaria.android.models.Playlist;
import com.nortaria.library.utils.UIUtils;

import java.util.List;

public class FragmentLibraryPlaylistSelect extends DataLoaderRecyclerViewFragmentBase<Playlist> {

    private static final String PARAM = "SONGS";

    /**
     * Song ids to add; they are read from the arguments and passed to both the adapter and the
     * MusicUtils calls.
     */
    private long[] mSongs;

    /**
     * Pixel spacing computed from CELL_SPACE in onViewCreated; it is 0 before then, and both
     * divider margin hooks return it.
     */
    private int mCellSpaceDp;
    private final int CELL_SPACE = 10;

    public static FragmentLibraryPlaylistSelect newInstance(long[] songs) {
        FragmentLibraryPlaylistSelect f = new FragmentLibraryPlaylistSelect();

        // Supply song ids as an argument.
        Bundle args = new Bundle();
        args.putLongArray(PARAM, songs);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the arguments, which the fragment keeps across recreation, so the ids are not
        // lost.
        mSongs = getArguments().getLongArray(PARAM);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }


    @Override
    protected String onSetTitle() {
        return getString(R.string.title_add_to_playlist);
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryPlaylistLoader(getContext(), LibraryPlaylistLoader.PlayListMode.LIST_FOR_MUSICADD);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryPlaylistSelectAdapter(this.getContext(), mSongs);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected int onSetDividerLeftMargin() {
        return mCellSpaceDp;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpaceDp;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // After the base view setup, UIUtils.getPixelSize converts the constant 10 for this
        // context, and the result feeds both the item decoration and the divider margins.
        super.onViewCreated(view, savedInstanceState);

        //set cell space
        mCellSpaceDp =  UIUtils.getPixelSize(getActivity(), CELL_SPACE);

        //set separator space
        getRecyclerView().addItemDecoration(new SpacesItemDecoration(mCellSpaceDp)
        );

        // Only onSelected acts; start and clear leave the menu as it is.
        getAdapter().setOnMultiSelectListener(new RecyclerViewAdapterBase.OnMultiSelectListener() {
            @Override
            public void onStart() {
            }

            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the save item appears
            // or disappears with the selection count.
            @Override
            public void onSelected(boolean selectedAll) {
                //if anything selected, save btn appear
                invalidateOptionsMenu();
            }

            @Override
            public void onCleared() {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When there is no adapter or nothing is selected, no save item is inflated.
        if (getAdapter() != null) {
            if (getAdapter().getSelectedItemCount() > 0) {
                inflater.inflate(R.menu.save, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to consumed; only action_save is handled here, and everything else goes to the
        // base class.
        boolean consumed =true;

        if (item.getItemId() == R.id.action_save) {
            addSongsToPlaylist();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void addSongsToPlaylist() {
        // The selected entries are adapter positions, which getItem turns into Playlist objects.
        List<Integer> selectedItems = getAdapter().getSelectedItems();

        //loop selected playlist
        for (int i=0; i < selectedItems.size(); i++) {
            //add current selected
            Playlist playlist = (Playlist)getAdapter().getItem(selectedItems.get(i));

            //-4 is the favorites playlist
            if (playlist.mPlaylistId == -4){
                // The favorites entry goes through addSongsToFavorite instead of addToPlaylist
                // with its id.
                MusicUtils.addSongsToFavorite(getContext(), mSongs);
            } else {
                MusicUtils.addToPlaylist(getContext(), mSongs, playlist.mPlaylistId);
            }
        }

        // Runs after every selected playlist has been handled; with two playlists selected, each
        // receives the full mSongs array.
        getActivity().onBackPressed();
    }

    /**
     * Space item decoration
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        /**
         * Gives every item the same left and right inset and no top or bottom offset, so this
         * decoration adds no vertical gap.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = 0;
            outRect.top = 0;
        }
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // Only playlist creation and renames are listened for here.
        return new String[]{
                "com.nortaria.android.music.playlist.add",
                "com.nortaria.android.music.playlist.renamed",
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle intent) {
        // Both listened actions reload the list without calling the base handler; any other action
        // goes to super.
        if (action.equals("com.nortaria.android.music.playlist.add")) {
            refresh();
        } else if (action.equals("com.nortaria.android.music.playlist.renamed")) {
            refresh();
        } else {
            super.onBroadcastReceived(action, intent);
        }
    }

}
