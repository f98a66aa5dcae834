/*
 * A full-screen dialog that lists the songs for one artist id; tapping a row plays the whole list
 * starting at that row. The id and name come from the arguments. onCreate reads them and starts
 * the loader, and onCreateLoader builds a LibraryArtistSongsLoader from the id alone.
 * onLoadFinished replaces the rows. A receiver listening only for the tag-update action is
 * registered in onActivityCreated and removed in onDestroy, and it triggers refresh, which reloads
 * the list.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryArtistSongsLoader;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;

import java.util.List;

public class DialogArtistSongs extends DialogFragmentLightBase implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {
    /**
     * Shared by initLoader and restartLoader, so a refresh replaces this loader instead of adding
     * a second one.
     */
    private final static int LOADER = 0;

    private ProfileSongAdapter mAdapter;

    private ListView mListView;
    private long mArtistId;
    private String mArtistName;

    BroadcastReceiver mBroadcastReceiver;

    /**
     * The keys "id" and "name" set here are read back in onCreate and onCreateLoader.
     */
    public static DialogArtistSongs newInstance(long artistId, String title) {
        DialogArtistSongs fragment = new DialogArtistSongs();
        Bundle args = new Bundle();
        args.putLong("id", artistId);
        args.putString("name", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFullScreen(true);
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mArtistId = bundle.getLong("id");
            mArtistName = bundle.getString("name");
            getLoaderManager().initLoader(LOADER, bundle, this);
        }
        // Relies on the fields set just above; without arguments the artist would have id 0 and a
        // null name.
        mAdapter = new ProfileSongAdapter(getActivity(), new Artist(mArtistId, mArtistName, 0, 0), R.layout.row_default_submenu_light, 2);
        setLayoutResource(R.layout.listview);
        setTitle(mArtistName);
        setCloseButtonLabel(R.string.button_close);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        hideButtons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unlike onCreate, this does not read the fields again; it only makes sure the loader
            // exists, reusing the one with the same id if present.
            getLoaderManager().initLoader(LOADER, bundle, this);
        }
        // Registration here pairs with the removal in onDestroy.
        registerReceiver();
    }


    @Override
    public void onDestroy() {
        // Removing the receiver in onDestroy, not onDestroyView, keeps it registered for the rest
        // of the fragment's life after onActivityCreated.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the arguments into the saved state, or an empty bundle when there are none.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the song id list, which follows the order in which
        // onLoadFinished added the songs.
        MusicUtils.playAll(getActivity(), mAdapter.getSongIdList(), position);
        DialogArtistSongs.this.dismiss();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Only the artist id from args is needed; the name plays no part in loading.
        return new LibraryArtistSongsLoader(getActivity(), args.getLong("id"));
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // The rows shown are replaced by the result, so an empty one clears them.
        mAdapter.unload();
        // With an empty result only unload runs, so no rows remain.
        if (!data.isEmpty()) {
            mAdapter.setCount(data);
            for (Song song : data) {
                mAdapter.add(song);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        // The loader's data is no longer valid, so the rows built from it are dropped.
        mAdapter.unload();

    }

    public void refresh() {
        // 가장 위로.
        mListView.setSelection(0);
        // Pauses the calling thread for 10 ms; when called from the receiver this is the main
        // thread.
        SystemClock.sleep(10);
        mAdapter.notifyDataSetChanged();
        // Starts a fresh load with the same arguments, and its result replaces the rows in
        // onLoadFinished.
        getLoaderManager().restartLoader(LOADER, getArguments(), this);
    }

    private void registerReceiver() {
        // The null check keeps a second call from registering a duplicate receiver.
        if (mBroadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.metatag.updated");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.nortaria.android.metatag.updated")) {
                        refresh();
                    }
                }
            };
            getActivity().registerReceiver(mBroadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            // Cleared so that a later registerReceiver call registers again.
            mBroadcastReceiver = null;
        }
    }
}
