/*
 * Binds a music entry from JSON: music_id, like_cnt and comment_cnt map through annotations, while
 * title, artist and artwork use their field names as keys. The values are read-only through
 * getters.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class NewMusic {
    @SerializedName("music_id")
    long id;
    String title;
    String artist;
    @SerializedName("like_cnt")
    int likeCnt;
    @SerializedName("comment_cnt")
    int commentCnt;
    String artwork;

    public String getArtist() {
        return artist;
    }

    public String getArtwork() {
        return artwork;
    }

    public int getCommentCnt() {
        return commentCnt;
    }

    public long getId() {
        return id;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public String getTitle() {
        return title;
    }
}
