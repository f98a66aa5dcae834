/*
 * Immutable record of a stored notification plus its Gson-read Data payload; all fields are final
 * and set by the constructor.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.Date;

/**
 * A notification kept in the local database. type is one of newsfeedlike, newsfeedcomment,
 * newsfeednew, friendrequest, friendaccept, follower, newfriend, unfriend or force_logout; alert
 * is the (HTML) text shown; data is what the server sent with it.
 */
public class Notification extends BaseRecyclerViewItemModel {
    private final String id;
    private final String alert;
    private final Date date;
    private final boolean isRead;
    private final String type;
    private final Data data;

    public Notification(String id, String alert, Date date, boolean isRead, String type, Data data) {
        this.id = id;
        this.alert = alert;
        this.date = date;
        this.isRead = isRead;
        this.type = type;
        this.data = data;
    }

    public String getAlert() {
        return alert;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Null becomes "", so callers can compare the type with equals without a null check.
     */
    public String getType() {
        return type != null ? type : "";
    }

    /**
     * Null when the notification came without data.
     */
    public Data getData() {
        return data;
    }

    /**
     * The notification's data JSON: the member (mem_idx) and/or the story (feed_id) it is about.
     */
    public static class Data {
        /**
         * Gson leaves memIdx at 0 and feedId null when the data JSON lacks their keys, so a reader
         * sees 0 or null for a missing member or story.
         */
        @SerializedName("mem_idx")          long memIdx;
        @SerializedName("feed_id")          String feedId;

        public long getMemIdx() {
            return memIdx;
        }

        public String getFeedId() {
            return feedId;
        }
    }
}
