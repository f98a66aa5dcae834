/*
 * Plain holder for one album row shown in a list; all fields are public and are filled by the
 * constructor.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * List item for an album of the device library.
 */
public class Album extends BaseRecyclerViewItemModel {
	public long mAlbumId;
	public String mAlbumName;
	public String mArtistName;
	public int mSongNumber;
	/**
	 * The year of the album's first song, as the media store gives it; may be null or empty.
	 */
	public String mFirstYear;

	public Album(long albumId, String albumName, String artistName, int songNumber, String firstYear) {
		mAlbumId = albumId;
		mAlbumName = albumName;
		mArtistName = artistName;
		mSongNumber = songNumber;
		mFirstYear = firstYear;
	}

	@Override
	public String toString() {
		// Rendering the item as text gives the album name alone, and null when the name is null.
		return mAlbumName;
	}
}
