/*
 * Gson model of the flat reply to the match check of a local song. isFound reads the result code.
 * The two ids pair the local song with its registered match.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the match check of a local song, flat: result 151 with the registered song's id when
 * it matches, 152 when it does not; the local id sent comes back in both.
 */
public class RemoteSongCheckResponse {
    /**
     * Result code the server returns when the local song matches a registered one.
     */
    private static final int RESULT_FOUND = 151;

    @SerializedName("result")               int result;
    @SerializedName("music_id")             long remoteSongId;
    @SerializedName("local_id")             long localSongId;

    /**
     * Any other result counts as not found: 152, and also 0 when the key is missing.
     */
    public boolean isFound() {
        return result == RESULT_FOUND;
    }

    public long getRemoteSongId() {
        return remoteSongId;
    }

    public long getLocalSongId() {
        return localSongId;
    }
}
