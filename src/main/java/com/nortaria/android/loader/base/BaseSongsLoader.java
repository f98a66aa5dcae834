/*
 * Shared loadInBackground for loaders whose makeCursor returns song rows. It looks up each needed
 * column by name once, turns every row into a Song, and always closes the cursor. A null or empty
 * cursor gives an empty list, never null.
 */
package com.nortaria.android.loader.base;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the rows of makeCursor() into Songs. Columns are found by name, so subclasses may project
 * _ID, TITLE, ARTIST, ALBUM and DURATION in any order. Playlist style cursors also carry
 * audio_id, which is then the song id (their _ID is the member row).
 */
public abstract class BaseSongsLoader extends BaseLoader<List<Song>> {

    public BaseSongsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        ArrayList<Song> list = new ArrayList<>();
        Cursor cursor = makeCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when audio_id is absent, as on plain media
                    // cursors, and _ID is used then. The OrThrow lookups make a missing required
                    // column fail with IllegalArgumentException.
                    int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    if (idColumn < 0) {
                        idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    }
                    int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                    int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                    int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                    do {
                        list.add(new Song(cursor.getLong(idColumn), cursor.getString(titleColumn),
                                cursor.getString(artistColumn), cursor.getString(albumColumn),
                                cursor.getLong(durationColumn)));
                    } while (cursor.moveToNext());
                }
            } finally {
                // In finally, so the cursor is released even when a column lookup throws.
                cursor.close();
            }
        }
        return list;
    }
}
