/*
 * Supplies BaseSongsLoader with a cursor over one album's songs. The row-to-Song mapping is
 * inherited, so the projection only has to name the columns that loader looks up.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseSongsLoader;
import com.nortaria.android.models.Album;

/**
 * Loads the music tracks of one album in track order, then by title.
 */
public class LibraryAlbumSongsLoader extends BaseSongsLoader {

    private final Album mAlbum;

    public LibraryAlbumSongsLoader(final Context context, Album album) {
        super(context);
        mAlbum = album;
    }

    @Override
    protected Cursor makeCursor() {
        // IS_MUSIC=1 drops non-music audio and the title test drops untitled rows. The album id is
        // a bound ? argument rather than pasted into the SQL.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.Media.TITLE + " != ''"
                + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
        // mAlbum.mAlbumId is read when the load runs, so mAlbum must be non-null by then.
        // TITLE_KEY orders tracks that share a TRACK value, e.g. several numbered 0.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                }, selection, new String[] {String.valueOf(mAlbum.mAlbumId)},
                MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY
        );
    }
}
