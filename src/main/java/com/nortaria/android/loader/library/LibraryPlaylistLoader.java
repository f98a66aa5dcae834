/*
 * Assembles the playlist entries shown to the user. Built-in entries take their counts from
 * FavoritesStore, RecentSongStore and the last-added query, followed by one entry per named
 * MediaStore playlist. For MediaStore playlists and last added, count and duration come from
 * setTotalInfo. That runs one extra member query per playlist, so load time grows with the number
 * of playlists. mMode decides whether last added and recently played are included.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.R;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.PlayListTotalInfo;
import com.nortaria.android.models.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the playlists with their song count and total duration in seconds.
 * LIST gives the system playlists (favorites -4, last added -1, recently played -5) followed by
 * the MediaStore playlists sorted by name. LIST_FOR_MUSICADD gives only the playlists songs can
 * be added to: favorites and the MediaStore playlists.
 */
public class LibraryPlaylistLoader extends BaseLoader<List<Playlist>> {

    public enum PlayListMode {
        LIST,
        LIST_FOR_MUSICADD
    }

    private final PlayListMode mMode;

    public LibraryPlaylistLoader(final Context context, PlayListMode mode) {
        super(context);
        mMode = mode;
    }

    @Override
    protected Cursor makeCursor() {
        return getContext().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME
                }, MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME
        );
    }

    @Override
    public List<Playlist> loadInBackground() {
        ArrayList<Playlist> list = new ArrayList<>();

        // favorites
        Playlist favorites = new Playlist(-4L, getContext().getString(R.string.playlist_favorites));
        // Favorites comes first in both modes, with its count and duration read straight from the
        // store and no cursor involved.
        PlayListTotalInfo favoritesInfo = FavoritesStore.getInstance(getContext()).getTotalInfo();
        favorites.setSongCnt(favoritesInfo.getCnt());
        favorites.mDuration = favoritesInfo.getTotalDuration();
        list.add(favorites);

        if (mMode == PlayListMode.LIST) {
            // last added
            Playlist lastAdded = new Playlist(-1L, getContext().getString(R.string.playlist_last_added));
            // Counts the rows of LibraryPlaylistLastAddedLoader's static query; setTotalInfo
            // closes that cursor.
            setTotalInfo(lastAdded, LibraryPlaylistLastAddedLoader.makeCursor(getContext()));
            list.add(lastAdded);

            // recently played
            Playlist recent = new Playlist(-5L, getContext().getString(R.string.playlist_recently_played));
            PlayListTotalInfo recentInfo = RecentSongStore.getInstance(getContext()).getDetailInfo();
            recent.setSongCnt(recentInfo.getCnt());
            recent.mDuration = recentInfo.getTotalDuration();
            list.add(recent);
        }

        // MediaStore playlists follow the built-in entries. makeCursor leaves out empty names and
        // sorts by NAME.
        Cursor cursor = makeCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Playlist playlist = new Playlist(cursor.getLong(0), cursor.getString(1));
                        // One member query per playlist asks only for the DURATION of music
                        // members. setTotalInfo counts and sums those rows and closes this cursor.
                        setTotalInfo(playlist, getContext().getContentResolver().query(
                                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.mPlaylistId),
                                new String[] {MediaStore.Audio.Playlists.Members.DURATION},
                                MediaStore.Audio.Playlists.Members.IS_MUSIC + "=1", null, null));
                        list.add(playlist);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Counts the rows of a song cursor and sums their DURATION column (milliseconds) into seconds,
     * then closes the cursor.
     */
    private static void setTotalInfo(Playlist playlist, Cursor songs) {
        int count = 0;
        long duration = 0;
        if (songs != null) {
            try {
                // getColumnIndex gives -1 without a DURATION column. Rows are then still counted
                // but add nothing to the total.
                int durationColumn = songs.getColumnIndex(MediaStore.Audio.Media.DURATION);
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                while (songs.moveToNext()) {
                    count++;
                    if (durationColumn >= 0) {
                        duration += songs.getLong(durationColumn);
                    }
                }
            } finally {
                songs.close();
            }
        }
        playlist.setSongCnt(count);
        // Integer division truncates, e.g. three tracks of 200500 ms sum to 601500 ms and store
        // 601 seconds. A null cursor leaves 0 songs and 0 seconds.
        playlist.mDuration = duration / 1000;
    }
}
