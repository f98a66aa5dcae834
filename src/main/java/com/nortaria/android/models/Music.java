/*
 * Describes one audio track from the device's media store, with title, artist, album, year and
 * file path read by track id. One factory loads a track once and keeps it in a small shared cache
 * keyed by id. The other factories build a fresh object from values the caller already has,
 * without any query. Static helpers query the media store directly for a track's file URI or its
 * duration, with no instance needed.
 */
package com.nortaria.android.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.TreeMap;

@Deprecated
public class Music{
	/**
	 * Shared by the synchronized getInstance methods; its keys come from getMusicCacheKey.
	 */
	public static TreeMap<String, Music> cache = new TreeMap<String, Music>();
	private Long id;
	/**
	 * Stays -1 unless a constructor or loadInfo sets it.
	 */
	private Long album_id=-1L;
	private String album_name;
	private String title;
	private long artist_id;
	private String artist;
	private String year;
	private String filePath;
	private String fileName;
	private long fileSize=-1;
	private String lyrics=null;
	private Uri fileUri;
	/**
	 * Kept so that getFileUri can query the media store later.
	 */
	private Context context;
	
	/**
	 * Columns requested by loadInfo; the _id column is aliased from audio._id.
	 */
	String[] mCursorCols = new String[] {
			"audio._id AS _id", MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.IS_PODCAST,
			MediaStore.Audio.Media.BOOKMARK ,
			MediaStore.Audio.Media.YEAR
	};

	public static String getMusicCacheKey(Long music_id) {
		return "musicinfo:" + music_id;
	}

	/**
	 * Returns the cached object for the id, or loads a new one from the media store and caches it.
	 */
	public static synchronized Music getInstance(Context context,
			Long music_id) {
		Music info;

		String cache_key = getMusicCacheKey(music_id);
		if (cache.containsKey(cache_key)) {
			info = cache.get(cache_key);
		} else {
			info = new Music(context, music_id);
			cache.put(cache_key, info);
			// limit the cache size by dropping the first key
			if (cache.size() >= 50) {
				// Keys sort as strings in the TreeMap, so the first key is the smallest text, e.g.
				// "musicinfo:10" comes before "musicinfo:9"; once the size reaches 50 one entry is
				// removed, leaving at most 49.
				cache.remove(cache.firstKey());
			}
		}
		return info;
	}
	
	/**
	 * Skips the cache and builds an object from the given title and artist; no query runs and the
	 * other fields keep their defaults.
	 */
	public static synchronized Music getInstance(Context context,
			Long music_id, String title, String artist) {
		return new Music(context, music_id, title, artist);
	}

	public static synchronized Music getInstance(Context context,
			Long music_id,Long album_id, String title, String artist) {
		return new Music(context, music_id, album_id, title, artist);
	}
	
	/**
	 * Drops the cached entry so the next getInstance call reloads the track from the media store.
	 */
	public static void flushCache(Long music_id){
		String cache_key = getMusicCacheKey(music_id);
		if (cache.containsKey(cache_key)) {
			cache.remove(cache_key);
		}
		
	}
	
	private Music(Context context, Long id) {
		super();
		this.context = context;
		this.id = id;
		loadInfo();
	}
	
	private Music(Context context, Long id, String title, String artist) {
		super();
		this.context = context;
		this.id = id;
		this.title = title;
		this.artist=artist;
	}

	private Music(Context context, Long music_id,Long album_id, String title, String artist) {
		super();
		this.context = context;
		this.id = music_id;
		this.album_id = album_id;
		this.title = title;
		this.artist=artist;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAlbumId() {
		return album_id;
	}

	public void setAlbumId(Long album_id) {
		this.album_id = album_id;
	}
	public String getAlbumName() {
		return album_name;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getArtistId() {
		return artist_id;
	}
	
	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getYear() {
		return year;
	}


	/**
	 * Looks up the URI on first use and keeps it; a null result is not kept, so the lookup runs
	 * again on the next call.
	 */
	public Uri getFileUri() {
		if(fileUri != null){
			return fileUri;
		}
		fileUri=Music.getFilePathUri(context, id);
		return fileUri;

	}

	/**
	 * Queries the _data column for the id and turns that path into a file URI; returns null when
	 * the cursor is null or no row matches.
	 */
	public static Uri getFilePathUri(Context context, long music_id) {
		String music_file_path = null;
		String[] mCursorCols = new String[] { "audio._id AS _id", "_data" };
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
					"_id=" + music_id, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					music_file_path = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				}
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		if (music_file_path == null) {
			return null;
		}
		return Uri.fromFile(new File(music_file_path));
}
	
	/**
	 * Fills the fields from the first matching row; if no row matches, they keep their defaults.
	 */
	private void loadInfo(){
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
				"_id=" + this.id, null, null);
	
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Each column is read in its own try, so a missing column, for which
					// getColumnIndexOrThrow throws IllegalArgumentException, skips just that
					// field.
					try{
						// Replaces the id with the one stored in the matching row.
						this.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.title = cursor.getString(cursor
						.getColumnIndexOrThrow((MediaStore.Audio.Media.TITLE)));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.artist_id = cursor.getLong(cursor
						.getColumnIndexOrThrow((MediaStore.Audio.Media.ARTIST_ID)));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.artist = cursor.getString(cursor
								.getColumnIndexOrThrow((MediaStore.Audio.Media.ARTIST)));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.album_id = cursor.getLong(cursor
						.getColumnIndexOrThrow((MediaStore.Audio.Media.ALBUM_ID)));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.album_name =cursor.getString(cursor
						.getColumnIndexOrThrow((MediaStore.Audio.Media.ALBUM)));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.year = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					try{
						this.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
				}
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
	
	}
	/**
	 * Returns the track length from the DURATION column, or 0 when the cursor is null, no row
	 * matches or the column is missing.
	 */
	public static long getDuration(Context context, long music_id) {
		long duration = 0;
		Cursor cursor = null;
		try{
			String[] mCursorCols = new String[] { MediaStore.Audio.Media.DURATION };
			cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
				"_id=" + music_id, null, null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try{
						duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
				}
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return duration;
	}

}
