/*
 * Gson model of one favourite-song row: the member's local song data plus an optional nested
 * registered song. getSong rebuilds a playable Song from the flat fields on each call, and
 * getRegisteredSong exposes the nested object.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A song a member marked as favourite: the member's local song, and the registered song it
 * matches ("music"), if any.
 */
public class UserFavoriteSong extends BaseRecyclerViewItemModel {
    @SerializedName("local_song_id")        long localSongId;
    @SerializedName("remote_song_id")       long remoteSongId;
    @SerializedName("title")                String title;
    @SerializedName("artist")               String artist;
    /**
     * When it was marked; server date format, UTC.
     */
    @SerializedName("regdate")              String date;
    /**
     * Gson builds this nested object only when the reply carries a "music" key. Otherwise the
     * field stays null.
     */
    @SerializedName("music")                RegisteredSong registeredSong;

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getDate() {
        return date;
    }

    /**
     * The member's local copy, which a friend can ask them to stream.
     */
    public Song getSong() {
        // Builds a new Song on every call from the local id, title and artist. The remaining
        // arguments are an empty string and 0, because the row carries no more song data.
        return new Song(localSongId, title, artist, "", 0);
    }

    /**
     * Null when the song is not registered on the server.
     */
    public RegisteredSong getRegisteredSong() {
        return registeredSong;
    }

    /**
     * Nested "music" object: the registered song's id and its artwork.
     */
    public static class RegisteredSong {
        @SerializedName("music_id")         long id;
        @SerializedName("artwork")          String artwork;

        public long getId() {
            return id;
        }

        public String getArtwork() {
            return artwork;
        }
    }
}
