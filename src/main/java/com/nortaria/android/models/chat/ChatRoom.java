/*
 * List-item model for a chat room, single or group, with a name, photo, unread badge count and
 * last message. Rooms can be built in full, or for one friend from an id or a Friend, and are
 * passed between components as Parcelables. The static notifyNewMessageArrived broadcasts
 * new-message events and can trigger a badge recount.
 */
package com.nortaria.android.models.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * Shary
 * model class for chat room (group or single)
 */
public class ChatRoom extends BaseRecyclerViewItemModel implements Parcelable {
    private String roomId;
    private String name;
    private boolean isGroup;
    private int badge;
    private String photo;
    private ChatMessage lastMessage;

    public ChatRoom(String roomId, String name, boolean isGroup, int badge, final String photo, final ChatMessage lastMessage) {
        this.badge = badge;
        this.isGroup = isGroup;
        this.name = name;
        this.roomId = roomId;
        this.photo = photo;
        this.lastMessage = lastMessage;
    }

    /**
     * One-to-one room whose room id is the friend's id as a decimal string, so 42 becomes "42";
     * isGroup stays false, badge 0, and photo and last message null.
     */
    public ChatRoom(long friendId, final String friendName) {
        this.roomId = String.valueOf(friendId);
        this.name = friendName;
    }

    public ChatRoom(Friend friend) {
        this.roomId = String.valueOf(friend.getId());
        this.name = friend.getName();
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    /**
     * Adds one per call with no upper bound; setBadge replaces the count outright.
     */
    public void increaseBadge() {
        this.badge++;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getName() {
        return name;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getPhoto() {
        return photo;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(final ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The last message is not written, so a room rebuilt from a Parcel has a null last message;
     * the remaining fields go in the order the Parcel constructor reads them, with isGroup packed
     * as one byte.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(roomId);
        parcel.writeString(name);
        parcel.writeByte((byte) (isGroup ? 1 : 0));
        parcel.writeInt(badge);
        parcel.writeString(photo);
    }

    private ChatRoom(Parcel in) {
        roomId = in.readString();
        name = in.readString();
        // Any nonzero byte reads as true, mirroring the 1 or 0 that writeToParcel stores.
        isGroup = in.readByte() != 0;
        badge = in.readInt();
        photo = in.readString();
    }

    public static final Parcelable.Creator<ChatRoom> CREATOR = new Parcelable.Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    /**
     * Tells the chat screens about a new message in a room and, when badge is true, recounts
     * the message badge.
     */
    public static void notifyNewMessageArrived(Context context, String room_id, boolean badge) {
        // Receivers registered for the com.nortaria.android.message.new action get the room id in
        // the room_id extra.
        Intent lc = new Intent();
        lc.putExtra("room_id", room_id);
        lc.setAction("com.nortaria.android.message.new");
        context.sendBroadcast(lc);
        if (badge) {
            BadgeController.getInstance().calcMessageBadgeCount(null);
        }
    }

}
