/*
 * Chat message record that arrives as Gson-parsed JSON or is built locally, then moves between
 * components as a Parcelable. Besides text, date, sender and room it can carry a file, a
 * music-share payload or a video payload, with its type drawn from MsgType and its delivery state
 * from MsgStatus. isMine compares the sender with the current user, and getSharingResult combines
 * the share payload's action code with the five-minute expiry window to pick the text shown for a
 * share.
 */
package com.nortaria.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Shary
 * model class for chat message
 */
public class ChatMessage extends BaseRecyclerViewItemModel implements Parcelable {
    /**
     * Type codes are digit strings, held in the String field type that the msg_type key fills.
     */
    public static final String MSG_TYPE_NOTICE = "0";
    public static final String MSG_TYPE_TEXT = "1";
    public static final String MSG_TYPE_YOUTUBE = "2";
    public static final String MSG_TYPE_PHOTO = "3";
    public static final String MSG_TYPE_MUSIC_SHARE = "4";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MSG_TYPE_NOTICE, MSG_TYPE_TEXT, MSG_TYPE_YOUTUBE, MSG_TYPE_PHOTO, MSG_TYPE_MUSIC_SHARE})
    public @interface MsgType {
    }

    /**
     * Delivery states are single letters; like MsgType, this StringDef is source-retained and
     * checked only by lint, so setStatus accepts any string at run time.
     */
    public static final String SENT = "Y";
    public static final String SENDING = "S";
    public static final String UNREAD = "N";
    public static final String READ = "R";
    public static final String FAILED = "F";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SENT, SENDING, UNREAD, READ, FAILED})
    public @interface MsgStatus {
    }

    @SerializedName("msg_id")
    private String id;
    @SerializedName("msg_date")
    private Date date;
    @SerializedName("msg_text")
    private String message;
    @SerializedName("msg_sender_id")
    private long senderId;
    @SerializedName("msg_sender_name")
    private String senderName;
    @SerializedName("msg_type")
    private String type;


    /**
     * Without a SerializedName, Gson reads this from a key named status.
     */
    private String status;
    @SerializedName("msg_room_id")
    private String roomId;
    @SerializedName("msg_file")
    private String file;

    /**
     * Filled from local_id when parsed; a locally built message copies its id here in the
     * constructor.
     */
    @SerializedName("local_id")
    private String localMsgId;

    @SerializedName("msg_data")
    private String msgData;

    /**
     * No SerializedName, so Gson matches these to keys named musicShareData and youtubeData;
     * getSharingResult needs musicShareData to be non-null.
     */
    private ChatMessageShareData musicShareData;
    private ChatMessageYoutubeData youtubeData;

    public ChatMessage(final String id, final Date date, final String message, final String file, final String type, final long senderId, final String senderName, final String roomId, final ChatMessageShareData musicShareData, final ChatMessageYoutubeData youtubeData, final String status) {
        this.id = id;
        this.date = date;
        this.message = message;
        this.type = type;
        this.senderId = senderId;
        this.senderName = senderName;
        this.file = file;
        this.roomId = roomId;
        this.musicShareData = musicShareData;
        this.status = status;
        this.youtubeData = youtubeData;
        // setId later replaces id but leaves this copy, so the id given at construction stays
        // reachable through getLocalMsgId.
        localMsgId = id;
    }


    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMsgData() {
        return msgData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getFile() {
        return file;
    }

    public ChatMessageShareData getMusicShareData() {
        return musicShareData;
    }

    public void setMusicShareData(final ChatMessageShareData musicShareData) {
        this.musicShareData = musicShareData;
    }

    public ChatMessageYoutubeData getYoutubeData() {
        return youtubeData;
    }

    public void setYoutubeData(final ChatMessageYoutubeData youtubeData) {
        this.youtubeData = youtubeData;
    }

    public String getLocalMsgId() {
        return localMsgId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(final String roomId) {
        this.roomId = roomId;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    /**
     * Compares the sender with the index User reports for the current user.
     */
    public boolean isMine() {
        return senderId == User.getUserIDX().longValue();
    }

    /**
     * Expired once more than MUSIC_SHARE_ACTION_EXPIRE (300000 ms) has passed since date: a
     * message dated 301000 ms ago is expired, one dated 299000 ms ago is not. Requires a non-null
     * date.
     */
    public boolean isSharingExpired() {
        return System.currentTimeMillis() - date.getTime() > ChatMessageShareData.MUSIC_SHARE_ACTION_EXPIRE;
    }

    /**
     * Evaluated as (action is neither REQUEST nor SHARE) or (not expired); either case returns the
     * payload's result, otherwise the expired label. So a REQUEST from six minutes ago shows the
     * expired label, while a DENY of any age shows its result. The share data and its action code
     * must be non-null.
     */
    public String getSharingResult() {
        return !getMusicShareData().getActionCode().equals(ChatMessageShareData.MSG_SHARE_REQUEST) &&
                !getMusicShareData().getActionCode().equals(ChatMessageShareData.MSG_SHARE_SHARE) ||
                !isSharingExpired() ?
                getMusicShareData().getResult() : SharyApplication.getContext().getString(R.string.label_music_share_expired);
    }


    /**
     * Reads in the exact order writeToParcel writes; the date travels as epoch milliseconds and
     * the two payloads as nested Parcelables loaded with their own class loaders.
     */
    private ChatMessage(Parcel in) {
        id = in.readString();
        message = in.readString();
        type = in.readString();
        date = new Date(in.readLong());
        senderId = in.readLong();
        senderName = in.readString();
        status = in.readString();
        file = in.readString();
        roomId = in.readString();
        musicShareData = in.readParcelable(ChatMessageShareData.class.getClassLoader());
        localMsgId = in.readString();
        youtubeData = in.readParcelable(ChatMessageYoutubeData.class.getClassLoader());
        msgData = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(id);
        parcel.writeString(message);
        parcel.writeString(type);
        // Writing needs a non-null date, since its millisecond value is stored as a long.
        parcel.writeLong(date.getTime());
        parcel.writeLong(senderId);
        parcel.writeString(senderName);
        parcel.writeString(status);
        parcel.writeString(file);
        parcel.writeString(roomId);
        parcel.writeParcelable(musicShareData, i);
        parcel.writeString(localMsgId);
        parcel.writeParcelable(youtubeData, i);
        parcel.writeString(msgData);
    }


    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

}
