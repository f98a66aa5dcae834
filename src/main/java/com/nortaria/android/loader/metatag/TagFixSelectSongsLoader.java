/*
 * Queries the device media store for every audio entry flagged as music, newest additions first,
 * and turns each row into a SongMetaTag carrying its id, title, artist, album, file name and full
 * path. makeCursor builds the query, and loadInBackground walks the cursor, so the loader's
 * background load is where the media store is read. Results collect in one list field that is
 * cleared at the start of each load and then returned as is, so every load hands back the same
 * list object.
 */
package com.nortaria.android.loader.metatag;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.SongMetaTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TagFixSelectSongsLoader extends BaseLoader<List<SongMetaTag>> {
	/**
	 * Reused across loads: loadInBackground clears it first, so a caller still holding an earlier
	 * result sees that list emptied and refilled by the next load.
	 */
	private final ArrayList<SongMetaTag> mList = Lists.newArrayList();

	public TagFixSelectSongsLoader(Context context) {
        super(context);
	}

	@Override
	protected Cursor makeCursor() {
		// Only _id, DATA, ARTIST, TITLE and ALBUM are read back in loadInBackground; the aliased
		// audio._id entry gives the result a column named exactly _id.
		String[] mCursorCols = new String[] {
				"audio._id AS _id", 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ARTIST_KEY,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.TITLE_KEY,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM_KEY,
				MediaStore.Audio.Media.COMPOSER,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.TRACK,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.BOOKMARK
		};
		// Keeps only rows whose is_music flag is 1, ordered by DATE_ADDED descending; the resolver
		// may return null, which loadInBackground checks for.
		Cursor c = this.getContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mCursorCols,
				"is_music = 1",
				null,
				MediaStore.Audio.Media.DATE_ADDED + " DESC");
		return c;
	}

	
	@Override
	public List<SongMetaTag> loadInBackground() {
		mList.clear();
		Cursor cursor = makeCursor();
		// A null cursor or one with no rows skips the loop and yields an empty list.
		if (cursor != null && cursor.moveToFirst()) {
			do {
                long id =cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				String file = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

				// Keeps only the last path segment, e.g. /sdcard/Music/a.mp3 gives a.mp3, while
				// the full path is still passed separately.
				String fileName = new File(file).getName();
				
				SongMetaTag metaTag = new SongMetaTag(id, title, artist, album, fileName, file, false);
				mList.add(metaTag);
				
			} while (cursor.moveToNext());
		}
		// Closed once every row has been copied into SongMetaTag objects, which do not read from
		// the cursor afterwards.
		if (cursor != null) {
			cursor.close();
		}
		return mList;
	}

}
