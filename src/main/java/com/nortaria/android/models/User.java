/*
 * Gson model of one member row in the user and nearby lists, filled field by field from the JSON
 * keys named in the annotations. The photo and status getters turn a missing key into an empty
 * string, so list code can use them without null checks. setStatus changes the friendship code on
 * the row in place.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A member found by the user search or the nearby search, with where they are and how they stand
 * to the current user. Not the signed-in user (that is controller.member.User).
 */
public class User extends BaseRecyclerViewItemModel {
    /**
     * Member index. A row without "mem_idx" reads as 0.
     */
    @SerializedName("mem_idx")              long id;
    @SerializedName("mem_name")             String name;
    @SerializedName("mem_photo")            String photo;
    @SerializedName("mem_city")             String city;
    @SerializedName("mem_state")            String state;
    @SerializedName("mem_country")          String country;
    /**
     * Last known position in degrees; 0 when the member shares none.
     */
    @SerializedName("lat")                  double lat;
    @SerializedName("lng")                  double lng;
    /**
     * Friendship status: A (they asked me), R (I asked), Y (friends), N (none).
     */
    @SerializedName("status")               String status;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty, never null, when the member has no photo.
     */
    public String getPhoto() {
        // Gson leaves the field null when "mem_photo" is absent. The empty string stands in for
        // it.
        return photo != null ? photo : "";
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

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getStatus() {
        // A missing status gives "", not "N", so a test against "N" is false for such a row, and
        // so is a test against A, R or Y.
        return status != null ? status : "";
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
