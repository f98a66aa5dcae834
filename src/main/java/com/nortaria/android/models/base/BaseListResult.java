/*
 * Generic Gson envelope for every paged list reply. It holds the result code, the next-page flag
 * and the rows. getList replaces a missing list with an empty one, so callers can iterate without
 * null checks.
 */
package com.nortaria.android.models.base;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Common envelope of a paged list: {"result": n, "nextpage": true|false, "list": [...]}.
 * Subclasses bind T to the row type so Gson knows what the rows are.
 */
public abstract class BaseListResult<T> {
    /**
     * Server result code. It is 0 when the key is absent.
     */
    @SerializedName("result")
    int result;
    /**
     * Absent in the JSON means false, so no further page is requested.
     */
    @SerializedName("nextpage")
    boolean nextPage;
    @SerializedName("list")
    List<T> list;

    public int getResult() {
        return result;
    }

    public boolean hasNextPage() {
        return nextPage;
    }

    /**
     * Never null: a reply without "list" gives an empty list.
     */
    public List<T> getList() {
        // The new list is stored in the field. Later calls return the same list, and rows added to
        // it persist.
        if (list == null) {
            list = new ArrayList<T>();
        }
        return list;
    }
}
