/*
 * Lists the MediaStore genres that have a non-empty name, sorted by name, each with a count of its
 * member songs. loadInBackground creates a Genre per row and indexes them by id in a map.
 * mergeGenreSongsCount then scans the members table for all genres once and increments mSongCnt
 * for each row whose genre id is in the map. Counting runs only when the genre cursor had rows.
 * The result list is one field that each load clears and refills.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryGenreLoader extends BaseLoader<List<Genre>> {
    private final ArrayList<Genre> mList = Lists.newArrayList();

    public LibraryGenreLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.Genres.NAME + " != ''");

        return getContext().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Genres._ID,
                        MediaStore.Audio.Genres.NAME
                }, selection.toString(), null, MediaStore.Audio.Genres.NAME);

    }

    @Override
    public List<Genre> loadInBackground() {
        mList.clear();
        Cursor cursor = makeCursor();
        if (cursor != null && cursor.moveToFirst()) {
            Genre genre;

            // Mapping genres by id gives each member row a direct lookup instead of a scan of
            // mList.
            HashMap<Long, Genre> hashMap = new HashMap<>();
            do {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);

                genre = new Genre(id, name);
                mList.add(genre);
                hashMap.put(id, genre);
            } while (cursor.moveToNext());

            mergeGenreSongsCount(hashMap);
        }

        if (cursor != null) {
            cursor.close();
        }

        return mList;
    }

    /**
     * Each members row is one genre/audio pair, so a genre with 3 member rows gains 3 in mSongCnt.
     * Rows whose genre is not in the map, such as a genre dropped for an empty name, are ignored.
     * The query goes through the application context rather than the loader's.
     */
    private void mergeGenreSongsCount(HashMap<Long, Genre> hashMap) {
        String[] projection = new String[] {"genre_id", "audio_id"};

        Cursor cursor = SharyApplication.getContext().getContentResolver()
                .query(Uri.parse("content://media/external/audio/genres/all/members"),
                        projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long genreId;
            Genre genre;
            do {
                genreId = cursor.getLong(0);
                genre = hashMap.get(genreId);
                if (genre != null) {
                    genre.mSongCnt++;
                }


            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        // The map is local to loadInBackground, so clearing it only releases its entries; the
        // Genre objects stay in mList.
        hashMap.clear();
    }

}
