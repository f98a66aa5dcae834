/*
 * List-item model for a playlist, identified by its id and name; the song count and duration are
 * filled in after construction and do not affect equality or hashing.
 */
package com.nortaria.android.models;

import android.text.TextUtils;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class Playlist extends BaseRecyclerViewItemModel {

    public long mPlaylistId;
    public int mSongCnt;
    public String mPlaylistName;
    public long mDuration;

    /**
     * The song count and duration start at 0 until setSongCnt or a direct field write supplies
     * them.
     */
    public Playlist(final long mPlaylistId, final String mPlaylistName) {
        this.mPlaylistId = mPlaylistId;
        this.mPlaylistName = mPlaylistName;
    }

    public void setSongCnt(final int songCnt) {
        this.mSongCnt = songCnt;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of the id, so id 4294967297 hashes like id 1, while
        // equals still compares the full long.
        result = prime * result + (int) (mPlaylistId);
        result = prime * result + ((mPlaylistName == null) ? 0 : mPlaylistName.hashCode());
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
        final Playlist other = (Playlist) obj;
        return mPlaylistId == other.mPlaylistId && TextUtils.equals(mPlaylistName, other.mPlaylistName);
    }

    @Override
    public String toString() {
        return mPlaylistName;
    }
}
