/*
 * Gson model of a member's profile as the user page shows it. Each field maps one JSON key. Every
 * string getter except name and place substitutes a default for a missing key: "" for pictures and
 * "N" for the follow and friend flags. The counts read as 0 when absent.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * A member's profile as the user page shows it (the "data" of the user info reply).
 */
public class UserInfo {
    @SerializedName("mem_idx")              long id;
    @SerializedName("mem_name")             String name;
    @SerializedName("mem_photo")            String photo;
    /**
     * URL of the large cover picture; empty when the member has none.
     */
    @SerializedName("large_cover_photo")    String largeCoverPhoto;
    @SerializedName("mem_city")             String city;
    @SerializedName("mem_state")            String state;
    @SerializedName("mem_country")          String country;
    /**
     * Follower, following and friend totals. Each is 0 when its key is missing.
     */
    @SerializedName("follower_cnt")         int followerCnt;
    @SerializedName("following_cnt")        int followingCnt;
    @SerializedName("friends_cnt")          int friendsCnt;
    /**
     * "Y" when the current user follows this member.
     */
    @SerializedName("is_follow")            String isFollow;
    /**
     * Friendship status: A (they asked me), R (I asked), Y (friends), N (none).
     */
    @SerializedName("is_friend")            String isFriend;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        // "" instead of null when "mem_photo" is absent.
        return photo != null ? photo : "";
    }

    public String getLargeCoverPhoto() {
        return largeCoverPhoto != null ? largeCoverPhoto : "";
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

    public int getFollowingCnt() {
        return followingCnt;
    }

    public int getFriendsCnt() {
        return friendsCnt;
    }

    public String getIsFollow() {
        // Defaults to "N", so a missing key reads as "not following" and a comparison with "Y" is
        // false.
        return isFollow != null ? isFollow : "N";
    }

    /**
     * Returns the status code string, not a boolean. A missing key defaults to "N", meaning no
     * friendship.
     */
    public String isFriend() {
        return isFriend != null ? isFriend : "N";
    }
}
