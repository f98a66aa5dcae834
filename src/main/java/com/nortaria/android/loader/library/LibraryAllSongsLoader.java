/*
 * Lists every music entry in the external MediaStore audio collection as Song objects, sorted by
 * title. makeCursor keeps only rows flagged as music that have a non-empty title and projects five
 * columns. loadInBackground reads those columns by position. The returned list is one field that
 * each load clears and refills.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.Song;

import java.util.ArrayList;
import java.util.List;

public class LibraryAllSongsLoader extends BaseLoader<List<Song>> {

    private final ArrayList<Song> mList = Lists.newArrayList();
    private Cursor mCursor;


    public LibraryAllSongsLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        // Builds "is_music=1 AND title != ''", which drops non-music audio and rows with an empty
        // title.
        StringBuilder mSelection = new StringBuilder();
        mSelection.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
        mSelection.append(" AND " + MediaStore.Audio.Media.TITLE + " != ''");

        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                }, mSelection.toString(), null, MediaStore.Audio.Media.TITLE
        );
    }

    @Override
    public List<Song> loadInBackground() {
        // Clearing first keeps songs from an earlier load out of this result.
        mList.clear();
        mCursor = makeCursor();

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // Positions 0 to 4 follow the projection order in makeCursor (id, title, artist,
                // album, duration), so reordering the projection means changing these indexes.
                // Duration is MediaStore's value in milliseconds.
                long id = mCursor.getLong(0);
                String songName = mCursor.getString(1);
                String artist = mCursor.getString(2);
                String album = mCursor.getString(3);
                long duration = mCursor.getLong(4);

                Song song = new Song(id, songName, artist, album, duration);
                mList.add(song);
            } while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        return mList;
    }
}
