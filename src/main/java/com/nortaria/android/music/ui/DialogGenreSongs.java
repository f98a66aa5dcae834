/*
 * Shows the songs of one genre in a full-screen dialog, taking the genre id and name from the
 * fragment arguments. onActivityCreated starts LibraryGenreSongsLoader for that id, and
 * onLoadFinished refills the adapter; tapping a row plays the song ids from that row. The toolbar
 * menu goes to PopupmenuGenre along with the current row count. One receiver handles three
 * actions: two only redraw the rows, while the third reloads the songs through refresh.
 */
package com.nortaria.android.music.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.nortaria.android.controller.popupmenu.PopupmenuGenre;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryGenreSongsLoader;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;
import com.nortaria.android.utils.LogUtils;

import java.util.List;

public class DialogGenreSongs extends DialogFragmentLightBase implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {
    private final static int LOADER = 0;
    ProfileSongAdapter mAdapter;

    long mGenreId;
    String mGenreName;

    ListView mListView;
    BroadcastReceiver broadcastReceiver;

    public static DialogGenreSongs newInstance(long id, String name) {
        DialogGenreSongs f = new DialogGenreSongs();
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
        if (args != null) {
            mGenreId = args.getLong("id");
            mGenreName = args.getString("name");
        }

        setLayoutResource(R.layout.listview);
        // The title is set here from the arguments and set again in onActivityCreated when the
        // arguments exist.
        setTitle(mGenreName);
        setCloseButtonLabel(R.string.button_close);

        // The adapter gets a Genre model and, unlike in the playlist and folder dialogs, no
        // trailing number argument.
        mAdapter = new ProfileSongAdapter(getActivity(), new Genre(mGenreId, mGenreName), R.layout.row_music_songs_submenu_light);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Fast scroll is on here, while the playlist and folder dialogs turn it off.
        mListView.setFastScrollEnabled(true);

        getToolbar().setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getToolbar().inflateMenu(R.menu.popup_genre);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The song count is read from the adapter at the moment of the click, so it
                // reflects whatever rows are loaded then. After a delete the removal is broadcast
                // before the dialog closes.
                new PopupmenuGenre(getActivity(), null, mGenreId, mGenreName, mAdapter.getCount(), new PopupmenuGenre.OnGenreDeleteListener() {
                    @Override
                    public void onDeleted() {
                        BroadcastController.sendGenreDeleted();
                        dismiss();
                    }
                }).handleMenu(item);
                return false;
            }
        });
        hideButtons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mGenreId = args.getLong("id");
            mGenreName = args.getString("name");
            // initLoader reuses a loader with the same id if one exists, so a re-created dialog
            // reconnects to it rather than starting another.
            getLoaderManager().initLoader(LOADER, args, this);
            setTitle(mGenreName);
        }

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
        MusicUtils.playAll(getActivity(), mAdapter.getSongIdList(), position);
        dismiss();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Uses mGenreId from the fields, not the args bundle.
        return new LibraryGenreSongsLoader(getActivity(), mGenreId);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // Unlike in the folder and playlist dialogs, setCount is called even when the list is
        // empty.
        mAdapter.unload();
        mAdapter.setCount(data);
        for (Song song : data) {
            mAdapter.add(song);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        // Clears the adapter when the loader's data is released.
        mAdapter.unload();
    }

    /**
     * Pauses 10 ms, then restarts the loader with the same arguments so a fresh load replaces the
     * list through onLoadFinished. Unlike the folder dialog, it neither resets the selection nor
     * redraws first.
     */
    public void refresh() {
        SystemClock.sleep(10L);
        getLoaderManager().restartLoader(LOADER, getArguments(), this);
    }

    private void registerReceiver() {
        if (broadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.music.metachanged");
            theFilter.addAction("com.nortaria.android.music.playstatechanged");
            theFilter.addAction("com.nortaria.android.metatag.updated");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each received action is logged before it is handled.
                    LogUtils.log("onReceive:" + intent.getAction());
                    // The two playback-side actions only redraw rows from the songs already held;
                    // the metatag action reloads them from the loader.
                    if (intent.getAction().equals("com.nortaria.android.music.metachanged") || intent.getAction().equals("com.nortaria.android.music.playstatechanged")) {
                        mAdapter.notifyDataSetChanged();
                    } else if (intent.getAction().equals("com.nortaria.android.metatag.updated"))
                        refresh();
                }
            };
            getActivity().registerReceiver(broadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        // Clearing the field allows re-registration; the null check avoids unregistering a
        // receiver that is not registered.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
