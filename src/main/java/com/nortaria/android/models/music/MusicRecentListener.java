/*
 * Gson model of one member who recently played a registered song. It maps the member's index,
 * name, place and follower count, plus the play's end time and the song length. Every getter
 * returns the raw field with no defaults, so a missing key leaves null or 0.
 */
package com.nortaria.android.models.music;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.Date;

/**
 * A member who played a registered song lately; end lies in the future while they still play it.
 */
public class MusicRecentListener extends BaseRecyclerViewItemModel {
    /**
     * Identity and place of the listener. Missing strings stay null.
     */
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String memName;
    @SerializedName("mem_city")             String city;
    @SerializedName("mem_state")            String state;
    @SerializedName("mem_country")          String country;
    /**
     * Follower total. It is 0 when the key is absent.
     */
    @SerializedName("follower_cnt")         int followerCnt;
    /**
     * When the play ends (or ended); server date format, UTC. Null when unknown.
     */
    @SerializedName("end")                  Date end;
    /**
     * Song length in milliseconds.
     */
    @SerializedName("duration")             long duration;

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

    public int getFollowerCnt() {
        return followerCnt;
    }

    public Date getEnd() {
        return end;
    }

    public long getDuration() {
        return duration;
    }
}
