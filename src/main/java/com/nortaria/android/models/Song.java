/*
 * Song list-item model whose equality covers id, song, artist and album names and exact duration;
 * mPath is not set by the constructor and is ignored by equals and hashCode.
 */
package com.nortaria.android.models;

import android.text.TextUtils;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class Song extends BaseRecyclerViewItemModel {

    public long mSongId;
    public String mSongName;
    public String mArtistName;
    public String mAlbumName;
    public long mDuration;
    public String mPath;

    public Song(final long songId, final String songName, final String artistName, final String albumName, final long duration) {
        mSongId = songId;
        mSongName = songName;
        mArtistName = artistName;
        mAlbumName = albumName;
        mDuration = duration;
    }

    /**
     * Integer division truncates, so a duration of 215999 ms gives 215 seconds.
     */
    public int getSeconds(){
        return (int)(mDuration / 1000L);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAlbumName == null) ? 0 : mAlbumName.hashCode());
        result = prime * result + ((mArtistName == null) ? 0 : mArtistName.hashCode());
        // Hashing by whole seconds stays consistent with equals, which compares exact
        // milliseconds: equal durations always yield equal seconds, while 215000 and 215999 ms
        // share a hash yet are unequal.
        result = prime * result + (getSeconds());
        result = prime * result + (int) (mSongId);
        result = prime * result + ((mSongName == null) ? 0 : mSongName.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final Song other = (Song) obj;
        if (mSongId != other.mSongId) {
            return false;
        }
        // TextUtils.equals treats two null names as equal, matching the hashCode rule that maps a
        // null name to 0.
        if (!TextUtils.equals(mAlbumName, other.mAlbumName)) {
            return false;
        }
        if (!TextUtils.equals(mArtistName, other.mArtistName)) {
            return false;
        }
        if (mDuration != other.mDuration) {
            return false;
        }
        return TextUtils.equals(mSongName, other.mSongName);
    }

    @Override
    public String toString() {
        return mSongName;
    }
}
