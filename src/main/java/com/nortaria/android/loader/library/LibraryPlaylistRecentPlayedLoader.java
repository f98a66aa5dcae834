/*
 * The row mapping comes from BaseSongsLoader, so the store's cursor must carry the columns that
 * loader looks up by name: _ID or audio_id, TITLE, ARTIST, ALBUM and DURATION.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.dao.RecentSongStore;

/**
 * Recently played songs, newest first, from RecentSongStore whatever playlistId is passed.
 */
public class LibraryPlaylistRecentPlayedLoader extends LibraryPlaylistSongsLoader {

    public LibraryPlaylistRecentPlayedLoader(final Context context, long playlistId) {
        super(context, playlistId);
    }

    @Override
    protected Cursor makeCursor() {
        return RecentSongStore.getInstance(getContext()).makeRecentSongCursor();
    }
}
