/*
 * Shows the songs of one artist in a list and keeps that list current. The artist id and name
 * travel in the fragment arguments, which feed both the adapter's artist and the loader that
 * queries the songs. Each load result replaces the adapter rows, and a row click plays the full
 * song list from that row. While the view exists, a broadcast receiver listens for five music and
 * tag change actions and reloads the list on each one.
 */
package com.nortaria.android.music.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.loader.library.LibraryArtistSongsLoader;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;

import java.util.List;

@SuppressLint("InflateParams")
public class FragmentArtistSong extends Fragment implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {

    private final static int GROUP_ID = 9;

    private final static int LOADER = 0;

    private Song mSong;
    private long mSelectedId;
    private int mSelectedPosition;

    private ListView mListView;

    private ProfileSongAdapter mAdapter;

    private long mArtistId;
    private String mArtistName;

    /**
     * Packs the artist into the arguments under "id" and "name", the two keys read back in
     * onCreate and onCreateLoader.
     */
    public static FragmentArtistSong newInstance(long id, String name) {
        FragmentArtistSong f = new FragmentArtistSong();

        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("name", name);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays 0 and the name null, and the adapter is still built with
        // those values.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mArtistId = arguments.getLong("id");
            mArtistName = arguments.getString("name");
        }
        // The adapter is created once per fragment instance, so a recreated view in onCreateView
        // reattaches the same rows.
        mAdapter = new ProfileSongAdapter(getActivity(), new Artist(mArtistId, mArtistName, 0, 0), R.layout.row_music_songs_submenu_light, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent ignores the layout's root layout params; the class-level
        // lint suppression covers this call.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.listview_custom, null);

        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setVerticalScrollBarEnabled(false);

        mListView.setFastScrollEnabled(false);
        mListView.setPadding(0, 0, 0, 0);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader初期化
        Bundle arguments = getArguments();
        // The loader starts only when arguments exist, and it receives them as its args bundle,
        // from which onCreateLoader reads the artist id.
        if (arguments != null) {
            getLoaderManager().initLoader(LOADER, arguments, this);
        }

        // Registration happens after the loader starts; it is undone in onDestroyView, so
        // broadcasts trigger reloads only while the view exists.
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
        // Copies every argument into the saved state; with no arguments an empty bundle is added,
        // which changes nothing.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plays the adapter's full id list starting at the clicked index, with the position used
        // as the index directly; clicking the third row (position 2) starts at the third song and
        // keeps the rest queued.
        MusicUtils.playAll(getActivity(), mAdapter.getSongIdList(), position);
    }


    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // args is the bundle passed to initLoader or restartLoader, so the artist id always comes
        // from the fragment arguments.
        return new LibraryArtistSongsLoader(getActivity(), args.getLong("id"));
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // The rows shown are replaced by the result, so an empty one clears them.
        mAdapter.unload();
        if (!data.isEmpty()) {
            // setCount receives the whole result before the songs are added one by one.
            mAdapter.setCount(data);
            for (Song song : data) {
                mAdapter.add(song);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        mAdapter.unload();
    }

    public void refresh() {
        // Blocks the calling thread for 10 ms, redraws the current rows, then reloads with the
        // same arguments; the new rows arrive through onLoadFinished.
        SystemClock.sleep(10);
        mAdapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(LOADER, getArguments(), this);
    }


    BroadcastReceiver broadcastReceiver;

    private void registerReceiver() {
        // The null check keeps a second call from registering a second receiver while one is
        // active.
        if (broadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.music.metachanged");
            theFilter.addAction("com.nortaria.android.music.playstatechanged");
            theFilter.addAction("com.nortaria.android.music.artist.updated");
            theFilter.addAction("com.nortaria.android.music.album.deleted");
            theFilter.addAction("com.nortaria.android.metatag.updated");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any of the five filtered actions reloads the song list; the intent's
                    // contents are not read.
                    refresh();
                }
            };
            getActivity().registerReceiver(broadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            // Clearing the field lets a later registerReceiver call register a fresh receiver.
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

}
