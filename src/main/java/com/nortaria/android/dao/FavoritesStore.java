/*
 * Keeps the user's favorite songs in a local SQLite table, one row per song id, holding the title,
 * album, artist and duration as they were when the song was added. Callers share one instance from
 * getInstance. add and remove write the table, reset the cached totals, update an in-memory id
 * set, flush playlist artwork for id -4L and broadcast the change. isFavorite answers from that id
 * set once init's background load has finished, and queries the table before then. toggleSong
 * flips the local state and, for a logged-in user, also queues an HTTP request to the favorite add
 * or delete URL.
 */
package com.nortaria.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader.ArtworkType;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.PlayListTotalInfo;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Locale;

public class FavoritesStore extends SQLiteOpenHelper {
	private static final String DATABASENAME = "shary_favorites.db";
	private static final int VERSION = 2;
	private static FavoritesStore sInstance = null;
	/**
	 * Cached row count shared by all instances; -1 marks it stale so getTotalInfo recounts, and
	 * add and remove set it back to -1.
	 */
	private static int mTotalCnt = -1;
	/**
	 * Total duration from the last recount: the sum of stored durations divided by 1000, which
	 * gives whole seconds for MediaStore millisecond values.
	 */
	private static long mTotalDuration = 0;

	/**
	 * Used for media-store queries, toasts and resource strings; getInstance passes the
	 * application context here.
	 */
	private Context mContext;

	public interface FavoriteColumns {
		public static final String TABLE_NAME = "favorites";
		public static final String ID = "songid";
		public static final String SONGNAME = "songname";
		public static final String ALBUMNAME = "albumname";
		public static final String ARTISTNAME = "artistname";
		public static final String DURATION = "duration";
	}

	public FavoritesStore(Context context) {
		super(context, DATABASENAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no primary key or unique constraint, so each songid appears only once only
		// because add deletes before it inserts.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FavoriteColumns.TABLE_NAME
				+ " (" + FavoriteColumns.ID + " LONG NOT NULL,"
				+ FavoriteColumns.SONGNAME + " TEXT NOT NULL,"
				+ FavoriteColumns.ALBUMNAME + " TEXT NOT NULL,"
				+ FavoriteColumns.ARTISTNAME + " TEXT NOT NULL,"
				+ FavoriteColumns.DURATION + " LONG NOT NULL"
				+ " );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Moving from version 1 adds the duration column if it is absent, then backfills it per
		// song from the external media store, all in one transaction.
		if (oldVersion < 2) {
			db.beginTransaction();
			if (!CheckColumnExist(db, FavoriteColumns.TABLE_NAME,
					FavoriteColumns.DURATION)) {
				db.execSQL("ALTER TABLE " + FavoriteColumns.TABLE_NAME + " ADD "
						+ FavoriteColumns.DURATION + " LONG default 0");
			}

			// Fill in the new duration column from the media store
			Cursor c = db.query(FavoriteColumns.TABLE_NAME,
					new String[] { FavoriteColumns.ID }, null, null, null, null,
					" rowId DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long songid = c.getLong(0);
						String[] cols = new String[] {
								"audio._id AS _id",
								MediaStore.Audio.Media.DURATION };
						// Looks up the song by its MediaStore _ID; a song no longer in the store
						// keeps the column default of 0.
						Cursor cur = SharyApplication
								.getContext()
								.getContentResolver()
								.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										cols, MediaStore.Audio.Media._ID + "=" + songid, null, null);

						if (cur != null) {
							try {
								if (cur.moveToFirst()) {
									do {
										long duration = cur.getLong(1);

										ContentValues v = new ContentValues(1);
										v.put(FavoriteColumns.DURATION,
												duration);
										db.update(FavoriteColumns.TABLE_NAME,
												v, FavoriteColumns.ID + " = ?",
												new String[] { String
														.valueOf(songid) });

									} while (cur.moveToNext());
								}
							} finally {
								if (cur != null)
									cur.close();
							}
						}
					} while (c.moveToNext());
					c.close();
				}
			}
			// The transaction must be marked successful before endTransaction, or the ALTER and
			// every backfilled duration would be rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();

		}
	}

	public static boolean CheckColumnExist(SQLiteDatabase db, String TableName,
			String ColumnName) {
		boolean result = false;
		Cursor mCursor = db.rawQuery("PRAGMA table_info(" + TableName + ")",
				null);
		if (mCursor.moveToFirst()) {
			do {
				String columnCheck = mCursor.getString(mCursor
						.getColumnIndex("name"));
				if (columnCheck.toLowerCase(Locale.getDefault()).equals(
						ColumnName.toLowerCase())) {
					mCursor.close();
					result = true;
					break;
				}

			} while (mCursor.moveToNext());
			mCursor.close();
		} else {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
			result = false;
		}
		return result;
	}

	/**
	 * Loads every favorite id on a background thread, then on the main thread replaces mCache with
	 * a map keyed by those ids and holding null values, used only as a set.
	 */
	private class CacheBuilder extends AsyncTask<Void, Void, Long[]> {
		@Override
		protected Long[] doInBackground(Void... params) {
			Cursor cursor = makeFavoritesCursor();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The array is sized to the row count; column 0 is songid, aliased to _id by
					// makeFavoritesCursor.
					Long[] sid = new Long[cursor.getCount()];

					int i =0;
					do {
						long songId = cursor.getLong(0);
						sid[i++]=songId;
					} while (cursor.moveToNext());
					if (cursor != null) {
						cursor.close();
					}
					return sid;
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// An empty table yields null, but onPostExecute still installs an empty map, so
			// isFavorite stops querying the database.
			return null;

		}

		@Override
		protected void onPostExecute(Long[] result) {
			super.onPostExecute(result);
			// Built on the main thread, so it replaces the field only after the whole id list has
			// been read.
			mCache = new HashMap<Long, String>();
			if (result != null) {
				for(int i=0;i<result.length;i++){
					mCache.put(result[i], null);
				}
			}
		}

	}

	/**
	 * Must be called for isFavorite to use the cache; until the task's onPostExecute runs, mCache
	 * stays null and every lookup goes to checkSongExistDB.
	 */
	public void init(){
		new CacheBuilder().execute();
	}

	/**
	 * Null until CacheBuilder finishes; afterwards its keys are the favorite song ids, kept in
	 * step by addCache and removeCache.
	 */
	HashMap<Long,String> mCache;
	
	private void addCache(long song_id){
		if(mCache!=null){
			mCache.put(song_id, null);
		}
	}
	
	private void removeCache(long song_id){
		if(mCache!=null){
			mCache.remove(song_id);
		}
	}
	
	/**
	 * Lazily creates the shared instance under the class lock; passing the application context
	 * keeps the helper from holding an activity.
	 */
	public final static synchronized FavoritesStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FavoritesStore(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Rejects negative ids with false. The delete and the insert share one transaction, so the
	 * song is stored once and gets a new, highest rowid, which moves it to the top of every
	 * newest-first list. The totals, cache, artwork and listeners are updated afterwards.
	 */
	public boolean add(final long track_id, final String trackname, final String albumname, final String artistname, final long duration) {
		if (track_id < 0)
			return false;

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues(5);
		db.beginTransaction();
		values.put(FavoriteColumns.ID, track_id);
		values.put(FavoriteColumns.SONGNAME, trackname);
		values.put(FavoriteColumns.ALBUMNAME, albumname);
		values.put(FavoriteColumns.ARTISTNAME, artistname);
		values.put(FavoriteColumns.DURATION, duration);

		db.delete(FavoriteColumns.TABLE_NAME, FavoriteColumns.ID + " = ?",
				new String[] { String.valueOf(track_id) });

		db.insert(FavoriteColumns.TABLE_NAME, null, values);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		mTotalCnt = -1;
		addCache(track_id);
		MusicGroupArtworkLoader.getInstance().flush(ArtworkType.PLAYLIST, -4L);
		BroadcastController.sendPlayListSongAdded(-4L, new long[]{track_id});		
		return true;
	}

	/**
	 * Fills in the song details from the external media store. If the query returns no row,
	 * nothing is added; only a null cursor shows the "file not exist" toast.
	 */
	public void add(final long track_id) {
		String[] cols = new String[] { "audio._id AS _id",
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION };
		Cursor cur = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
				MediaStore.Audio.Media._ID + "=" + track_id, null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				String trackname = cur.getString(cur
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String artist = cur.getString(cur
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String albumname = cur.getString(cur
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				long duration = cur.getLong(cur
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				// The album is passed before the artist, matching the parameter order of the
				// five-argument add.
				add(track_id, trackname, albumname, artist,duration);
			}
			cur.close();
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.msg_file_not_exist),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rewrites the text fields of every row with this id, leaving duration and rowid order
	 * unchanged; artwork is flushed and a song-added broadcast sent only if a row changed and
	 * doInvalidate is true.
	 */
	public void updateSong(final long track_id, String trackname, String artist, String albumname, boolean doInvalidate){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues(3);
		values.put(FavoriteColumns.SONGNAME, trackname);
		values.put(FavoriteColumns.ARTISTNAME, artist);
		values.put(FavoriteColumns.ALBUMNAME, albumname);
		int update_count = db.update(FavoriteColumns.TABLE_NAME, values, FavoriteColumns.ID + " = ?", new String[] { String.valueOf(track_id) });
	
		if(update_count > 0&& doInvalidate){
			MusicGroupArtworkLoader.getInstance().flush(ArtworkType.PLAYLIST, -4L);
			BroadcastController.sendPlayListSongAdded(-4L, new long[]{track_id});		
		}
	}
	
	public boolean isFavorite(final long song_id) {
		if(mCache!=null){
			LogUtils.log("check favorite from cache");
			return mCache.containsKey(song_id);
		}else{
			return checkSongExistDB(song_id);
		}
	}

	/**
	 * Returns true only when a row is found and its stored id is above 0; for example, a stored
	 * song_id of 0 still gives false because id stays 0.
	 */
	public synchronized boolean checkSongExistDB(final long song_id) {
		if (song_id < 0)
			return false;
		
		long id = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] columns = { FavoriteColumns.ID};
		String selection = FavoriteColumns.ID + "=?";
		String[] selectionArgs = { String.valueOf(song_id) };
		Cursor c = db.query(FavoriteColumns.TABLE_NAME, columns, selection,
				selectionArgs, null, null, null, null);
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					id = c.getLong(c.getColumnIndexOrThrow(FavoriteColumns.ID));
					c.close();
					// Closing here and nulling the reference keeps the finally block from closing
					// the cursor a second time.
					c = null;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return id > 0;
	}

	/**
	 * Returns the new state: true after a successful add, false after a removal. The local table
	 * changes whether or not a user is logged in.
	 */
	public boolean toggleSong(final long track_id, final String trackname,
			final String albumname, final String artistname, long duration) {
		boolean is_favorite = false;
		Bundle params = new Bundle();
		// local_id is sent with both the add and the delete requests.
		params.putString("local_id", String.valueOf(track_id));
		
		if (!isFavorite(track_id)) {
			if (add(track_id, trackname, albumname, artistname, duration)) {
				is_favorite = true;
			}
			
			//for remote music info
			long remote_id=LocalMusic.getRemoteSongId(mContext, track_id);
			
			// Only the add request carries the title, artist and remote music id.
			if (User.isLogin()) {
				params.putString("title", trackname);
				params.putString("artist", artistname);
				params.putString("music_id", String.valueOf(remote_id));
				CommonUtils.addHttpJobQueue(
						mContext,
						mContext.getResources().getString(
								R.string.url_music_favorite_add), params);
			}

		} else {
			remove(track_id);
			is_favorite = false;
			if (User.isLogin()) {
				CommonUtils.addHttpJobQueue(
						mContext,
						mContext.getResources().getString(
								R.string.url_music_favorite_del), params);
			}

		}

		return is_favorite;
	}

	/**
	 * Always returns true and always broadcasts, whether or not a row matched.
	 */
	public boolean remove(final long track_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(FavoriteColumns.TABLE_NAME, FavoriteColumns.ID + " = ?",
				new String[] { String.valueOf(track_id) });
		
		mTotalCnt = -1;
		removeCache(track_id);
		MusicGroupArtworkLoader.getInstance().flush(ArtworkType.PLAYLIST, -4L);
		BroadcastController.sendPlayListSongRemoved(-4L, track_id);		
		return true;
	}

	/**
	 * Aliases the columns to MediaStore names so code that reads media-store cursors can read this
	 * one; rows come newest first. The caller must close the cursor.
	 */
	public Cursor makeFavoritesCursor() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		return db.query(FavoriteColumns.TABLE_NAME,
				new String[] {
						FavoriteColumns.ID + " as " + BaseColumns._ID,
						FavoriteColumns.SONGNAME + " as " + MediaStore.Audio.AudioColumns.TITLE,
						FavoriteColumns.ALBUMNAME + " as " + MediaStore.Audio.AudioColumns.ALBUM,
						FavoriteColumns.ARTISTNAME + " as " + MediaStore.Audio.AudioColumns.ARTIST,
						FavoriteColumns.DURATION + " as " + MediaStore.Audio.AudioColumns.DURATION
						}, null, null, null,
				null, " rowId DESC");
	}

	/**
	 * Returns ids newest first, and an empty array rather than null when there are no favorites.
	 */
	public long[] getSongList() {
		final Cursor c = getReadableDatabase()
				.query(FavoriteColumns.TABLE_NAME,
						new String[] { FavoriteColumns.ID }, null, null, null,
						null, " rowId DESC");
		try {
			long[] list = null;
			if (c != null && c.moveToFirst()) {
				list = new long[c.getCount()];
				int idx = 0;
				final int col = c.getColumnIndexOrThrow(FavoriteColumns.ID);
				do {
					list[idx++] = c.getLong(col);

				} while (c.moveToNext());
			} else {
				list = new long[] {};
			}

			return list;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Serves the cached totals until add or remove resets the count. Otherwise it recounts; for
	 * example, durations of 180000, 240000 and 200500 sum to 620500, and integer division gives
	 * 620.
	 */
	public PlayListTotalInfo getTotalInfo() {
		if (mTotalCnt >= 0 ) {
			return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
		} else {
			Cursor c = getReadableDatabase().query(FavoriteColumns.TABLE_NAME,
					new String[] { "count(*) as count, sum(" + FavoriteColumns.DURATION + ") as " + FavoriteColumns.DURATION}, null, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				mTotalCnt = c.getInt(0);
				mTotalDuration = c.getLong(1)/1000;
			} else {
				mTotalCnt = 0;
				mTotalDuration = 0;
			}

			if (c != null) {
				c.close();
			}
			return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
		}

	}
}
