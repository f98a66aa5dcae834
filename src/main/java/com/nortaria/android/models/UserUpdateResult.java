/*
 * Gson target holding a member's name and photo as returned under the mem_name and mem_photo keys.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class UserUpdateResult {
    @SerializedName("mem_name")
    String name;
    @SerializedName("mem_photo")
    String photo;

    public String getName() {
        return name;
    }
    public String getPhoto() {
        return photo;
    }
}
