/*
 * Gson envelope of a chat send reply. SentMessage carries the id, the date and the stored file URL
 * that the server assigned to the sent message.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseHttpResponse;

import java.util.Date;

/**
 * {"result": n, "data": {"msg_id", "msg_date", "msg_file"}}: what the server made of a sent
 * message.
 */
public class ChatMessageSendResponse extends BaseHttpResponse<ChatMessageSendResponse.SentMessage> {

    /**
     * Read-only holder. Gson fills the fields, and the getters return them unchanged, with null
     * for a missing key.
     */
    public static class SentMessage {
        @SerializedName("msg_id")
        String id;
        /**
         * Server date format, UTC.
         */
        @SerializedName("msg_date")
        Date date;
        /**
         * URL of the stored photo of a photo message; empty otherwise.
         */
        @SerializedName("msg_file")
        String file;

        public String getId() {
            return id;
        }

        public Date getDate() {
            return date;
        }

        public String getFile() {
            return file;
        }
    }
}
