/*
 * Friend row model that Gson fills from the keys named on each field, or that the three-argument
 * constructor fills with id, name and photo only. The getters for photo, phone and status turn a
 * missing value into "". City, state and country are returned as stored and may be null.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A friend of the current user: a row of the friend list from the server (mem_* keys plus the
 * friendship status) or one read from the local friend table. A row with id 0 or less is a phone
 * contact invited by SMS, known only by its phone number.
 */
public class Friend extends BaseRecyclerViewItemModel {
    @SerializedName("mem_idx")              long id;
    @SerializedName("mem_name")             String name;
    @SerializedName("mem_photo")            String photo;
    @SerializedName("mem_phone")            String phone;
    @SerializedName("mem_city")             String city;
    @SerializedName("mem_state")            String state;
    @SerializedName("mem_country")          String country;
    /**
     * Friendship status: A (they asked me), R (I asked), Y (friends), I (invited by SMS), N (none).
     */
    @SerializedName("status")               String status;

    /**
     * Leaves phone, location and status null; getStatus then reports "" until setStatus is called.
     */
    public Friend(long id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty, never null, when the friend has no photo.
     */
    public String getPhoto() {
        return photo != null ? photo : "";
    }

    public String getPhone() {
        return phone != null ? phone : "";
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

    public String getStatus() {
        return status != null ? status : "";
    }

    /**
     * Lets a caller change the status in place, for example from R to Y; a null status reads back
     * as "".
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
