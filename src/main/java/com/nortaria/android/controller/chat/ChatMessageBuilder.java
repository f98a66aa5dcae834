/*
 * Builds outgoing ChatMessage objects from the current user for a given room: plain text, a photo,
 * a video link, and the steps of a music share. Every builder starts from createBaseChatMessage,
 * which sets a local id, the current date, sender, receiver and status "S", then adds what its
 * kind needs. Music-share replies copy the share data of the message they answer and change only
 * its action code. Their display text comes from getShareMessage.
 */
package com.nortaria.android.controller.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

public class ChatMessageBuilder {

    /**
     * The local id joins the UTC time, the user id and a fixed suffix with underscores, so time T
     * for user 42 gives "T_42_1". It stays on the message until the send controller replaces it
     * with the server's id.
     */
    private static String generateChatMessageLocalId() {
        return DateUtils.getUTCTime() + "_" + User.getUserIDX() + "_1";
    }

    /**
     * The file starts empty and both attachments null for the builders below to fill in. The
     * receiver is the room id whether or not the room is a group.
     */
    private static ChatMessage createBaseChatMessage(final ChatRoom chatRoom,
                                                     final String message,
                                                     final String messageType) {
        String localId = generateChatMessageLocalId();

        ChatMessage chatMessage = new ChatMessage(localId, // id,
                new Date(), // date
                message, // message
                "", // file
                messageType,
                User.getUserIDX(), // sender
                User.getUserName(), // name
                chatRoom.getRoomId(), // receiver id
                null, // youtube data
                null, // music share data
                "S" // status
        );

        return chatMessage;
    }

    public static ChatMessage build(ChatRoom chatRoom, String message) {
        return createBaseChatMessage(chatRoom,
                                     message,
                                     "1");
    }

    /**
     * The text is the localized photo notice. The bitmap is saved to a file named after the local
     * id plus ".jpg", and its uri becomes the message file; if saving returns null the whole
     * result is null, so callers must check for it.
     */
    public static ChatMessage build(ChatRoom chatRoom, Bitmap bitmap) {
        final ChatMessage chatMessage = createBaseChatMessage(
                chatRoom,
                SharyApplication.getContext().getString(R.string.notification_message_photo),
                "3"
        );

        Uri u = BitmapUtils.saveBitmapToFile(bitmap, chatMessage.getId() + ".jpg");
        if (u == null) {
            return null;
        }

        chatMessage.setFile(u.toString());

        return chatMessage;
    }

    /**
     * The title becomes the message text, and the video id and thumbnail go into the attached
     * data.
     */
    public static ChatMessage build(ChatRoom chatRoom,
                                    String videoId, String title, String thumbnailUrl) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom, title,
                                                        "2");

        ChatMessageYoutubeData attach = new ChatMessageYoutubeData(videoId, thumbnailUrl);

        chatMessage.setYoutubeData(attach);

        return chatMessage;
    }


    // For Music Share

    public static ChatMessage buildMusicShare(ChatRoom chatRoom, Song song) {
        // The share format is filled with the user name, song name and artist; the share data
        // carries the song with action "SHARE".
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("SHARE",
                                User.getUserName(), song.mSongName, song.mArtistName),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData("SHARE", song);
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Same as buildMusicShare, but with the request format and action "REQUEST".
     */
    public static ChatMessage buildMusicRequest(ChatRoom chatRoom, Song song) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("REQUEST",
                                User.getUserName(), song.mSongName, song.mArtistName),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData("REQUEST", song);
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Clones the share data of the message being answered, so the song details carry over, then
     * sets action "SHARE_ACCEPT"; the text names only the current user.
     */
    public static ChatMessage buildMusicShareAccept(ChatRoom chatRoom, ChatMessage cm) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("SHARE_ACCEPT",
                                User.getUserName(), null, null),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData().clone(cm.getMusicShareData());
        shareData.setActionCode("SHARE_ACCEPT");
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Same as buildMusicShareAccept, with action "REQUEST_ACCEPT"; both accept kinds produce the
     * same text.
     */
    public static ChatMessage buildMusicShareRequestAccept(ChatRoom chatRoom, ChatMessage cm) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("REQUEST_ACCEPT",
                                User.getUserName(), null, null),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData()
                .clone(cm.getMusicShareData());
        shareData.setActionCode("REQUEST_ACCEPT");
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Same copy-and-relabel step, with action "DENY" and the deny format.
     */
    public static ChatMessage buildMusicShareDeny(ChatRoom chatRoom, ChatMessage cm) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("DENY",
                                User.getUserName(), null, null),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData()
                .clone(cm.getMusicShareData());
        shareData.setActionCode("DENY");
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Copy-and-relabel with action "SENDING"; its text takes no arguments.
     */
    public static ChatMessage buildMusicShareSending(ChatRoom chatRoom, ChatMessage cm) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("SENDING",
                                User.getUserName(), null, null),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData().clone(cm.getMusicShareData());
        shareData.setActionCode("SENDING");
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Copy-and-relabel with action "PLAYING"; its text takes no arguments.
     */
    public static ChatMessage buildMusicSharePlaying(ChatRoom chatRoom, ChatMessage cm) {
        ChatMessage chatMessage = createBaseChatMessage(chatRoom,
                getShareMessage("PLAYING",
                                User.getUserName(), null, null),
                "4");

        ChatMessageShareData shareData = new ChatMessageShareData().clone(cm.getMusicShareData());
        shareData.setActionCode("PLAYING");
        chatMessage.setMusicShareData(shareData);

        return chatMessage;
    }

    /**
     * Picks a string resource by action. SHARE and REQUEST fill in user, song and artist; DENY and
     * both ACCEPT kinds fill in only the user; CONNECTING, SENDING and PLAYING take no arguments,
     * and CONNECTING and SENDING give the same text. Any other action returns the literal "Invalid
     * Operation".
     */
    private static String getShareMessage(String musicAction, String userName,
                                          String songTitle, String artistName) {
        if (musicAction.equals("SHARE")) {
            return SharyApplication.getContext().getString(R.string.format_music_share,
                                                           userName, songTitle, artistName);
        }
        else if (musicAction.equals("REQUEST")) {
            return SharyApplication.getContext().getString(R.string.format_music_request,
                                                           userName, songTitle, artistName);
        }
        else if (musicAction.equals("DENY")) {
            return SharyApplication.getContext().getString(R.string.format_music_deny, userName);
        }
        else if (musicAction.equals("SHARE_ACCEPT") ||
                 musicAction.equals("REQUEST_ACCEPT")) {
            return SharyApplication.getContext().getString(R.string.format_music_accept, userName);
        }
        else if (musicAction.equals("CONNECTING")) {
            return SharyApplication.getContext().getString(R.string.format_music_sending);
        }
        else if (musicAction.equals("PLAYING")) {
            return SharyApplication.getContext().getString(R.string.format_music_playing);
        }
        else if (musicAction.equals("SENDING")) {
            return SharyApplication.getContext().getString(R.string.format_music_sending);
        }
        else {
            return "Invalid Operation";
        }
    }
}
