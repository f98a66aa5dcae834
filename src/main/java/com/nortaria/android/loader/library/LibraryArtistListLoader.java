/*
 * Reads the MediaStore artists table into Artist objects, one per row, by column position.
 * makeCursor fixes the order as id, name, track count, album count, and loadInBackground relies on
 * it, so both must change together. A null or empty cursor gives an empty list, and the cursor is
 * closed in finally either way.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Artist;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every artist of the MediaStore with its track and album counts, sorted by ARTIST_KEY.
 */
public class LibraryArtistListLoader extends BaseLoader<List<Artist>> {

    public LibraryArtistListLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        // ARTIST_KEY is a normalized sort form of the name, so the order can differ from a plain
        // comparison of ARTIST.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
                }, null, null, MediaStore.Audio.Artists.ARTIST_KEY
        );
    }

    @Override
    public List<Artist> loadInBackground() {
        ArrayList<Artist> list = new ArrayList<>();
        Cursor cursor = makeCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // id, name, tracks, albums: the projection order above.
                        list.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }
}
