/*
 * Keeps a history of played songs in SQLite, limited to the newest MAX_HISTORY rows, each with
 * title, album, artist, duration and a play count. add reads the old play count, then replaces the
 * row so the song takes the newest rowid with its count incremented. It then trims old rows,
 * resets the cached totals, flushes playlist artwork for id -5L and broadcasts the change. Callers
 * share one instance from getInstance. Cursors and id lists read newest first, and getDetailInfo
 * caches the count and total seconds until the next add or remove.
 */
package com.nortaria.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader.ArtworkType;
import com.nortaria.android.models.PlayListTotalInfo;

import java.util.Locale;

public class RecentSongStore extends SQLiteOpenHelper {
	private static final int VERSION = 2;
	private static final String DATABASENAME = "shary_recentsong.db";
	private static RecentSongStore sInstance = null;
	/**
	 * Only add trims the table to this many rows.
	 */
	private static int MAX_HISTORY = 100;
	/**
	 * Shared cached row count; -1 marks it stale so getDetailInfo recounts.
	 */
	private static int mTotalCnt = -1;
	private static long mTotalDuration = 0;

	public interface RecentSongColumns {
		public static final String TABLE_NAME = "recentsongs";
		public static final String ID = "songid";
		public static final String SONGNAME = "songname";
		public static final String ALBUMNAME = "albumname";
		public static final String ARTISTNAME = "artistname";
		public static final String DURATION = "duration";
		/**
		 * The number of times add has recorded the song.
		 */
		public static final String PLAYCOUNT = "playcount";
	}

	public RecentSongStore(Context context) {
		super(context, DATABASENAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// songid carries no unique constraint; add keeps one row per song by deleting before
		// inserting.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + RecentSongColumns.TABLE_NAME + " (" + RecentSongColumns.ID + " LONG NOT NULL,"
				+ RecentSongColumns.SONGNAME + " TEXT NOT NULL," 
				+ RecentSongColumns.ALBUMNAME + " TEXT NOT NULL,"
				+ RecentSongColumns.ARTISTNAME + " TEXT NOT NULL,"
				+ RecentSongColumns.DURATION + " LONG NOT NULL,"
				+ RecentSongColumns.PLAYCOUNT + " LONG NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Moving from version 1 adds the duration column if absent and backfills it per song from
		// the external media store in one transaction.
		if (oldVersion < 2) {
			db.beginTransaction();
			if (!CheckColumnExist(db, RecentSongColumns.TABLE_NAME, RecentSongColumns.DURATION)) {
				db.execSQL("ALTER TABLE " + RecentSongColumns.TABLE_NAME + " ADD " + RecentSongColumns.DURATION + " LONG default 0");
			}
			
			// Fill in the new duration column from the media store
			Cursor c = db.query(RecentSongColumns.TABLE_NAME, new String[] { RecentSongColumns.ID }, null, null, null, null, " rowId DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long songid = c.getLong(0);
						String[] cols = new String[] { "audio._id AS _id",
								MediaStore.Audio.Media.DURATION };
						// A song missing from the media store keeps duration 0.
						Cursor cur = SharyApplication
								.getContext()
								.getContentResolver()
								.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										cols, MediaStore.Audio.Media._ID
												+ "=" + songid, null, null);
						
						if (cur != null) {
							try {
								if (cur.moveToFirst()) {
									do {
										long duration = cur.getLong(1);
											
										ContentValues v = new ContentValues(1);
										v.put(RecentSongColumns.DURATION, duration);
										db.update(RecentSongColumns.TABLE_NAME, v, RecentSongColumns.ID + " = ?", new String[] { String.valueOf(songid) });
										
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
			// Without this call, endTransaction would roll back the ALTER and the backfilled
			// durations.
			db.setTransactionSuccessful();
			db.endTransaction();
			
		}
	}
	
	public static boolean CheckColumnExist(SQLiteDatabase db, String TableName, String ColumnName) {
		boolean result = false;
		Cursor mCursor = db.rawQuery("PRAGMA table_info(" + TableName + ")", null);
		if (mCursor.moveToFirst()) {
			do {
				String columnCheck = mCursor.getString(mCursor.getColumnIndex("name"));
				if (columnCheck.toLowerCase(Locale.getDefault()).equals(ColumnName.toLowerCase())) {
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
	 * Lazily creates the shared instance under the class lock, using the application context.
	 */
	public final static synchronized RecentSongStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RecentSongStore(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * A null id is ignored.
	 */
	public void add(Long audio_id, String trackname, String albumname, String artistname, final long duration) {
		if (audio_id == null)
			return;

		// Read before the old row is deleted, so the count survives the replacement.
		long playcount = getPlayCount(audio_id);

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues(5);
		db.beginTransaction();
		values.put(RecentSongColumns.ID, audio_id);
		values.put(RecentSongColumns.SONGNAME , trackname);
		values.put(RecentSongColumns.ALBUMNAME, albumname);
		values.put(RecentSongColumns.ARTISTNAME, artistname);
		// A stored count of 3 becomes 4; a missing row or a negative id reads 0 and becomes 1.
		values.put(RecentSongColumns.PLAYCOUNT, playcount != 0? playcount+1:1);
		values.put(RecentSongColumns.DURATION, duration);
		
		db.delete(RecentSongColumns.TABLE_NAME, RecentSongColumns.ID + " = ?",
				new String[] { String.valueOf(audio_id) });
		
		db.insert(RecentSongColumns.TABLE_NAME, null, values);
		// Keep only the newest MAX_HISTORY entries
		db.execSQL("DELETE FROM " + RecentSongColumns.TABLE_NAME + " WHERE rowid not in (SELECT rowid FROM "
				+ RecentSongColumns.TABLE_NAME + " ORDER BY rowid desc limit " + MAX_HISTORY + ")");
		// The trim keeps the MAX_HISTORY highest rowids; if the insert leaves 101 rows, the single
		// oldest one is deleted in the same transaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		mTotalCnt = -1;
		MusicGroupArtworkLoader.getInstance().flush(ArtworkType.PLAYLIST, -5L);
		BroadcastController.sendPlayListSongAdded(-5L, new long[]{audio_id});		
		
	}

	/**
	 * Updates the text fields of every row with this id, keeping play count, duration and order;
	 * it notifies only if a row changed and doInvalidate is true.
	 */
	public void updateSong(long track_id, String trackname, String artist, String albumname, boolean doInvalidate) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues(3);
		values.put(RecentSongColumns.SONGNAME, trackname);
		values.put(RecentSongColumns.ARTISTNAME, artist);
		values.put(RecentSongColumns.ALBUMNAME, albumname);
		int update_count=db.update(RecentSongColumns.TABLE_NAME, values, RecentSongColumns.ID + " = ?", new String[] { String.valueOf(track_id) });
		
		if(update_count > 0 && doInvalidate){
			MusicGroupArtworkLoader.getInstance().flush(ArtworkType.PLAYLIST, -5L);
			BroadcastController.sendPlayListSongAdded(-5L, new long[]{track_id});		
		
		}
		
		
	}
	/**
	 * Returns 0 for ids of -1 or less and for songs not in the history.
	 */
	public long getPlayCount(Long audio_id) {
		if (audio_id <= -1) {
			return 0;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = { RecentSongColumns.ID, RecentSongColumns.SONGNAME, RecentSongColumns.ALBUMNAME, RecentSongColumns.ARTISTNAME,
				RecentSongColumns.PLAYCOUNT };
		String selection = RecentSongColumns.ID + "=?";
		String[] selectionArgs = { String.valueOf(audio_id) };
		Cursor c = db.query(RecentSongColumns.TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				Long playcount = c.getLong(c.getColumnIndexOrThrow(RecentSongColumns.PLAYCOUNT));
				c.close();
				return playcount;
			}
		}
		if (c != null) {
			c.close();
		}
		return 0;
	}

	/**
	 * Deletes the song and resets the count. It broadcasts the removal but does not flush artwork.
	 */
	public void remove(final long track_id) {
		SQLiteDatabase db = this.getReadableDatabase();

		db.delete(RecentSongColumns.TABLE_NAME, RecentSongColumns.ID + " = ?", new String[] { String.valueOf(track_id) });
		mTotalCnt = -1;
		BroadcastController.sendPlayListSongRemoved(-5L, track_id);		
		
	}

	/**
	 * The id is exposed twice, as _id and as the playlist member audio id, and the play count as
	 * _count, so media-style list code can read it; the caller closes the cursor.
	 */
	public Cursor makeRecentSongCursor() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(RecentSongColumns.TABLE_NAME, new String[] { RecentSongColumns.ID + " as " + BaseColumns._ID,
				RecentSongColumns.ID + " as " + MediaStore.Audio.Playlists.Members.AUDIO_ID, RecentSongColumns.SONGNAME + " as " + MediaStore.Audio.AudioColumns.TITLE,
				RecentSongColumns.ALBUMNAME + " as " + MediaStore.Audio.AudioColumns.ALBUM, RecentSongColumns.ARTISTNAME + " as " + MediaStore.Audio.AudioColumns.ARTIST,
				RecentSongColumns.DURATION + " as " + MediaStore.Audio.AudioColumns.DURATION,
				RecentSongColumns.PLAYCOUNT + " as " + BaseColumns._COUNT }, null, null, null,
				null, " rowid DESC");
	}

	/**
	 * Reads the _id alias newest first, and returns an empty array when the history is empty.
	 */
	public long[] getSongList() {
		final Cursor c = makeRecentSongCursor();
		try {
			long[] list = null;
			if (c != null && c.moveToFirst()) {
				list = new long[c.getCount()];
				int idx = 0;
				final int col = c
						.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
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
	 * Returns cached totals while the count is valid; otherwise it recounts, dividing the summed
	 * durations by 1000, so 90000 plus 45000 gives 135.
	 */
	public PlayListTotalInfo getDetailInfo() {
		if (mTotalCnt >= 0 ) {
			return new PlayListTotalInfo(mTotalCnt, mTotalDuration);
		} else {
			
			Cursor c = getReadableDatabase().query(RecentSongColumns.TABLE_NAME,new String[] { "count(*) as count, sum(" + RecentSongColumns.DURATION + ") as " + RecentSongColumns.DURATION}, null, null, null, null, null);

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
