/*
 * Lists the albums of one artist. It reuses its parent loader and replaces only the query:
 * makeCursor asks MediaStore's per-artist album URI on external storage for id, album name,
 * artist, song count and first year, ordered by album key. Turning rows into results is left to
 * the inherited loading code.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class LibraryArtistAlbumLoader extends LibraryAlbumLoader {

    /**
     * MediaStore artist id placed into the per-artist album URI.
     */
    long mAristId;

    public LibraryArtistAlbumLoader(Context context, long aristId) {
        super(context);
        this.mAristId = aristId;
    }

    @Override
    protected Cursor makeCursor() {

        return getContext().getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", mAristId),
                new String[] {
                        MediaStore.Audio.Artists.Albums._ID, MediaStore.Audio.Artists.Albums.ALBUM,
                        MediaStore.Audio.Artists.Albums.ARTIST,
                        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Artists.Albums.FIRST_YEAR

                }, null, null, MediaStore.Audio.Artists.Albums.ALBUM_KEY
        );

    }
}
