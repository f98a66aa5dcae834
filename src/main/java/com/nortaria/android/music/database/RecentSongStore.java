/*
 * Records recently played songs in an SQLite table with title, album, artist, duration and a play
 * count, reached through one shared instance from getInstance. Each add reads the song's current
 * play count, deletes its row and inserts a new one with the count raised by one. It then trims
 * the table to the newest MAX_HISTORY rows, so rowid order is play order. Writers reset the cached
 * totals read by getMoreInfo and broadcast under playlist id -5; add and updateSong also flush
 * that playlist's artwork. Readers get rows newest first.
 */
package com.nortaria.android.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.models.PlayListTotalInfo;
import com.nortaria.android.music.artwork.MusicGroupArtworkLoader;

import java.util.Locale;

public class RecentSongStore extends SQLiteOpenHelper {

    public final static String DATABASENAME = "shary_recentsong.db";
    private static RecentSongStore sInstance = null;
    /**
     * Size limit applied by add: after each insert, only the newest 100 rows by rowid remain.
     */
    private static int MAX_HISTORY = 100;
    private final static int VERSION = 2;

    public interface RecentSongColumns {
        public static final String TABLE_NAME = "recentsongs";
        public static final String ID = "songid";
        public static final String SONGNAME = "songname";
        public static final String ALBUMNAME = "albumname";
        public static final String ARTISTNAME = "artistname";
        public static final String PLAYCOUNT = "playcount";
        public static final String DURATION = "duration";
    }

    /**
     * Cached count for getMoreInfo, where -1 means it must be recounted; it is static and separate
     * from the counter in FavoritesStore.
     */
    private static int mTotalCnt = -1;
    private static long mTotalDuration = 0L;

    public RecentSongStore(final Context context) {
        super(context, DATABASENAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // songid has no unique key; add avoids duplicate rows by deleting the old row first.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + RecentSongColumns.TABLE_NAME + " ("
                + RecentSongColumns.ID + " LONG NOT NULL,"
                + RecentSongColumns.SONGNAME + " TEXT NOT NULL,"
                + RecentSongColumns.ALBUMNAME + " TEXT NOT NULL,"
                + RecentSongColumns.ARTISTNAME + " TEXT NOT NULL,"
                + RecentSongColumns.DURATION + " LONG NOT NULL, "
                + RecentSongColumns.PLAYCOUNT + " LONG NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Same upgrade as the favorites database: adds the duration column with default 0 when it
        // is missing, then copies each song's duration from the media store in one transaction;
        // songs the media store no longer has keep 0.
        if (oldVersion < VERSION) {
            db.beginTransaction();

            if (!CheckColumnExist(db, RecentSongColumns.TABLE_NAME, RecentSongColumns.DURATION)) {
                db.execSQL("ALTER TABLE " + RecentSongColumns.TABLE_NAME + " ADD " + RecentSongColumns.DURATION + " LONG default 0");
            }

            // Get the recent songs
            Cursor cur = db.query(RecentSongColumns.TABLE_NAME, new String[] {
                RecentSongColumns.ID
            }
                    , null, null, null, null, " rowId DESC");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        long id = cur.getLong(0);

                        // fill in the duration from the media store
                        String[] projection = new String[] {
                                "audio._id AS " + MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DURATION,
                        };

                        Cursor tmpCursor = SharyApplication.getContext().getContentResolver()
                                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        MediaStore.Audio.Media._ID + "=" + id
                                        , null, null);
                        try {
                            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                                do {
                                    long duration = tmpCursor.getLong(1);

                                    ContentValues values = new ContentValues(1);
                                    values.put(RecentSongColumns.DURATION, duration);
                                    db.update(RecentSongColumns.TABLE_NAME, values, RecentSongColumns.ID + " = ?",
                                            new String[] {
                                                String.valueOf(id)
                                            });

                                } while (tmpCursor.moveToNext());
                            }
                        } finally {
                            if (tmpCursor != null)
                                tmpCursor.close();
                        }

                    } while (cur.moveToNext());
                    cur.close();
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * If the column is exist returns true or else false
     */
    public static boolean CheckColumnExist(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean result = false;
        if (cursor.moveToFirst()) {
            do {
                int nameColumnIndex = cursor.getColumnIndex("name");
                String columnname = cursor.getString(nameColumnIndex);
                if (columnname.toLowerCase(Locale.getDefault()).equals(column.toLowerCase())) {
                    result = true;
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * get instance
     */
    public final static synchronized RecentSongStore getInstance(final Context context) {
        if (sInstance == null) {
            // The application context is stored so the shared instance does not keep the caller's
            // activity or service.
            sInstance = new RecentSongStore(context.getApplicationContext());
        }
        return sInstance;
    }

    public void add(final Long id,
            final String song, final String album, final String artist, final long duration) {
        // A missing value ends the call here; the check on id has to come before getPlayCount,
        // which unboxes id.
        if (id == null || song == null || album == null || artist == null) {
            return;
        }

        // getPlayCount count first
        long count = getPlayCount(id);

        // The count was read before the write transaction begins, from the row about to be
        // deleted, so the old count is carried into the new row.
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(5);
        database.beginTransaction();
        values.put(RecentSongColumns.ID, id);
        values.put(RecentSongColumns.SONGNAME, song);
        values.put(RecentSongColumns.ALBUMNAME, album);
        values.put(RecentSongColumns.ARTISTNAME, artist);
        // Both branches store count plus one: a song not in the table gets 1, and one with a
        // stored count of 2 gets 3.
        if (count != 0) {
            values.put(RecentSongColumns.PLAYCOUNT, 1L + count);
        } else {
            values.put(RecentSongColumns.PLAYCOUNT, 1L);
        }
        values.put(RecentSongColumns.DURATION, duration);

        // delete before add not to duplicate
        database.delete(RecentSongColumns.TABLE_NAME, RecentSongColumns.ID + " = ?", new String[] {
            String.valueOf(id)
        });
        // The new row takes the highest rowid, which puts this song first in makeRecentSongCursor
        // and keeps it out of the trim below.
        database.insert(RecentSongColumns.TABLE_NAME, null, values);

        // keep only the latest MAX_HISTORY songs
        database.execSQL("DELETE FROM " + RecentSongColumns.TABLE_NAME + " WHERE rowid not in (SELECT rowid FROM "
                + RecentSongColumns.TABLE_NAME + " ORDER BY rowid desc limit " + MAX_HISTORY + ")");

        // Delete, insert and trim are committed together; with MAX_HISTORY at 100, adding a 101st
        // distinct song removes the row with the lowest rowid.
        database.setTransactionSuccessful();
        database.endTransaction();
        mTotalCnt = -1;
        // refresh the playlist artwork
        MusicGroupArtworkLoader.getInstance(SharyApplication.getContext()).flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, -5L);
        BroadcastController.sendPlayListSongAdded(-5L, new long[] { id });
    }

    /**
     * Changes only the text columns in place, so play count, duration and position in the list
     * stay the same; an id not in the table changes nothing and sends nothing.
     */
    public void updateSong(final long songId,
            final String songName, final String artist, final String album, final boolean asyncGroupArtwork) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(3);
        values.put(RecentSongColumns.SONGNAME, songName);
        values.put(RecentSongColumns.ARTISTNAME, artist);
        values.put(RecentSongColumns.ALBUMNAME, album);

        int num = database.update(RecentSongColumns.TABLE_NAME, values, RecentSongColumns.ID + " = ?", new String[] {
            String.valueOf(songId)
        });
        if (num > 0) {
            if (asyncGroupArtwork) {
                // refresh the playlist artwork
                MusicGroupArtworkLoader.getInstance(SharyApplication.getContext()).flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, -5L);
                BroadcastController.sendPlayListSongAdded(-5L, new long[] { songId });
            }
        }
    }

    /**
     * Returns how often the provided song has been played, or 0 if it is not in the list
     */
    public long getPlayCount(final Long id) {

        // Ids of -1 or below count as never played, without a query.
        if (id <= -1)
            return 0L;

        final SQLiteDatabase database = getReadableDatabase();
        String[] projection = new String[] {
                RecentSongColumns.ID,
                RecentSongColumns.SONGNAME,
                RecentSongColumns.ALBUMNAME,
                RecentSongColumns.ARTISTNAME,
                RecentSongColumns.PLAYCOUNT,
        };

        String[] cmp = new String[] {
            String.valueOf(id)
        };

        Cursor c = database.query(RecentSongColumns.TABLE_NAME,
                projection, RecentSongColumns.ID + "=?", cmp, null,
                null, null, null);
        if (c != null && c.moveToFirst()) {
            // Only the play count is read from the projected columns; a missing row gives 0.
            Long result = Long.valueOf(c.getLong(c.getColumnIndexOrThrow(RecentSongColumns.PLAYCOUNT)));
            c.close();
            return result;
        } else if (c != null) {
            c.close();
        }
        return 0L;

    }

    /**
     * Remove the provided song from the recent songs
     */
    public void remove(final long id) {

        final SQLiteDatabase database = getReadableDatabase();

        database.delete(RecentSongColumns.TABLE_NAME,
                RecentSongColumns.ID + " = ?", new String[] {
                    String.valueOf(id)
                });
        mTotalCnt = -1;
        // Listeners are told of the removed id under the same playlist id -5 that add uses.
        BroadcastController.sendPlayListSongRemoved(-5L, id);
    }

    /**
     * Cursor over all recent songs, most recently played first.
     */
    public Cursor makeRecentSongCursor() {
        final SQLiteDatabase database = getReadableDatabase();

        // Columns take media store names, with songid given as both _id and audio_id and playcount
        // as _count, so the cursor can be read like a media store audio cursor; the caller must
        // close it.
        Cursor c = database.query(RecentSongColumns.TABLE_NAME,
                new String[] {
                        RecentSongColumns.ID + " as _id",
                        RecentSongColumns.ID + " as audio_id",
                        RecentSongColumns.SONGNAME + " as " + MediaStore.Audio.Media.TITLE,
                        RecentSongColumns.ALBUMNAME + " as " + MediaStore.Audio.Media.ALBUM,
                        RecentSongColumns.ARTISTNAME + " as " + MediaStore.Audio.Media.ARTIST,
                        RecentSongColumns.DURATION + " as " + MediaStore.Audio.Media.DURATION,
                        RecentSongColumns.PLAYCOUNT + " as _count",

                }, null, null, null, null, " rowid DESC");
        return c;
    }

    /**
     * Returns an array containing all the songs stored in the recent songs
     * database
     */
    public long[] getSongList() {
        Cursor c = makeRecentSongCursor();
        long[] ret = new long[0];
        try {
            if (c != null && c.moveToFirst()) {
                ret = new long[c.getCount()];
                int i = 0;
                // The _id alias holds songid, so the array lists song ids in play order, newest
                // first.
                int idx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                do {
                    ret[i++] = c.getLong(idx);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        return ret;
    }

    public PlayListTotalInfo getMoreInfo() {
        // The cached totals are reused until add or remove sets mTotalCnt back to -1.
        if (mTotalCnt >= 0) {
            return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
        }
        final SQLiteDatabase database = getReadableDatabase();

        Cursor c = database.query(RecentSongColumns.TABLE_NAME,
                new String[] {
                    "count(*)" + " as count, "
                            + "sum(" + RecentSongColumns.DURATION + ")" + " as duration"
                }, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            mTotalCnt = c.getInt(0);
            // The sum of millisecond durations becomes whole seconds: three songs of 200000 ms
            // give 600000 / 1000 = 600.
            mTotalDuration = c.getLong(1) / 1000;
        } else {
            mTotalCnt = 0;
            mTotalDuration = 0L;
        }

        if (c != null)
            c.close();

        return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
    }

}
