/*
 * Gson model of the user's Facebook profile. It maps id, name, email and the nested picture
 * object. getPictureUrl walks the picture nesting and returns an empty string whenever any level
 * is missing.
 */
package com.nortaria.android.models.facebook;

import com.google.gson.annotations.SerializedName;

/**
 * The user's Facebook profile (Graph API /me): id, name, email and
 * picture {"data": {"url": ...}}.
 */
public class FacebookUserInfo {
    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    /**
     * Null when the profile grants no email.
     */
    @SerializedName("email")
    String email;
    @SerializedName("picture")
    Picture picture;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Empty, never null, when the profile has no picture.
     */
    public String getPictureUrl() {
        // Checks each level in turn: picture, then picture.data, then url. A missing level
        // anywhere gives "" rather than a NullPointerException.
        if (picture == null || picture.data == null || picture.data.url == null) {
            return "";
        }
        return picture.data.url;
    }

    /**
     * These classes mirror the JSON nesting "picture": {"data": {"url": ...}}.
     */
    static class Picture {
        @SerializedName("data")
        PictureData data;
    }

    static class PictureData {
        @SerializedName("url")
        String url;
    }
}
