/*
 * Read-only record of one popular track filled by Gson: music_id, comment_cnt and like_cnt map to
 * the annotated fields, while title, artwork and artist use their own field names as keys.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class PopularMusic {

    @SerializedName("music_id")
    long id;
    String title;
    String artwork;
    String artist;

    @SerializedName("comment_cnt")
    int commentCnt;
    @SerializedName("like_cnt")
    int likeCnt;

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
