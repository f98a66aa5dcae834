/*
 * Gson model of one member who likes a registered song. It holds the member's index, name, place
 * and the time of the like. Each getter returns the raw field, so missing strings stay null and a
 * missing index reads as 0.
 */
package com.nortaria.android.models.music;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A member who likes a registered song.
 */
public class MusicLike extends BaseRecyclerViewItemModel {
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String memName;
    /**
     * City, state and country of the member. Each is null when its key is missing.
     */
    @SerializedName("mem_city")             String city;
    @SerializedName("mem_state")            String state;
    @SerializedName("mem_country")          String country;
    /**
     * When the like was given; server date format, UTC.
     */
    @SerializedName("regdate")              String date;

    public long getMemIdx() {
        return memIdx;
    }

    public String getMemName() {
        return memName;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getDate() {
        return date;
    }
}
