/*
 * Gson target for a member's profile after an edit: the numeric result plus index, name, email,
 * type, status and photo read from mem_-prefixed keys; the class has only getters, so its values
 * come from parsing.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class UserEditInfo {
    int result;
    @SerializedName("mem_idx")                      long memIdx;
    @SerializedName("mem_name")                     String name;
    @SerializedName("mem_email")                    String email;
    @SerializedName("mem_type")                     String type;
    @SerializedName("mem_status")                     String status;
    @SerializedName("mem_photo")                    String photo;

    public String getEmail() {
        return email;
    }

    public long getMemIdx() {
        return memIdx;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }
}
