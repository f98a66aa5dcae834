/*
 * A full-screen dialog that lists one album's songs; tapping a row plays the whole list from that
 * row, and the toolbar menu passes album actions to PopupmenuAlbum. The album id and name arrive
 * as arguments, and onCreate and onActivityCreated both read them and start the loader.
 * onCreateLoader builds a LibraryAlbumSongsLoader, and onLoadFinished refills the adapter. A
 * receiver registered in onActivityCreated and removed in onDestroyView reloads the list when tags
 * change and redraws the rows when playback changes.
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
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuAlbum;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryAlbumSongsLoader;
import com.nortaria.android.models.Album;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;

import java.util.List;

public class DialogAlbumSongs extends DialogFragmentLightBase implements
        LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {
    /**
     * The same id is passed to initLoader and restartLoader, so refresh replaces this loader
     * rather than adding a second one.
     */
    private final static int LOADER = 0;

    private ProfileSongAdapter mAdapter;

    private ListView mListView;
    private long mAlbumId;
    private String mAlbumName;

    BroadcastReceiver broadcastReceiver;

    /**
     * The keys "id" and "name" are the ones read back in onCreate, onActivityCreated and
     * onCreateLoader.
     */
    public static DialogAlbumSongs newInstance(long albumId, String title) {
        DialogAlbumSongs fragment = new DialogAlbumSongs();
        Bundle args = new Bundle();
        args.putLong("id", albumId);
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
            mAlbumId = bundle.getLong("id");
            mAlbumName = bundle.getString("name");
            // The bundle goes to the loader as its args, and onCreateLoader takes the album id
            // from it.
            getLoaderManager().initLoader(LOADER, bundle, this);
        }
        // The adapter's album carries only the name read above, with id -1; the real album id
        // reaches only the loader.
        mAdapter = new ProfileSongAdapter(getActivity(), new Album(-1L, mAlbumName, "", 0, ""),
                R.layout.row_music_songs_submenu_light, 2);
        setLayoutResource(R.layout.listview);
        setTitle(mAlbumName);
        setCloseButtonLabel(R.string.button_close);
        setOptionMenu(R.menu.popup_menu_album);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        getToolbar().setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // PopupmenuAlbum carries out the chosen item; if it deletes the album, onDeleted
                // closes this dialog because its list no longer has a source.
                new PopupmenuAlbum(getActivity(), null, "", mAlbumId, mAlbumName, new PopupmenuAlbum.OnAlbumDeleteListener() {
                    @Override
                    public void onDeleted() {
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
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAlbumId = bundle.getLong("id");
            mAlbumName = bundle.getString("name");
            // A second initLoader with the same id reuses the loader started in onCreate instead
            // of creating a new one.
            getLoaderManager().initLoader(LOADER, bundle, this);
        }
        // The receiver lives from here until onDestroyView, so refresh, which uses mListView, only
        // runs while the view exists.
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
        // Copies the arguments into the saved state, or an empty bundle when there are none.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used as an index into the song id list; this lines up because
        // onLoadFinished adds songs in the loader's order.
        MusicUtils.playAll(getActivity(), mAdapter.getSongIdList(), position);
        DialogAlbumSongs.this.dismiss();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // The id comes from the loader's args, while the name comes from the field set in
        // onCreate.
        return new LibraryAlbumSongsLoader(getActivity(), new Album(args.getLong("id"), mAlbumName, "", 0, ""));
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // Clear old rows before sizing and refilling, so the content is replaced rather than
        // appended, and an empty result leaves no rows.
        mAdapter.unload();
        // An empty result ends here, so the list is left empty after unload.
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
        // Discards the current load and starts a new one with the same arguments; the new result
        // arrives through onLoadFinished.
        getLoaderManager().restartLoader(LOADER, getArguments(), this);
    }

    private void registerReceiver() {
        // The null check stops a second registration if onActivityCreated runs again before
        // onDestroyView.
        if (broadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.music.metachanged");
            theFilter.addAction("com.nortaria.android.music.playstatechanged");
            theFilter.addAction("com.nortaria.android.metatag.updated");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A tag update reloads the songs from the loader, while the two playback
                    // actions only redraw the rows with the data already held.
                    if (intent.getAction().equals("com.nortaria.android.metatag.updated")) {
                        refresh();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
            getActivity().registerReceiver(broadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            // Cleared so that a later registerReceiver call registers a new receiver.
            broadcastReceiver = null;
        }
    }

}
