/*
 * Mutable pair of an item count and a total duration, set by the constructor or the setters and
 * read back through the getters; the class adds no logic of its own.
 */
package com.nortaria.android.models;

public class PlayListTotalInfo {

    int cnt;
    long totalDuration;

    public PlayListTotalInfo(final int cnt, final long totalDuration) {
        this.cnt = cnt;
        this.totalDuration = totalDuration;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(final int cnt) {
        this.cnt = cnt;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(final long totalDuration) {
        this.totalDuration = totalDuration;
    }
}
