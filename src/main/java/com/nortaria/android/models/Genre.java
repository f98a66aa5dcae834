/*
 * Represents a genre by id and name, with a song count, usable as a list item and passable between
 * Android components as a Parcelable. Equality and hashing use only id and name, so two genres
 * with different counts still compare equal. The parcel carries id, count and name in that order,
 * and the private parcel constructor reads them back in the same order.
 */
package com.nortaria.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class Genre extends BaseRecyclerViewItemModel implements Parcelable{
	public long mGenreId;
	public String mGenreName;
	/**
	 * Not set by the public constructor, so it stays 0 until assigned directly or restored from a
	 * parcel.
	 */
	public int mSongCnt;
	
	public Genre(long genreId, String genreName) {
		mGenreId = genreId;
		mGenreName = genreName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the low 32 bits of the id enter the hash; equals compares the full long.
		result = prime * result + (int) mGenreId;
        result = prime * result
                + ((mGenreName == null) ? 0 : mGenreName.hashCode());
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
		Genre other = (Genre) obj;
		if (mGenreId != other.mGenreId)
			return false;
		if (!TextUtils.equals(mGenreName, other.mGenreName))
			return false;
		return true;
	}

    @Override
    public String toString() {
        return mGenreName;
    }

    /**
     * The read order must match writeToParcel exactly, long then int then string; reordering
     * either side shifts every value into the wrong field.
     */
    private Genre(Parcel in) {
        mGenreId = in.readLong();
        mSongCnt = in.readInt();
        mGenreName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mGenreId);
        parcel.writeInt(mSongCnt);
        parcel.writeString(mGenreName);
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

}
