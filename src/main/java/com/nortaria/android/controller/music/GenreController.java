/*
 * Reads and rewrites a song's genre links in the MediaStore genre tables through the app context's
 * content resolver. getGenres() returns at most two genres for a song. update() first detaches the
 * song from those genres. It then resolves each non-blank name to a genre id by case-insensitive
 * lookup, creating the genre if it is missing, and links the song. When a name now maps to a
 * different genre than its stored id, the song is moved and the old genre is deleted if that
 * leaves it empty. All members are static and the constructor is private.
 */
package com.nortaria.android.controller.music;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Genres;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.models.Genre;

import java.util.ArrayList;

public class GenreController {
    /**
     * Shared projection of genre id and name, used by getGenres() and checkExists().
     */
    static final String[] mGenresProjection = new String[] {
            Genres._ID, Genres.NAME
    };

    private GenreController(){}

    /**
     * songId is narrowed to int because the URI builder takes an int. The result is empty when the
     * cursor is null or has no rows.
     */
    public static ArrayList<Genre> getGenres(long songId)
    {
        ArrayList<Genre> genres = new ArrayList<>();
        Uri contentUri = Genres.getContentUriForAudioId("external", (int)songId);
        Cursor cursor = SharyApplication.getContext().getContentResolver().query(contentUri, mGenresProjection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex(Genres._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Genres.NAME));
                    genres.add(new Genre(id,name));

                } while (genres.size() < 2 && cursor.moveToNext());
            }
        }
        finally
        {
            // The finally block closes the cursor on both normal return and exception.
            if (cursor != null) cursor.close();
        }
        return genres;
    }

    /**
     * Returns true if at least one entry was linked. For example, the list ["", "Rock"] with Rock
     * present counts 1 and returns true, while an all-blank list returns false.
     */
    public static boolean update(long songId, ArrayList<Genre> genres) {
        int updateCnt = 0;

        // Only the up-to-two genres returned by getGenres() are detached before relinking.
        removeSongGenreMap(songId);

        for(Genre item : genres)
        {
            if(item.mGenreName.equals("")) continue;

            //새로운 장르 추가
            if(item.mGenreId <= 0)
            {
                long genreId = getGenreIdOrCreateNew(item.mGenreName);
                // An id of -1 means the genre could neither be found nor created, so the entry is
                // skipped and not counted.
                if(genreId > 0)
                {
                    insertSong(songId, genreId);
                    updateCnt++;
                    continue;
                }
            }
            else
            {
                // The name is looked up again because it may have been edited. For example, an
                // item with id 5 named "Jazz", where Jazz is id 9, links the song to 9, unlinks it
                // from 5, and deletes 5 if no songs remain.
                long genreId = getGenreIdOrCreateNew(item.mGenreName);
                if(genreId != item.mGenreId)
                {
                    insertSong(songId,genreId);
                    removeSongFromGenre(item.mGenreId ,songId);
                    removeGenreIfEmpty(item.mGenreId);
                }
                else
                {
                    insertSong(songId,genreId);
                }
                updateCnt++;
            }
        }
        return updateCnt > 0;
    }

    private static void removeSongGenreMap(long songId)
    {
        ArrayList<Genre> genres = getGenres(songId);
        for(Genre item : genres)
        {
            removeSongFromGenre(item.mGenreId,songId);
        }
    }

    private static void removeGenreIfEmpty(long genreId)
    {
        // A count(*) projection over the genre's member URI returns a single row holding the
        // number of linked songs.
        Uri uri = Genres.Members.getContentUri("external", genreId);
        Cursor c = SharyApplication.getContext().getContentResolver().query(uri,
                new String[] {
                        "count(*) as count"
                },
                null,
                null,
                null);

        try {
            if(c != null && c.moveToFirst())
            {
                int cnt = c.getInt(0);
                if(cnt == 0) {
                    remove(genreId);
                }
            }
        }finally {
            if(c != null) c.close();
        }
    }

    /**
     * Matches the exact name ignoring case, so "rock" finds "Rock". It returns the first matching
     * id, or -1 when no row matches.
     */
    private static long checkExists(String genreName) {

        Uri contentUri = Genres.EXTERNAL_CONTENT_URI;
        Cursor cursor = SharyApplication.getContext().getContentResolver().query(
                contentUri,
                mGenresProjection,
                Genres.NAME + "=? COLLATE NOCASE",
                new String[]{genreName},
                null);
        try {
            if(cursor != null) {
                if (cursor.moveToFirst())
                    return cursor.getLong(cursor.getColumnIndex(Genres._ID));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    private static long getGenreIdOrCreateNew(String genreName) {

        long id = checkExists(genreName);
        // Any id of 0 or more is treated as an existing genre.
        if(id >= 0) return id;

        ContentValues params = new ContentValues();
        params.put(Genres.NAME, genreName);
        // The new row is read back through the returned URI to obtain its _ID; -1 is returned if
        // that query yields no row.
        Uri uri = SharyApplication.getContext().getContentResolver().insert(Genres.EXTERNAL_CONTENT_URI, params);

        Cursor cursor = SharyApplication.getContext().getContentResolver().query(uri,null,null,null,null);
        try
        {
            if(cursor != null) {
                if (cursor.moveToFirst())
                    return cursor.getLong(cursor.getColumnIndex(Genres._ID));
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    /**
     * Renames the genre with this id and returns true when at least one row changed.
     */
    private static boolean updateGenreName(long genreId, String newGenreName) {
        ContentValues params = new ContentValues();
        params.put(Genres.NAME, newGenreName);
        final int updateCnt = SharyApplication.getContext().getContentResolver().update(Genres.EXTERNAL_CONTENT_URI, params, Genres._ID + "=?",new String[]{""+genreId});
        return updateCnt > 0;
    }

    private static void remove(long genreId) {
        SharyApplication.getContext().getContentResolver().delete(Genres.EXTERNAL_CONTENT_URI, Genres._ID + "=?", new String[]{String.valueOf(genreId)});
        return;
    }

    /**
     * Counts the membership rows for this song in the genre and reports whether any exist.
     */
    private static boolean checkSongExistsInGenre(long genreId, long songId)
    {
        Uri uri = Genres.Members.getContentUri("external", genreId);
        Cursor c = SharyApplication.getContext().getContentResolver().query(uri,
                new String[] {
                        "count(*) as count"
                },
                Genres.Members.AUDIO_ID + "=?",
                new String[] { String.valueOf(songId) },
                null);

        try {
            if(c != null && c.moveToFirst())
            {
                int cnt = c.getInt(0);
                return cnt > 0;
            }
        }finally {
            if(c != null) c.close();
        }
        return false;
    }

    private static void removeSongFromGenre(long genreId, long songId) {
        Uri uri = Genres.Members.getContentUri("external", genreId);
        SharyApplication.getContext().getContentResolver().delete(uri,
                Genres.Members.AUDIO_ID + "=?",
                new String[] { String.valueOf(songId) });
    }

    private static void insertSong(long songId, long genreId) {
        // Skipping existing links prevents duplicate membership rows when update() relinks a song.
        if(checkSongExistsInGenre(genreId,songId)) return;

        ContentValues params = new ContentValues();
        params.put(Genres.Members.AUDIO_ID, songId);

        Uri uri = Genres.Members.getContentUri("external", genreId);
        SharyApplication.getContext().getContentResolver().insert(uri,params);
    }

}
