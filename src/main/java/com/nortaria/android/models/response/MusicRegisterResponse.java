/*
 * Gson model of the flat reply to registering a local song. The returned local id lets the caller
 * pair the reply with the song it sent, and the music id gives the registered song.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of registering a local song, flat: the registered song's id and the local id it was sent
 * for.
 */
public class MusicRegisterResponse {
    @SerializedName("result")               int result;
    @SerializedName("music_id")             long remoteSongId;
    @SerializedName("local_id")             long localSongId;

    public long getRemoteSongId() {
        return remoteSongId;
    }

    public long getLocalSongId() {
        return localSongId;
    }
}
