/*
 * Gson model of a video story in the trending carousel. The video's details arrive as a JSON
 * string in attach_data. getAttach parses that string into a Story.Attach on first use and keeps
 * the result for later calls.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * A YouTube story shown in the trending carousel. Same keys as a Story row; attach_data is the
 * JSON string {id, title, photo} of the video.
 */
public class VideoStory {
    @SerializedName("feed_id")              String id;
    @SerializedName("mem_name")             String memName;
    @SerializedName("mem_photo")            String memPhoto;
    @SerializedName("comment")              String comment;
    @SerializedName("like_cnt")             int likeCnt;
    @SerializedName("comment_cnt")          int commentCnt;
    /**
     * Raw JSON text. Gson does not parse inside it.
     */
    @SerializedName("attach_data")          String attachData;

    /**
     * Transient, so Gson neither fills nor writes this field. It only caches the parsed form of
     * attachData.
     */
    private transient Story.Attach attach;

    public String getId() {
        return id;
    }

    public String getMemName() {
        return memName;
    }

    public String getMemPhoto() {
        return memPhoto;
    }

    public String getComment() {
        return comment;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public int getCommentCnt() {
        return commentCnt;
    }

    /**
     * Never null: the video's id, title and thumbnail (photo).
     */
    public Story.Attach getAttach() {
        // Parses on the first call only. Later calls return the same Attach object, so attachData
        // is read once.
        if (attach == null) {
            attach = Story.Attach.parse(attachData);
        }
        return attach;
    }
}
