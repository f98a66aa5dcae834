/*
 * Lists the songs found in one folder in a full-screen dialog, built from the folder's absolute
 * path in the fragment arguments. onCreate turns the path into a File; onActivityCreated starts
 * LibraryFolderSongsLoader and titles the toolbar with the folder name; onLoadFinished refills the
 * adapter. Tapping a row plays the listed song ids from that row, and the toolbar menu is handed
 * to PopupmenuFolder. A receiver for one broadcast action reloads the list through refresh.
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
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuFolder;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryFolderSongsLoader;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;
import com.nortaria.android.utils.NaviUtils;

import java.io.File;
import java.util.List;

public class DialogFolderSongs extends DialogFragmentLightBase implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener {
    private final static int LOADER = 0;

    ProfileSongAdapter mAdapter;
    File mFolder;
    BroadcastReceiver mBroadcastReceiver;
    ListView mListView;

    public static DialogFolderSongs newInstance(Folder folder) {
        DialogFolderSongs f = new DialogFolderSongs();
        Bundle args = new Bundle();
        // Only the absolute path is stored, so the arguments and saved state hold a plain string,
        // and onCreate rebuilds the File from it.
        args.putString("folder", folder.getFolder().getAbsolutePath());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFullScreen(true);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // newInstance always stores this key; a bundle without it would make new File(null)
            // throw NullPointerException.
            mFolder = new File(args.getString("folder"));
        }
        // Unlike the playlist and genre dialogs, this adapter gets no model object.
        mAdapter = new ProfileSongAdapter(getActivity(), null, R.layout.row_music_songs_submenu_light, 1);
        setLayoutResource(R.layout.listview);
        setCloseButtonLabel(R.string.button_close);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideButtons();
        getToolbar().setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(false);

        getToolbar().inflateMenu(R.menu.popup_menu_folder);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each click builds a fresh PopupmenuFolder for mFolder. The listener acts only on
                // the artwork download id and does nothing here for any other id.
                new PopupmenuFolder(getActivity(), null, mFolder, new PopupmenuFolder.OnMenuClickListener() {
                    @Override
                    public void onMenuSelected(final File folder, int menuId) {
                        // Artwork download goes to the image search, as in the current folder list.
                        if (menuId == R.id.menu_music_artwork_download) {
                            // The cast requires the hosting activity to be a HomeActivity, or a
                            // ClassCastException is thrown. The folder's name is passed along, and
                            // only the full image value, not the thumb, reaches
                            // ArtworkBulkUpdater.
                            NaviUtils.showArtworkSearch((HomeActivity) getActivity(), "", folder.getName(), new ImageSelectController.OnImageSelectListener() {
                                @Override
                                public void onSelected(String thumb, String full) {
                                    ArtworkBulkUpdater.getInstance().updateFolder(folder, full);
                                }
                            });
                        }
                    }
                }).handleMenu(item);
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            getLoaderManager().initLoader(LOADER, args, this);
            // The title is the last path segment, so a folder at /storage/Music/Rock is titled
            // Rock.
            getToolbar().setTitle(mFolder.getName());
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
        // The loader is built from mFolder; the args bundle passed in is not read.
        return new LibraryFolderSongsLoader(getActivity(), mFolder);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // An empty result leaves the adapter cleared and skips setCount.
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
        mAdapter.unload();
    }

    /**
     * Scrolls to the top, pauses 10 ms on the calling thread, redraws, and then restarts the
     * loader with the same arguments. restartLoader discards the running load, and the new songs
     * arrive through onLoadFinished.
     */
    public void refresh() {
        mListView.setSelection(0);
        SystemClock.sleep(10L);
        mAdapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(LOADER, getArguments(), this);
    }

    private void registerReceiver() {
        if (mBroadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.nortaria.android.metatag.updated");

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter holds only this action, so every delivered intent leads to
                    // refresh.
                    if (intent.getAction().equals("com.nortaria.android.metatag.updated"))
                        refresh();
                }
            };
            getActivity().registerReceiver(mBroadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        // Clearing the field allows a later re-registration, and the null check avoids
        // unregistering twice.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }
}
