/*
 * Gives BaseSongsLoader a cursor over one artist's music, which that class maps into Songs. The
 * artist is fixed at construction.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseSongsLoader;

/**
 * Loads the music tracks of one artist, sorted by title.
 */
public class LibraryArtistSongsLoader extends BaseSongsLoader {

    private final long mArtistId;

    public LibraryArtistSongsLoader(final Context context, long artistId) {
        super(context);
        mArtistId = artistId;
    }

    @Override
    protected Cursor makeCursor() {
        // The filter matches the album songs query but keys on ARTIST_ID. The id is bound as text,
        // e.g. artistId 42 becomes "42".
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.Media.TITLE + " != ''"
                + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                }, selection, new String[] {String.valueOf(mArtistId)},
                MediaStore.Audio.Media.TITLE_KEY
        );
    }
}
