/*
 * Video attachment for a chat message holding a video id and a thumbnail URL; it can be serialized
 * to JSON, where thumbUrl appears as thumb_url and id under its own name, and passed along as a
 * Parcelable.
 */
package com.nortaria.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.lib.http.GsonParser;

/**
 * Shary
 * data model class for sending youtube message
 */
public class ChatMessageYoutubeData implements Parcelable {
    @SerializedName("thumb_url")String thumbUrl;
    String id;

    public String getId() {
        return id;
    }
    public String getThumbUrl() { return thumbUrl;    }
    public String toJson() { return GsonParser.getInstance().toJson(this); }

    public ChatMessageYoutubeData(String id, String thumbUrl) {
        this.id = id;
        this.thumbUrl = thumbUrl;
    }

    /**
     * Reads id then thumbUrl, the same order writeToParcel writes them; both are strings, so a
     * swapped order would go unnoticed and silently exchange the two values.
     */
    private ChatMessageYoutubeData(Parcel in) {
        id = in.readString();
        thumbUrl = in.readString();
    }

    @Override
    public int describeContents() {    return 0;   }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(thumbUrl);
    }

    public static final Parcelable.Creator<ChatMessageYoutubeData> CREATOR = new Parcelable.Creator<ChatMessageYoutubeData>() {
        @Override
        public ChatMessageYoutubeData createFromParcel(Parcel in) {  return new ChatMessageYoutubeData(in);  }

        @Override
        public ChatMessageYoutubeData[] newArray(int size) { return new ChatMessageYoutubeData[size];   }
    };
}
