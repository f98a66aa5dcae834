/*
 * Gson model of one page of the Graph API photo edge. getData returns the photos. getNextPageToken
 * decides from the nested paging and cursor objects whether another page exists and which cursor
 * requests it.
 */
package com.nortaria.android.models.facebook;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of the Graph API photo edge: {"data": [...], "paging": {"cursors": {"before", "after"},
 * "next"}}. "next" is absent on the last page.
 */
public class FacebookPhotoResponse {
    @SerializedName("data")
    ArrayList<FacebookPhoto> data;
    @SerializedName("paging")
    Paging paging;

    /**
     * Never null.
     */
    public ArrayList<FacebookPhoto> getData() {
        // When "data" is absent, a new empty list is made on each call and not stored, so
        // additions to it are lost.
        return data != null ? data : new ArrayList<FacebookPhoto>();
    }

    /**
     * The "after" cursor of the next page, or null on the last page.
     */
    public String getNextPageToken() {
        // The "after" cursor alone is not enough. Without "next", this returns null even if a
        // cursor is present. A missing paging or cursors object also gives null.
        if (paging == null || paging.next == null || paging.cursors == null) {
            return null;
        }
        return paging.cursors.after;
    }

    /**
     * These classes mirror the nested JSON shape. Only the fields that paging needs are mapped.
     */
    static class Paging {
        @SerializedName("cursors")
        Cursors cursors;
        @SerializedName("next")
        String next;
    }

    static class Cursors {
        @SerializedName("after")
        String after;
    }
}
