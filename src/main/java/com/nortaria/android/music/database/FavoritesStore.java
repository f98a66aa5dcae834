/*
 * Keeps the user's favorite songs in an SQLite table of song id, title, album, artist and
 * duration, reached through one shared instance from getInstance. Writers (add, toggleSong,
 * remove, updateSong) change the table, reset the cached totals and keep the optional in-memory id
 * set in step with the table. They then flush the playlist artwork for id -4 and broadcast the
 * change under that same id. isFavorite answers from the id set once init has filled it in the
 * background, and from the database before that. Rows are read newest first by rowId, so adding a
 * song again moves it to the top.
 */
package com.nortaria.android.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.PlayListTotalInfo;
import com.nortaria.android.music.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.utils.CommonUtils;

import java.util.HashMap;
import java.util.Locale;

public class FavoritesStore extends SQLiteOpenHelper {

    public final static String DATABASENAME = "shary_favorites.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases made with a lower
     * version; version 2 is the one with the duration column.
     */
    private final static int VERSION = 2;
    private static FavoritesStore sInstance = null;

    // interface for database
    public interface FavoriteColumns {
        public static final String TABLE_NAME = "favorites";
        public static final String ID = "songid";
        public static final String SONGNAME = "songname";
        public static final String ALBUMNAME = "albumname";
        public static final String ARTISTNAME = "artistname";
        public static final String DURATION = "duration";

    }

    /**
     * Count cached by getTotalInfo, where -1 means not yet computed; add and remove set it back to
     * -1 so the next call queries again. It is static, so every instance shares it together with
     * mTotalDuration.
     */
    private static int mTotalCnt = -1;
    private static long mTotalDuration = 0L;

    private Context mContext;
    /**
     * Set of favorite song ids held as keys, with only null values stored; it stays null until the
     * CacheBuilder started by init finishes. While it is null, isFavorite goes to the database and
     * addCache and removeCache do nothing.
     */
    HashMap<Long, String> mCache;

    /**
     * The database file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public FavoritesStore(final Context context) {
        super(context, DATABASENAME, null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Song ids are not unique at the schema level; add keeps one row per song by deleting
        // before inserting.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + FavoriteColumns.TABLE_NAME + " ("
                + FavoriteColumns.ID + " LONG NOT NULL,"
                + FavoriteColumns.SONGNAME + " TEXT NOT NULL,"
                + FavoriteColumns.ALBUMNAME + " TEXT NOT NULL,"
                + FavoriteColumns.ARTISTNAME + " TEXT NOT NULL,"
                + FavoriteColumns.DURATION + " LONG NOT NULL );");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For a database older than version 2, makes sure the duration column exists and then
        // fills it per song from the media store, all in one transaction.
        if (oldVersion < VERSION) {
            db.beginTransaction();

            if (!CheckColumnExist(db, FavoriteColumns.TABLE_NAME, FavoriteColumns.DURATION)) {
                // Existing rows get 0 here; the loop below overwrites that for each song the media
                // store still has, so songs it no longer finds keep 0.
                db.execSQL("ALTER TABLE " + FavoriteColumns.TABLE_NAME + " ADD " + FavoriteColumns.DURATION + " LONG default 0");
            }

            // Get the favorites songs
            Cursor cur = db.query(FavoriteColumns.TABLE_NAME, new String[] {
                FavoriteColumns.ID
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

                        // Media store durations are in milliseconds; getTotalInfo later divides
                        // the summed value by 1000.
                        Cursor tmpCursor = SharyApplication.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                                MediaStore.Audio.Media._ID + "=" + id
                                , null, null);
                        try {
                            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                                do {
                                    long duration = tmpCursor.getLong(1);

                                    ContentValues values = new ContentValues(1);
                                    values.put(FavoriteColumns.DURATION, duration);
                                    // The update matches by song id, so if the table held the same
                                    // id twice, both rows get the duration.
                                    db.update(FavoriteColumns.TABLE_NAME, values, FavoriteColumns.ID + " = ?", new String[] {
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
                // The match ignores case, so asking for "Duration" finds a column named
                // "duration".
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
     * for init Cache
     */
    public void init() {
        // The query runs off the main thread and the set is built afterwards in onPostExecute, so
        // isFavorite keeps reading the database until that step has run.
        new CacheBuilder().execute();
    }

    /**
     * Loads every stored song id in the background through makeFavoritesCursor and turns them into
     * the key set mCache.
     */
    private class CacheBuilder extends AsyncTask<Void, Void, Long[]> {

        @Override
        protected Long[] doInBackground(Void... params) {
            Long[] toReturn = null;
            Cursor cursor = makeFavoritesCursor();
            if (cursor != null && cursor.moveToFirst()) {
                toReturn = new Long[cursor.getCount()];
                int i = 0;
                do {
                    toReturn[i++] = cursor.getLong(0);
                } while (cursor.moveToNext());
                cursor.close();
            }

            return toReturn;
        }

        @Override
        protected void onPostExecute(Long[] result) {
            super.onPostExecute(result);
            // A new map is made even when the table is empty, so after init an empty favorites
            // list still moves isFavorite to the cache, which reports false for every id.
            mCache = new HashMap<Long, String>();
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    mCache.put(result[i], null);
                }
            }
        }

    }

    private void addCache(long songId) {
        if (mCache != null) {
            mCache.put(songId, null);
        }
    }

    private void removeCache(long songId) {
        if (mCache != null) {
            mCache.remove(songId);
        }
    }

    /**
     * get instance
     */
    public final static synchronized FavoritesStore getInstance(final Context context) {
        if (sInstance == null) {
            // The application context is stored so the shared instance does not hold on to the
            // activity or service that first asked for it.
            sInstance = new FavoritesStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Adds the song to favorite list in DB
     */
    public void add(final long id,
            final String song, final String album, final String artist, final long duration) {
        // Negative ids and missing text make the call return without storing anything; duration is
        // stored as given.
        if (id < 0 || song == null || album == null || artist == null) {
            return;
        }
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(5);
        database.beginTransaction();

        values.put(FavoriteColumns.ID, id);
        values.put(FavoriteColumns.SONGNAME, song);
        values.put(FavoriteColumns.ALBUMNAME, album);
        values.put(FavoriteColumns.ARTISTNAME, artist);
        values.put(FavoriteColumns.DURATION, duration);

        // delete first so the song is not stored twice
        database.delete(FavoriteColumns.TABLE_NAME, FavoriteColumns.ID + " = ?", new String[] {
            String.valueOf(id)
        });
        // Inserting after the delete gives the song the highest rowId, so readers that sort by
        // rowId DESC show it first; adding the oldest of three favorites again moves it to the
        // top.
        database.insert(FavoriteColumns.TABLE_NAME, null, values);

        database.setTransactionSuccessful();
        database.endTransaction();
        // Forces getTotalInfo to recount on its next call.
        mTotalCnt = -1;
        addCache(id);

        // refresh the playlist artwork
        MusicGroupArtworkLoader.getInstance(mContext).flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, -4L);
        BroadcastController.sendPlayListSongAdded(-4L, new long[] { id });

    }

    /**
     * Adds the song to favorite list in DB, reading its details from the media store
     */
    public void add(final long id) {
        // The projection asks for the media id, the three text fields and the duration that the
        // five-argument add needs.
        String[] projection = new String[] {
                "audio._id AS " + MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
        };

        Cursor tmpCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media._ID + "=" + id
                , null, null);

        // A null cursor shows the msg_file_not_exist message; a cursor with no row for the id
        // returns without adding anything or showing a message.
        if (tmpCursor != null) {
            if (tmpCursor.moveToFirst()) {
                String song = tmpCursor.getString(tmpCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = tmpCursor.getString(tmpCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String album = tmpCursor.getString(tmpCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long duration = tmpCursor.getLong(tmpCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                // If the media store gives a null title, album or artist, this call returns
                // without storing the song.
                add(id, song, album, artist, duration);
            }
            tmpCursor.close();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.msg_file_not_exist), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Changes the stored title, artist and album of a song already in favorites in place, so its
     * duration and position in the list stay the same; a song not in the table is left alone and
     * nothing is broadcast.
     */
    public void updateSong(final long songId,
            final String songName, final String artist, final String album, final boolean asyncGroupArtwork) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(3);
        values.put(FavoriteColumns.SONGNAME, songName);
        values.put(FavoriteColumns.ARTISTNAME, artist);
        values.put(FavoriteColumns.ALBUMNAME, album);

        int num = database.update(FavoriteColumns.TABLE_NAME, values, FavoriteColumns.ID + " = ?", new String[] {
            String.valueOf(songId)
        });
        if (num > 0) {
            // The artwork flush and broadcast run only when a row changed and the flag is true, so
            // a caller passing false gets just the row change.
            if (asyncGroupArtwork) {
                // refresh the playlist artwork
                MusicGroupArtworkLoader.getInstance(mContext).flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, -4L);
                BroadcastController.sendPlayListSongAdded(-4L, new long[] { songId });
            }
        }

    }

    /**
     * Check if the provided song is a favorite
     */
    public boolean isFavorite(long id) {
        // After init, membership comes from the map that add and remove keep in step, without a
        // query.
        if (mCache != null) {
            CommonUtils.log("check favorite from cache");
            return mCache.containsKey(id);
        } else {
            return checkSongExistDB(id);
        }
    }

    /**
     * true if the song exists in the favorite list
     */
    public synchronized boolean checkSongExistDB(long id) {

        // Negative ids are answered false without a query.
        if (id < 0)
            return false;

        long songid = -1;

        final SQLiteDatabase database = getReadableDatabase();
        String[] projection = new String[] {
            FavoriteColumns.ID,
        };

        String[] cmp = new String[] {
            String.valueOf(id)
        };

        Cursor c = database.query(FavoriteColumns.TABLE_NAME,
                projection, FavoriteColumns.ID + "=?", cmp, null,
                null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                songid = c.getLong(c.getColumnIndexOrThrow(FavoriteColumns.ID));
                c.close();
            }
        } finally {
            if (c != null)
                c.close();
        }

        // Only a stored id above 0 counts as found; a missing row leaves songid at -1 and gives
        // false.
        return songid > 0;
    }

    /**
     * On/Off favorite, and queues the change for the server when logged in
     */
    public void toggleSong(final long id
            , String track, String album, String artist, long duration) {

        // local_id is sent to the server for both adding and deleting; title, artist and the
        // remote id are added only when adding.
        Bundle extra = new Bundle();
        extra.putString("local_id", String.valueOf(id));

        // Uses isFavorite, so the choice comes from the cache once it exists.
        if (!isFavorite(id)) {
            add(id, track, album, artist, duration);
            long remoteSongId = LocalMusic.getRemoteSongId(mContext, id);
            // add to remote if user exist
            if (User.isLogin()) {
                extra.putString("title", track);
                extra.putString("artist", artist);
                extra.putString("music_id", String.valueOf(remoteSongId));
                // The request is queued through addHttpJobQueue; the local change above is already
                // saved whether or not the user is logged in.
                CommonUtils.addHttpJobQueue(mContext, mContext.getResources().getString(R.string.url_music_favorite_add), extra);
            }
        } else {
            remove(id);
            // remove from remote if user exist
            if (User.isLogin()) {
                CommonUtils.addHttpJobQueue(mContext, mContext.getResources().getString(R.string.url_music_favorite_del), extra);
            }
        }
    }

    /**
     * Remove the provided song from favorites
     */
    public void remove(final long id) {
        final SQLiteDatabase database = getReadableDatabase();

        database.delete(FavoriteColumns.TABLE_NAME,
                FavoriteColumns.ID + " = ?", new String[] {
                    String.valueOf(id)
                });
        // Resets the cached totals and drops the id from the in-memory set, so isFavorite and
        // getTotalInfo follow the table.
        mTotalCnt = -1;
        removeCache(id);

        // refresh the playlist artwork
        MusicGroupArtworkLoader.getInstance(mContext).flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, -4L);
        BroadcastController.sendPlayListSongRemoved(-4L, id);

    }

    /**
     * Cursor over all favorites, most recently added first.
     */
    public Cursor makeFavoritesCursor() {
        final SQLiteDatabase database = getReadableDatabase();

        // Columns are renamed to _id, title, album, artist and duration, and rowId DESC puts the
        // most recently added first; the caller owns the returned cursor and must close it.
        Cursor c = database.query(FavoriteColumns.TABLE_NAME,
                new String[] {
                        FavoriteColumns.ID + " as _id",
                        FavoriteColumns.SONGNAME + " as title",
                        FavoriteColumns.ALBUMNAME + " as album",
                        FavoriteColumns.ARTISTNAME + " as artist",
                        FavoriteColumns.DURATION + " as duration",
                }, null, null, null, null, " rowId DESC");
        return c;
    }

    /**
     * Returns an array containing all the songs stored in the Favorites
     * database
     */
    public long[] getSongList() {
        final SQLiteDatabase database = getReadableDatabase();

        Cursor c = database.query(FavoriteColumns.TABLE_NAME,
                new String[] {
                    FavoriteColumns.ID
                }, null, null, null, null, " rowId DESC");

        // An empty table or a null cursor gives a zero-length array, never null.
        long[] ret = new long[0];
        try {
            if (c != null && c.moveToFirst()) {
                ret = new long[c.getCount()];
                int i = 0;
                int idx = c.getColumnIndexOrThrow(FavoriteColumns.ID);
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

    public PlayListTotalInfo getTotalInfo() {
        // The cached totals are returned while mTotalCnt is 0 or more; add and remove set it back
        // to -1.
        if (mTotalCnt >= 0) {
            return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
        }

        final SQLiteDatabase database = getReadableDatabase();

        Cursor c = database.query(FavoriteColumns.TABLE_NAME,
                new String[] {
                    "count(*)" + " as count, "
                            + "sum(" + FavoriteColumns.DURATION + ")" + " as duration"
                }, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            mTotalCnt = c.getInt(0);
            // count(*) and sum(duration) come back in one row, and the millisecond sum becomes
            // whole seconds: songs of 180000 ms and 240500 ms give 420500 / 1000 = 420.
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
