/*
 * Gson model of the flat reply to liking or unliking a story. It maps the result code, the new
 * like state and the total like count.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of liking or unliking a story, flat: the like state now ("Y"/"N") and the like total.
 */
public class NewsFeedLikeResponse {
    @SerializedName("result")               int result;
    /**
     * Like state after the request: "Y" or "N", or null when absent.
     */
    @SerializedName("newstatus")            String newStatus;
    @SerializedName("likes")                int totalLikes;

    public int getResult() {
        return result;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public int getTotalLikes() {
        return totalLikes;
    }
}
