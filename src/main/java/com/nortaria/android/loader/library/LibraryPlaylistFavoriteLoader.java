/*
 * Reuses the playlist songs loader but takes its rows from FavoritesStore's favorites cursor. The
 * playlist id is handed to the parent, but this query does not use it.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.dao.FavoritesStore;

public class LibraryPlaylistFavoriteLoader extends LibraryPlaylistSongsLoader {
    public LibraryPlaylistFavoriteLoader(final Context context, long playlistId) {
        super(context, playlistId);
    }

    @Override
    protected Cursor makeCursor() {
        return FavoritesStore.getInstance(getContext()).makeFavoritesCursor();
    }
}
