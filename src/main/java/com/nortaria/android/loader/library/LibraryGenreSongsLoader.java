/*
 * Lists the music files in one MediaStore genre through the genre members URI for the given id,
 * keeping entries flagged as music with a non-empty title and ordering them by title key. Turning
 * rows into songs is left to BaseSongsLoader.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseSongsLoader;

public class LibraryGenreSongsLoader extends BaseSongsLoader {

    /**
     * MediaStore genre id placed into the members URI.
     */
    long mGenreId;

    public LibraryGenreSongsLoader(final Context context, long genreId) {
        super(context);
        this.mGenreId = genreId;
    }

    @Override
    protected Cursor makeCursor() {
        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
        selection.append(" AND " + MediaStore.Audio.Media.TITLE + "!=''");
        // Column order here is id, title, album, artist, duration, with album before artist.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", mGenreId), new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION
                }, selection.toString(), null, MediaStore.Audio.Media.TITLE_KEY
        );
    }

}
