/*
 * Wraps the MediaStore genre table and its per-genre member tables through the application
 * context's content resolver, and rewrites a song file's genre tag with jaudiotagger. Lookups
 * return -1 or false when the cursor is null or has no row, and each cursor is closed in a finally
 * block or right after use. getGenreIdOrCreateNew calls checkExists first, so a name differing
 * only in case reuses the existing row. Updating MediaStore and updating the file tag are separate
 * calls; nothing here links the two.
 */
package com.nortaria.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

public class GenreUtils {
	/**
	 * Columns for checkExists; the id is read by column name, so the order of this array does not
	 * matter.
	 */
	static final String[] mGenresProjection = new String[] {
        MediaStore.Audio.Genres._ID,
        MediaStore.Audio.Genres.NAME
    };

	/**
	 *
	 * @return existing genre id. <br>-1 if not exists;
	 */
	public static long checkExists(String genreName){
		Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		// COLLATE NOCASE makes "Rock" match "rock"; if several rows match, only the first row's id
		// is returned.
		Cursor cursor = SharyApplication.getContext().getContentResolver()
				.query(uri, mGenresProjection,
						"name=? COLLATE NOCASE",
						new String[] { genreName }, null);

		try{
			if (cursor != null
					&& cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
			}
		}finally {
			if ( cursor!=null )
				cursor.close();
		}
		// Reached when the cursor is null or has no matching row.
		return -1;
	}

	/**
	 *
	 * @return new/existing genre id
	 */
	public static long getGenreIdOrCreateNew(String genreName){
		long genre = checkExists(genreName);
		if ( genre >= 0 ) return genre;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Genres.NAME,  genreName);
		// The insert returns the URI of the new row, which is queried below to read back its
		// generated _ID.
		Uri uri = SharyApplication.getContext().getContentResolver()
						.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = SharyApplication.getContext().getContentResolver().query(uri, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
			}
		} finally {
			if ( cursor!=null )
				cursor.close();
		}
		return -1;
	}

	/**
	 *
	 * @return true if the genre name is updated.
	 */
	public static boolean updateGenreName(long genre, String newName){

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Genres.NAME, newName);
		int updateCnt = SharyApplication.getContext().getContentResolver()
				.update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values, "_id=?",
						new String[]{String.valueOf(genre)});
		// True when at least one row had this id.
		return updateCnt > 0 ? true : false;
	}

	/**
	 * Retrieve the list of songs for a genre
	 * @param genreId the id of the genre
	 */
	public static long [] getGenreSongs(long genreId)	 {
		String [] GENRE_MEMBER_TRACK_PROJECTION = {
				MediaStore.Audio.Media._ID,
		};
		final StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.IS_MUSIC + "=1")
			 .append(" AND " + MediaStore.Audio.Media.TITLE + "!=''");
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
		Cursor cursor = SharyApplication.getContext().getContentResolver()
								.query(uri, GENRE_MEMBER_TRACK_PROJECTION, where.toString(), null, null);
		long [] ret;
		if (cursor != null){
			ret = MusicUtils.getSongListForCursor(cursor);
			cursor.close();
		}else{
			// A null cursor gives an empty array rather than null, so callers can always iterate
			// the result.
			ret = new long[0];
		}
		return ret;
	}

	private static boolean checkSongExistsInGenre(long genre, long songId){
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre);
		Cursor cursor = SharyApplication.getContext().getContentResolver()
				.query(uri, new String[]{
						"count(*) as count",
						}, MediaStore.Audio.Genres.Members.AUDIO_ID + "=?",
						new String[]{String.valueOf(songId)}, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0) > 0 ? true : false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Add the song to the new genre unless it is already there.
	 * The song is not removed from the old genre.
	 */
	public static void moveSongGenre(long oldGenre, long newGenre, long songId){
		if ( checkSongExistsInGenre(newGenre, songId)){
			return;
		}

		insertSong(songId, newGenre);
	}

	private static void insertSong(long songId, long genre){
		// Inserts only when the count is zero, so repeated calls do not create duplicate member
		// rows.
		if ( checkSongExistsInGenre(genre, songId) == false ){
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Genres.Members.AUDIO_ID, songId);
			Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre);
			SharyApplication.getContext().getContentResolver()
					.insert(uri, values );
		}
	}

	public static void removeSongsInGenre(long genre){
		// Both the member URI and the GENRE_ID selection are scoped to the same genre id.
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre);
		SharyApplication.getContext().getContentResolver()
				.delete( uri, MediaStore.Audio.Genres.Members.GENRE_ID+"=?", new String[] { String.valueOf(genre) });
	}

	public static void removeGenre(long genre){
		SharyApplication.getContext().getContentResolver()
				.delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres._ID + "=?",
						new String[]{String.valueOf(genre)});
	}

	public static boolean updateFile(long songId, String genreName){
		try {
			String filePath = LocalMusicInfoController.getFilePath(songId);
			AudioFile f = AudioFileIO.read(new File(filePath));
			Tag tag = f.getTag();
			if (tag != null) {

				// *** tag encoding ***
				TextEncoding textencoding = TextEncoding.getInstanceOf();
				// TagOptionSingleton holds process-wide settings, so this UTF-8 default also
				// applies to later ID3v2.4 writes elsewhere.
				TagOptionSingleton tagoptions = TagOptionSingleton.getInstance();
				// Use UTF-8 for ID3 v2.4
				tagoptions.setId3v24DefaultTextEncoding(textencoding.getIdForValue("UTF-8").byteValue());


				// Deleting first means any earlier genre values are replaced by this single value
				// instead of being kept beside it.
				tag.deleteField(FieldKey.GENRE);
				tag.setField(FieldKey.GENRE, genreName);
				f.commit();

			}
			// Also returns true when the file has no tag, in which case nothing is written.
			return true;
		} catch (FieldDataInvalidException e) {
			e.printStackTrace();
		} catch (CannotReadException e) {
			e.printStackTrace();
		} catch (TagException e) {
			e.printStackTrace();
		} catch (ReadOnlyFileException e) {
			e.printStackTrace();
		} catch (InvalidAudioFrameException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (CannotWriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Reached after any caught exception; its stack trace has already been printed.
		return false;
	}
}
