/*
 * Shows the songs of one playlist chosen by its id. Fixed negative ids mark built-in lists: -4
 * favorites, -1 last added, -5 recently played, and any other id uses LibraryPlaylistSongsLoader.
 * The id selects the loader, loader id, action-mode menu, options menu and play-all call. It is
 * also compared with broadcast extras so that only changes to this playlist touch the list. For
 * last added, a date-range choice is loaded from preferences in onCreate, changed through a choice
 * dialog, saved back and followed by a reload. Drag and drop is off, and the play, queue and
 * shuffle options close the screen afterwards.
 */
package com.nortaria.android.fragment.library.playlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibrarySystemPlaylistSongsAdapter;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryPlaylistFavoriteLoader;
import com.nortaria.android.loader.library.LibraryPlaylistLastAddedLoader;
import com.nortaria.android.loader.library.LibraryPlaylistRecentPlayedLoader;
import com.nortaria.android.loader.library.LibraryPlaylistSongsLoader;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentLibrarySystemPlaylistSongs extends BaseLibrarySongsFragment {

    /**
     * Set once from the arguments in onCreate; nearly every branch below compares against it.
     */
    private long mPlaylistId;
    private String mPlaylistName;

    /**
     * Dialog position and range in seconds for the last-added filter; they are loaded only for id
     * -1 and otherwise stay 0.
     */
    private int mDateFilterSelected;
    private long mDateRange;

    public static FragmentLibrarySystemPlaylistSongs newInstance(Playlist playlist) {
        FragmentLibrarySystemPlaylistSongs f = new FragmentLibrarySystemPlaylistSongs();

        // Supply playlist id and name as arguments.
        Bundle args = new Bundle();
        // The keys "id" and "name" must match the ones read in onCreate.
        args.putLong("id", playlist.mPlaylistId);
        args.putString("name", playlist.mPlaylistName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mPlaylistId = getArguments().getLong("id");
        mPlaylistName = getArguments().getString("name");

        //-1 is the last added playlist; default range is 28 days in seconds
        if (mPlaylistId == -1) {
            // The defaults, position 5 and 2419200 seconds, are the same pair the dialog's case 5
            // sets, so without a saved choice the filter starts on that option.
            mDateFilterSelected = PreferenceUtils.get(getContext(), "library_lastadded_date_filter_selected_position", 5);
            mDateRange = PreferenceUtils.get(getContext(), "library_lastadded_date_filter_value", 2419200L);
        }
    }

    @Override
    protected String onSetTitle() {
        return mPlaylistName;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/playlist/songs");
    }

    @Override
    protected boolean allowDragDrop() {
        //system playlists can't use drag and drop
        return false;
    }

    @Override
    protected int getLoaderId() {
        // Narrows the id to int so each playlist gets its own loader id, such as -4 for favorites
        // and -1 for last added.
        return (int) mPlaylistId;
    }

    /**
     * The nested conditional checks favorites, then last added, then recently played; an id of 12,
     * for example, falls through to LibraryPlaylistSongsLoader with 12.
     */
    @Override
    protected Loader onGetLoader() {
        //-4: favorites, -1: last added, -5: recently played
        return (mPlaylistId == -4L) ? new LibraryPlaylistFavoriteLoader(this.getContext(), mPlaylistId) :
                (mPlaylistId == -1L) ? new LibraryPlaylistLastAddedLoader(this.getContext(), mPlaylistId) :
                        (mPlaylistId == -5L) ? new LibraryPlaylistRecentPlayedLoader(this.getContext(), mPlaylistId) :
                                new LibraryPlaylistSongsLoader(this.getContext(), mPlaylistId);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter gets a Playlist rebuilt from the id and name arguments.
        return new LibrarySystemPlaylistSongsAdapter(this.getContext(), new Playlist(mPlaylistId, mPlaylistName));
    }

    //************************
    /* Start action mode */
    //************************
    @Override
    protected boolean useActionMode() {
        return true;
    }

    @Override
    protected int onGetActionMenu() {
        // Any id other than -4 or -1, ordinary playlists included, gets the recently-played action
        // menu.
        return (mPlaylistId == -4L) ? R.menu.action_mode_playlist_favorite :
                (mPlaylistId == -1L) ? R.menu.action_mode_playlist_recently_added : R.menu.action_mode_playlist_recently_played;
    }


    /** Create option menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Last added gets its own menu; all other ids share the system playlist menu.
        if (mPlaylistId == -1L) {
            inflater.inflate(R.menu.menu_library_playlist_lastadded, menu);
        } else {
            inflater.inflate(R.menu.popup_menu_playlist_system, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        if (item.getItemId() == R.id.menu_music_play) {
            //play all
            if (mPlaylistId == -4L) {
                // Each list has its own MusicUtils play call; an id other than -4 or -1 plays
                // recently played.
                MusicUtils.playFavorites(this.getContext());
            } else if (mPlaylistId == -1L) {
                MusicUtils.playLastAdded(getContext(), false);
            } else {
                MusicUtils.playRecentlyPlayed(this.getContext());
            }
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            //add to queue
            long[] list = getAdapterSongIdList();
            // Queue and shuffle both take the song ids the adapter currently holds; shuffle then
            // starts playAll at index 0 with shuffle on.
            MusicUtils.addToCurrentPlaylist(this.getContext(), list);

            getActivity().onBackPressed();

        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            //shuffle all
            MusicUtils.playAll(getContext(), getAdapterSongIdList(), 0, true);

            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.menu_lastadded_filter) {
            //date range filter
            CommonUtils.showChoiceDialogs(
                    getContext(),
                    getString(R.string.dialog_title_choose_date_range),
                    getResources().getStringArray(R.array.last_added_filter_items),
                    mDateFilterSelected,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //save to sharedpre
                            mDateFilterSelected = which;

                            //range in seconds
                            switch (which) {
                                // Each case is a whole number of days in seconds: 1, 2, 7, 14, 21
                                // and 28 days; for example, which = 2 gives 7 × 86400 = 604800.
                                case 0:
                                    mDateRange = 86400L;
                                    break;
                                case 1:
                                    mDateRange = 172800L;
                                    break;
                                case 2:
                                    mDateRange = 604800L;
                                    break;
                                case 3:
                                    mDateRange = 1209600L;
                                    break;
                                case 4:
                                    mDateRange = 1814400L;
                                    break;
                                case 5:
                                    mDateRange = 2419200L;
                                    break;
                            }

                            // The position is stored even when no case matched, and mDateRange
                            // then keeps its earlier value; both are written before refresh() so
                            // onCreate restores them the next time this list opens.
                            PreferenceUtils.set(FragmentLibrarySystemPlaylistSongs.this.getContext(), "library_lastadded_date_filter_selected_position", which);
                            PreferenceUtils.set(FragmentLibrarySystemPlaylistSongs.this.getContext(), "library_lastadded_date_filter_value", mDateRange);

                            refresh();
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        // The negative and cancel handlers are empty, so backing out of the dialog
                        // leaves the filter unchanged.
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

        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    //*********************
    /*Broadcast*/
    //*********************

    @Override
    protected String[] onSetBroadCastListener() {
        //inherit super and add mine
        String[] superlist = super.onSetBroadCastListener();

        // Copied into an ArrayList because the list from Arrays.asList cannot grow.
        List<String> list = new ArrayList<String>(Arrays.asList(superlist));
        //"add to /remove from" playlist
        list.add("com.nortaria.android.music.playlist.song.add");
        list.add("com.nortaria.android.music.playlist.song.removed");

        // Returns the base class actions plus the two song add and remove actions.
        return list.toArray(new String[list.size()]);
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle intent) {
        // The base handler runs first for every action; the checks below only add the
        // playlist-specific handling.
        super.onBroadcastReceived(action, intent);
        if (action.equals("com.nortaria.android.music.playlist.song.add")) {
            // Changes to other playlists are ignored; matching is done on the "ID" extra.
            long playlistId = intent.getLong("ID");
            //only if current playlist
            if (playlistId == mPlaylistId) {
                refresh();
            }
        } else if (action.equals("com.nortaria.android.music.playlist.song.removed")) {
            long playlistId = intent.getLong("ID");
            long songId = intent.getLong("SONG_ID");
            //only if current playlist
            if (playlistId == mPlaylistId) {
                //remove from list
                int position = ((BaseLibrarySongsAdapter) getAdapter()).getSongPosition(songId);
                // The song's row is found from the "SONG_ID" extra and removed in place; a
                // negative position means the song is not shown, so nothing is removed.
                if (position >= 0) {
                    ((BaseLibrarySongsAdapter) getAdapter()).remove(position);
                }
            }
        }
    }
}
