/*
 * Payload of a music-share chat message: an action code from ShareActionCodes, the song's id,
 * title, artist and duration, a share key and a result text. It is built from a Song, copied from
 * another instance with clone, turned into JSON with toJson, and passed between components as a
 * Parcelable. ChatMessage reads its action code, its result and the MUSIC_SHARE_ACTION_EXPIRE
 * window to decide which result text to show.
 */
package com.nortaria.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.Song;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Shary
 * data model class for sending music share message
 */
public class ChatMessageShareData implements Parcelable, Cloneable {
    /**
     * Five minutes, or 300000 ms; ChatMessage treats REQUEST and SHARE messages older than this as
     * expired.
     */
    public static final long MUSIC_SHARE_ACTION_EXPIRE = 5 * DateUtils.MINUTE_IN_MILLIS;

    public static final String MSG_SHARE_REQUEST = "REQUEST";
    public static final String MSG_SHARE_ACCEPT_REQUEST = "REQUEST_ACCEPT";
    public static final String MSG_SHARE_DENY = "DENY";
    public static final String MSG_SHARE_CONNECTING = "CONNECTING";
    public static final String MSG_SHARE_SENDING = "SENDING";
    public static final String MSG_SHARE_PLAYING = "PLAYING";
    public static final String MSG_SHARE_SHARE = "SHARE";
    public static final String MSG_SHARE_ACCEPT_SHARE = "SHARE_ACCEPT";

    /**
     * Source-retention string set checked only by lint; setActionCode and the Song constructor
     * accept any string at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MSG_SHARE_REQUEST, MSG_SHARE_ACCEPT_REQUEST, MSG_SHARE_DENY, MSG_SHARE_CONNECTING, MSG_SHARE_SENDING, MSG_SHARE_PLAYING, MSG_SHARE_SHARE, MSG_SHARE_ACCEPT_SHARE})
    public @interface ShareActionCodes {
    }

    /**
     * The upper-case keys in SerializedName are the JSON names Gson uses for these fields.
     */
    @SerializedName("SHARE_KEY")
    private String shareKey;
    @SerializedName("ACTION")
    private String actionCode;
    @SerializedName("SONG_ID")
    private long songId;
    @SerializedName("TITLE")
    private String title;
    @SerializedName("ARTIST")
    private String artist;
    @SerializedName("DURATION")
    private long duration;
    @SerializedName("RESULT")
    private String result;


    /**
     * Leaves every field empty, ready to be filled by clone or the setters.
     */
    public ChatMessageShareData() {
    }


    /**
     * Copies id, name, artist and duration from a non-null Song; the album is not carried, and the
     * share key and result stay null.
     */
    public ChatMessageShareData(final @ShareActionCodes String actionCode, final Song song) {
        this.actionCode = actionCode;
        this.songId = song.mSongId;
        this.title = song.mSongName;
        this.artist = song.mArtistName;
        this.duration = song.mDuration;
    }

    /**
     * Overwrites this instance with every field of data except result, which keeps its current
     * value, and returns this for chaining; it does not override Object.clone.
     */
    public ChatMessageShareData clone(final @NonNull ChatMessageShareData data) {
        this.actionCode = data.getActionCode();
        this.songId = data.getSongId();
        this.title = data.getTitle();
        this.artist = data.getArtist();
        this.duration = data.getDuration();
        this.shareKey = data.getShareKey();
        return this;
    }

    public void setActionCode(@ShareActionCodes String actionCode) {
        this.actionCode = actionCode;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Protected, yet ChatMessage reaches it because protected members are visible within the same
     * package.
     */
    protected String getResult() {
        return result;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    public void setShareKey(final String shareKey) {
        this.shareKey = shareKey;
    }

    public String getShareKey() {
        return shareKey;
    }

    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public String toJson() {
        return GsonParser.getInstance().toJson(this);
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: action, result, song id, title,
     * artist, duration, share key; changing one side without the other misaligns every later
     * value.
     */
    private ChatMessageShareData(Parcel in) {
        actionCode = in.readString();
        result = in.readString();
        songId = in.readLong();
        title = in.readString();
        artist = in.readString();
        duration = in.readLong();
        shareKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(actionCode);
        parcel.writeString(result);
        parcel.writeLong(songId);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeLong(duration);
        parcel.writeString(shareKey);
    }


    public static final Parcelable.Creator<ChatMessageShareData> CREATOR = new Parcelable.Creator<ChatMessageShareData>() {
        @Override
        public ChatMessageShareData createFromParcel(Parcel in) {
            return new ChatMessageShareData(in);
        }

        @Override
        public ChatMessageShareData[] newArray(int size) {
            return new ChatMessageShareData[size];
        }
    };
}
