/*
 * Gson model of one comment row under a registered song. getId returns the song's id, not the
 * comment's. The comment's own id comes from getCommentId. The author's index, name and photo
 * identify who wrote it.
 */
package com.nortaria.android.models.music;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A comment on a registered song.
 */
public class MusicComment extends BaseRecyclerViewItemModel {
    /**
     * The registered song the comment is on.
     */
    @SerializedName("music_id")             long id;
    /**
     * The comment's own id. It differs from id, which names the song.
     */
    @SerializedName("com_id")               long commentId;
    @SerializedName("com_comment")          String comment;
    /**
     * Server date format, UTC.
     */
    @SerializedName("date")                 String date;
    /**
     * Index of the member who wrote the comment. The name and photo below belong to the same
     * member.
     */
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String memName;
    @SerializedName("mem_photo")            String memPhoto;

    public long getId() {
        return id;
    }

    public long getCommentId() {
        return commentId;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public long getMemIdx() {
        return memIdx;
    }

    public String getMemName() {
        return memName;
    }

    public String getMemPhoto() {
        return memPhoto;
    }
}
