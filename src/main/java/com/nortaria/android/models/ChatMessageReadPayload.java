/*
 * Carries the id of the last message read, parsed from the last_msg_id JSON key.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

public class ChatMessageReadPayload {

    @SerializedName("last_msg_id")
    String lastMsgId;

    public String getLastMsgId() {
        return lastMsgId;
    }
}
