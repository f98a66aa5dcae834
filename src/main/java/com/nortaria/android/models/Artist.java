/*
 * Holds one artist row for list display: id, name, and its song and album counts. Equality
 * compares all four fields, and the hash mixes the same four, so instances with equal values
 * behave as one key in hash-based collections; toString yields just the name.
 */
package com.nortaria.android.models;

import android.text.TextUtils;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class Artist extends BaseRecyclerViewItemModel {
	public long mArtistId;
	public String mArtistName;
	public int mSongNumber;
	public int mAlbumNumber;
	
	public Artist(long artistId, String artistName, int songNumber, int albumNumber) {
		mArtistId = artistId;
		mArtistName = artistName;
		mSongNumber = songNumber;
		mAlbumNumber = albumNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAlbumNumber;
		// The cast keeps only the low 32 bits of the id, so ids that differ only above bit 31
		// share this term; equals still compares the full long.
		result = prime * result + (int) mArtistId;
		result = prime * result
				+ ((mArtistName == null) ? 0 : mArtistName.hashCode());
		result = prime * result + mSongNumber;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Artist other = (Artist) obj;
		if (mAlbumNumber != other.mAlbumNumber)
			return false;
		if (mArtistId != other.mArtistId)
			return false;
		// TextUtils.equals treats two null names as equal, matching the 0 that hashCode uses for a
		// null name.
		if (!TextUtils.equals(mArtistName, other.mArtistName))
			return false;
		if (mSongNumber != other.mSongNumber)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Returns null when no name is set.
		return mArtistName;
	}
}
