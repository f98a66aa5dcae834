/*
 * Gson-filled server counters and like state for one song, keyed by music_id.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class RemoteSongInfo {
    @SerializedName("music_id")
    long remoteSongId;
    @SerializedName("comment_cnt")
    int commentCnt;
    @SerializedName("like")
    String isLiked;
    @SerializedName("like_cnt")
    int likeCnt;

    public long getRemoteSongId() {
        return remoteSongId;
    }

    public int getCommentCnt() {
        return commentCnt;
    }

    /**
     * The like flag arrives as a string; only exactly "Y" counts as liked, so null, "N" or "y"
     * give false.
     */
    public boolean isLiked() {
        return isLiked != null && isLiked.equals("Y");
    }

    public int getLikeCnt() {
        return likeCnt;
    }
}
