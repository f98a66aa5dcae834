/*
 * Queries the MediaStore albums table and maps each row to an Album by column position.
 * loadInBackground reads indexes 0 to 4 directly, so the projection in makeCursor and those reads
 * must change together. A null or empty cursor gives an empty list, and the cursor is closed in
 * every case.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every album of the MediaStore, sorted by ALBUM_KEY. Subclasses may swap the cursor, but it
 * must keep the projection order: id, album, artist, number of songs, first year.
 */
public class LibraryAlbumLoader extends BaseLoader<List<Album>> {

    public LibraryAlbumLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        // There is no selection, so every album on external storage is returned. ALBUM_KEY is a
        // normalized form of the name meant for sorting, not the raw text.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.FIRST_YEAR
                }, null, null, MediaStore.Audio.Albums.ALBUM_KEY
        );
    }

    @Override
    public List<Album> loadInBackground() {
        ArrayList<Album> list = new ArrayList<>();
        Cursor cursor = makeCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Read by position, following the projection order above.
                        long id = cursor.getLong(0);
                        String albumName = cursor.getString(1);
                        String artist = cursor.getString(2);
                        int songNumber = cursor.getInt(3);
                        // FIRST_YEAR is read as text, so a missing year stays null instead of
                        // becoming 0.
                        String year = cursor.getString(4);
                        list.add(new Album(id, albumName, artist, songNumber, year));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }
}
