/*
 * Read-only model filled by Gson from a trending player JSON object. It has no constructor or
 * setters, so every value comes from the keys named on its fields, and a missing end key leaves
 * the Date null.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.Date;

/**
 * A member on the trending list with the song they play or last played. Comes in the "players"
 * of the trending reply and, one at a time, in TRENDING_NEW pushes.
 */
public class TrendingPlayer extends BaseRecyclerViewItemModel {
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String memName;
    @SerializedName("title")                String title;
    @SerializedName("artist")               String artist;
    /**
     * Artwork URL of the registered song; empty when there is none.
     */
    @SerializedName("artwork")              String artwork;
    /**
     * Song length in milliseconds.
     */
    @SerializedName("duration")             long duration;
    /**
     * When the song ends (or ended); server date format, UTC.
     */
    @SerializedName("end")                  Date end;
    /**
     * Bound to the lowercase key isplaying; a missing key reads as false.
     */
    @SerializedName("isplaying")            boolean isPlaying;

    public long getMemIdx() {
        return memIdx;
    }

    public String getMemName() {
        return memName;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Returns the field as stored, so a reply without the artwork key gives null, not "".
     */
    public String getArtwork() {
        return artwork;
    }

    public long getDuration() {
        return duration;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
