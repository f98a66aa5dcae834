/*
 * Gson model of one recently played song of a member. It carries both the registered song id and
 * the local id. getSong turns the local id, title, artist and duration into a Song that can be
 * requested from the member.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.Date;

/**
 * A song a member played lately, newest first; the first may still be playing.
 */
public class UserRecentSong extends BaseRecyclerViewItemModel {
    /**
     * Id of the registered song; 0 or less when the song is not registered.
     */
    @SerializedName("music_id")             long registeredSongId;
    /**
     * Id of the song in the member's own library. getSong uses it.
     */
    @SerializedName("local_music_id")       long localMusicId;
    @SerializedName("title")                String title;
    @SerializedName("artist")               String artist;
    /**
     * Artwork URL of the song.
     */
    @SerializedName("artwork")              String artwork;
    /**
     * Start and end of the play; server date format, UTC.
     */
    @SerializedName("start")                Date start;
    @SerializedName("end")                  Date end;
    /**
     * Song length in milliseconds.
     */
    @SerializedName("duration")             long duration;

    /**
     * Callers tell registered from unregistered songs by testing this for a value above 0.
     */
    public long getRegisteredSongId() {
        return registeredSongId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtwork() {
        return artwork;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The member's local copy, which a friend can ask them to stream.
     */
    public Song getSong() {
        // Unlike the favourite-song row, this one passes the real duration into the Song. The
        // fourth argument stays an empty string.
        return new Song(localMusicId, title, artist, "", duration);
    }
}
