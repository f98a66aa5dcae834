/*
 * Gson model of the flat reply to adding a comment. It maps the result code, the new comment's id
 * and date, and the song's comment total. Only the result and total have getters.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of adding a comment, flat: the new comment's id and date and the song's comment total.
 */
public class CommentAddResponse {
    @SerializedName("result")               int result;
    @SerializedName("com_id")               long commentId;
    @SerializedName("date")                 String date;
    @SerializedName("total")                int total;

    public int getResult() {
        return result;
    }

    public int getTotal() {
        return total;
    }
}
