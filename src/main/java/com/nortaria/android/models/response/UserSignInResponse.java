/*
 * Gson model of the flat reply to register or Facebook create-or-login. It maps the result code
 * and the new session member's index, name and photo, plus the e-mail subscription flag.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of register (and Facebook create-or-login), flat: the new session's member.
 */
public class UserSignInResponse {
    @SerializedName("result")               int result;
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String name;
    @SerializedName("mem_photo")            String photo;
    /**
     * "Y" when the member gets e-mail news.
     */
    @SerializedName("emailsubscribe")       String emailSubscribe;

    public int getResult() {
        return result;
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

    public String getEmailSubscribe() {
        // A missing flag defaults to "N", so an absent key reads as not subscribed.
        return emailSubscribe != null ? emailSubscribe : "N";
    }
}
