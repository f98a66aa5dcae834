/*
 * Response envelope that adds the chat messages found under the list key to the inherited result
 * code and payload.
 */
package com.nortaria.android.models.chat;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseHttpResponse;

import java.util.ArrayList;

/**
 * Shary
 * Model class for Json parsing
 */
public class ChatMessageListResponse extends BaseHttpResponse {
    @SerializedName("list")
    ArrayList<ChatMessage> chatMessages;

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }
}
