/*
 * Shows the songs of one playlist in a full-screen dialog, lets the user start playback from any
 * row, and runs playlist menu actions from the toolbar. The playlist id and name travel in the
 * fragment arguments, which newInstance sets and which onCreate and then onActivityCreated read;
 * onActivityCreated also starts the loader and sets the title. onCreateLoader picks the loader
 * from the id and onLoadFinished refills the adapter. A receiver, registered in onActivityCreated
 * and removed in onDestroyView, redraws the rows when either of two broadcast actions arrives.
 */
package com.nortaria.android.music.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuPlaylist;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryPlaylistFavoriteLoader;
import com.nortaria.android.loader.library.LibraryPlaylistLastAddedLoader;
import com.nortaria.android.loader.library.LibraryPlaylistRecentPlayedLoader;
import com.nortaria.android.loader.library.LibraryPlaylistSongsLoader;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;

import java.util.List;

public class DialogDefaultPlaylistSongs extends DialogFragmentLightBase implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {
    private final static int LOADER = 0;
    /**
     * Built in onCreate around a Playlist made from the argument id and name; it holds the loaded
     * songs and supplies the song id list used for playback.
     */
    ProfileSongAdapter mAdapter;

    ListView mListView;
    BroadcastReceiver broadcastReceiver;
    long mPlaylistId;
    String mPlaylistName;

    /**
     * The keys "id" and "name" written here are read back in onCreate and onActivityCreated, and
     * onSaveInstanceState copies the same bundle into the saved state, so a key renamed here must
     * be renamed in all three places.
     */
    public static DialogDefaultPlaylistSongs newInstance(long id, String name) {
        DialogDefaultPlaylistSongs f = new DialogDefaultPlaylistSongs();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFullScreen(true);
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the id stays 0 and the name null, so the adapter gets Playlist(0,
        // null) and onViewCreated inflates the system menu, since 0 is not above 0.
        if (args != null) {
            mPlaylistId = args.getLong("id");
            mPlaylistName = args.getString("name");
        }

        setLayoutResource(R.layout.listview_custom);
        setCloseButtonLabel(R.string.button_close);

        mAdapter = new ProfileSongAdapter(getActivity(), new Playlist(mPlaylistId, mPlaylistName), R.layout.row_music_songs_submenu_light, 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideButtons();

        mListView = (ListView) getView().findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(false);

        getToolbar().setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Only positive ids get the user-playlist menu; 0 and negative ids get the system menu,
        // including the -4, -1 and -5 that onCreateLoader maps to dedicated loaders.
        if (mPlaylistId > 0)
            getToolbar().inflateMenu(R.menu.popup_menu_playlist_user);
        else
            getToolbar().inflateMenu(R.menu.popup_menu_playlist_system);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu click builds a fresh PopupmenuPlaylist with the current id and name
                // and lets it handle the item. After a delete its callbacks close the dialog and
                // broadcast the removal; after a rename they set the toolbar title and broadcast
                // the new name.
                new PopupmenuPlaylist(getActivity(), null, mPlaylistId, mPlaylistName, new PopupmenuPlaylist.OnPlaylistChangeListener() {
                    @Override
                    public void onDeleted() {
                        dismiss();
                        BroadcastController.sendPlayListRemoved(mPlaylistId);
                    }

                    @Override
                    public void onRenamed(String name) {
                        getToolbar().setTitle(name);
                        BroadcastController.sendPlayListRenamed(mPlaylistId, name);
                    }
                }).handleMenu(item);
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are read again here, and the loader starts only when they exist, so
        // without them the list stays empty and no title is set.
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistId = args.getLong("id");
            mPlaylistName = args.getString("name");
            getLoaderManager().initLoader(LOADER, args, this);
            setTitle(mPlaylistName);
        }

        // The null check inside registerReceiver keeps a second call from adding a duplicate
        // receiver; onDestroyView undoes this registration.
        registerReceiver();
    }

    @Override
    public void onDestroyView() {
        unregisterReceiver();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is the start index into the adapter's song id list, so tapping the
        // third row gives position 2 and playback begins at the third id; the dialog then closes.
        MusicUtils.playAll(getActivity(), mAdapter.getSongIdList(), position);
        dismiss();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Id -4 selects the favorite loader, -1 the last-added loader and -5 the recently-played
        // loader; every other id goes to the general playlist songs loader, whether a positive
        // user playlist, 0, or a value like -2.
        return mPlaylistId == -4L ? new LibraryPlaylistFavoriteLoader(getActivity(), mPlaylistId) :
                mPlaylistId == -1L ? new LibraryPlaylistLastAddedLoader(getActivity(), mPlaylistId) :
                        mPlaylistId == -5L ? new LibraryPlaylistRecentPlayedLoader(getActivity(), mPlaylistId) : new LibraryPlaylistSongsLoader(getActivity(), mPlaylistId);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // The adapter is cleared with unload, even for an empty result, given the whole list
        // through setCount, then filled with the songs in list order.
        mAdapter.unload();
        if (!data.isEmpty()) {
            mAdapter.setCount(data);
            for (Song song : data) {
                mAdapter.add(song);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        // Clears the adapter so it keeps no songs from a loader whose data is being released.
        mAdapter.unload();
    }

    /**
     * Any intent matching the two actions only calls notifyDataSetChanged, so the rows are redrawn
     * from the songs already held, without a reload.
     */
    private void registerReceiver() {
        if (broadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.music.metachanged");
            theFilter.addAction("com.nortaria.android.music.playstatechanged");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mAdapter.notifyDataSetChanged();
                }
            };
            getActivity().registerReceiver(broadcastReceiver, theFilter);
        }
    }

    /**
     * Clearing the field lets a later registerReceiver register again. Skipping when the field is
     * null avoids the IllegalArgumentException Android throws when unregistering a receiver that
     * is not registered.
     */
    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
