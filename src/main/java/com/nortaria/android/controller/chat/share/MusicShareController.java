/*
 * Coordinates music sharing in chat: sending or accepting a share, uploading a local song, or
 * playing an incoming stream. Accepting a request starts a StreamSender upload; accepting a share
 * starts a StreamReceiver. Each step also sends a chat message built by ChatMessageBuilder and
 * updates the stored message. Progress and completion go through MusicShareStatusNotifier. Before
 * shared playback starts, the local player state and share key are saved, so continueLocalPlay can
 * resume local music once that same share stops or fails.
 */
package com.nortaria.android.controller.chat.share;

import android.content.Context;
import android.text.TextUtils;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.chat.ChatMessageBuilder;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.service.MusicBroadcastReceiver;
import com.nortaria.android.utils.LogUtils;

import java.util.Date;

public class MusicShareController {

    private StreamSender mStreamSender;
    /**
     * Share data of the latest outgoing upload, kept so onReceiverIsPlaying can use it when an
     * incoming message carries song id 0.
     */
    private ChatMessageShareData mShareData;
    private StreamReceiver mStreamReceiver;
    private StreamSenderPlayer mSenderPlayer;
    /**
     * Key of the share whose playback is current; continueLocalPlay compares against it, so a late
     * stop or error from an earlier share cannot resume local music.
     */
    private String mCurrentShareKey;
    /**
     * Whether the local player was playing just before a share took over; it must be read before
     * stopPlaying runs.
     */
    private boolean mWasPlaying;

    public static MusicShareController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the single instance
     * is created lazily, exactly once.
     */
    private static class LazyHolder {
        private static final MusicShareController INSTANCE = new MusicShareController();
    }

    public void startReceiver(Context context, final ChatRoom chatRoom, final ChatMessage chatMessage) {
        // The player state is captured before stopPlaying, so the value reflects the user's music
        // and not a share that is about to be torn down.
        mWasPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
        mCurrentShareKey = chatMessage.getMusicShareData().getShareKey();
        stopPlaying();

        // Each receiver event becomes a notifier broadcast; stop and error also try to resume
        // local music for this message's share key.
        mStreamReceiver = new StreamReceiver(context, chatMessage.getMusicShareData(), new OnPlayStatusListener() {
            @Override
            public void onStartPlay() {
                MusicShareStatusNotifier.getInstance().notifyOnPlaying(chatRoom, 0, chatMessage.getMusicShareData().getDuration(), 0);
                // The room learns that playback began only on the first PLAY state, not when the
                // connection opens.
                sendStartingPlay(chatRoom, chatMessage);
            }

            @Override
            public void onPlay(long position, long duration, int bufferPercent) {
                LogUtils.log("onPlay:" + position + ":" + chatMessage.getMusicShareData().getDuration() + ":" + bufferPercent);
                MusicShareStatusNotifier.getInstance().notifyOnPlaying(chatRoom, position, chatMessage.getMusicShareData().getDuration(), bufferPercent);
            }

            @Override
            public void onStop() {
                MusicShareStatusNotifier.getInstance().notifyDone(chatRoom);
                continueLocalPlay(chatMessage);
            }

            @Override
            public void onError() {
                MusicShareStatusNotifier.getInstance().notifyOnReceivingError(chatRoom, "error");
                continueLocalPlay(chatMessage);
            }
        });
        mStreamReceiver.connect();
    }

    public void startSending(final ChatRoom chatRoom, ChatMessage chatMessage) {
        // Any playback is halted first, then a previous upload, so only one StreamSender exists at
        // a time.
        stopPlaying();
        if (mStreamSender != null)
            mStreamSender.stop();

        mShareData = chatMessage.getMusicShareData();
        mStreamSender = new StreamSender(chatMessage.getMusicShareData(), new StreamSender.OnStreamSenderListener() {
            @Override
            public void onSendError(String message) {
                MusicShareStatusNotifier.getInstance().notifyOnSendingError(chatRoom, message);
            }

            @Override
            public void onSending(int percent) {
                MusicShareStatusNotifier.getInstance().notifyOnSending(chatRoom, percent);
            }

            @Override
            public void onSent() {
                MusicShareStatusNotifier.getInstance().notifyDone(chatRoom);
            }
        });
        mStreamSender.start();
        // The chat announcement goes out after the upload task has started.
        sendStartSending(chatRoom, chatMessage);
    }

    public void onReceiverIsPlaying(final ChatRoom chatRoom, final ChatMessage chatMessage) {
        mWasPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
        mCurrentShareKey = chatMessage.getMusicShareData().getShareKey();
        LogUtils.log("onPlay:onReceiverIsPlaying:" + mCurrentShareKey);

        stopPlaying();

        // A song id of 0 means the message has no song of its own, so the share data saved by the
        // last startSending is used, letting the sender play what it uploads.
        if (chatMessage.getMusicShareData().getSongId() == 0) {
            chatMessage.setMusicShareData(mShareData);
        }

        mSenderPlayer = new StreamSenderPlayer(chatMessage, new StreamSenderPlayer.OnSenderPlayerListener() {
            @Override
            public void onPlay(long position, long duration) {
                LogUtils.log("onPlay1:" + position + ":" + duration);
                MusicShareStatusNotifier.getInstance().notifyOnPlaying(chatRoom, position, duration, 0);
            }

            @Override
            public void onPlayDone() {
                LogUtils.log("share:senderPlayer:onPlayDone");
                MusicShareStatusNotifier.getInstance().notifyDone(chatRoom);
                continueLocalPlay(chatMessage);
                // Clearing the field makes a later stopPlaying skip this finished player.
                mSenderPlayer = null;
            }
        });
        mSenderPlayer.play();
    }

    /**
     * Stops only playback, both receiving and sender-side; any running upload continues, unlike
     * stop.
     */
    public void stopPlaying() {
        if (mStreamReceiver != null) {
            mStreamReceiver.stop();
            mStreamReceiver = null;
        }
        if (mSenderPlayer != null) {
            mSenderPlayer.stop();
            mSenderPlayer = null;
        }
    }

    public void stop() {
        stopPlaying();
        if (mStreamSender != null) {
            mStreamSender.stop();
            mStreamSender = null;
        }
    }

    public void share(ChatRoom chatRoom, Song song) {
        ChatMessage chatMessage = ChatMessageBuilder.buildMusicShare(chatRoom, song);
        ChatMessageSendController.getInstance().send(chatRoom, chatMessage);
    }

    /**
     * Unlike share, the built message is returned to the caller.
     */
    public ChatMessage request(ChatRoom chatRoom, Song song) {
        ChatMessage chatMessage = ChatMessageBuilder.buildMusicRequest(chatRoom, song);
        ChatMessageSendController.getInstance().send(chatRoom, chatMessage);
        return chatMessage;
    }

    public void sendStartingPlay(ChatRoom chatRoom, ChatMessage chatMessage) {

        ChatMessage newChatMessage = ChatMessageBuilder.buildMusicSharePlaying(chatRoom, chatMessage);
        ChatMessageSendController.getInstance().send(chatRoom, newChatMessage);
    }

    public void sendStartSending(ChatRoom chatRoom, ChatMessage chatMessage) {

        ChatMessage newChatMessage = ChatMessageBuilder.buildMusicShareSending(chatRoom, chatMessage);
        ChatMessageSendController.getInstance().send(chatRoom, newChatMessage);
    }

    /**
     * The deny message is sent first; then the original message is marked with the localized
     * result and the DENY code and saved.
     */
    public void deny(ChatRoom chatRoom, ChatMessage chatMessage) {

        ChatMessage newChatMessage = ChatMessageBuilder.buildMusicShareDeny(chatRoom, chatMessage);
        ChatMessageSendController.getInstance().send(chatRoom, newChatMessage);
        chatMessage.getMusicShareData().setResult(SharyApplication.getContext().getString(R.string.label_music_share_denied));
        chatMessage.getMusicShareData().setActionCode("DENY");
        ChatRoomController.getInstance().updateMessage(chatRoom, chatMessage);
    }

    public void accept(final Context context, final ChatRoom chatRoom, final ChatMessage chatMessage) {

        // A share key is created here only if the message does not already carry one.
        if (TextUtils.isEmpty(chatMessage.getMusicShareData().getShareKey())) {
            chatMessage.getMusicShareData().setShareKey(generateShareKey());
        }
        // For a request, this device owns the song, so its duration is loaded from local music
        // info by song id; the accept message is built and sent inside that load callback.
        if (chatMessage.getMusicShareData().getActionCode().equals("REQUEST")) {
            new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC,
                    new LocalMusicInfoController.OnLocalMusicLoadListener() {
                        @Override
                        public void onMusicInfoLoaded(LocalMusic localMusic) {
                            chatMessage.getMusicShareData().setDuration(localMusic.getDuration());
                            ChatMessage newChatMessage = ChatMessageBuilder.buildMusicShareRequestAccept(chatRoom, chatMessage);
                            ChatMessageSendController.getInstance().send(chatRoom, newChatMessage);
                        }
                    }).load(chatMessage.getMusicShareData().getSongId());
        } else {
            ChatMessage newChatMessage = ChatMessageBuilder.buildMusicShareAccept(chatRoom, chatMessage);
            ChatMessageSendController.getInstance().send(chatRoom, newChatMessage);
            chatMessage.getMusicShareData().setResult(SharyApplication.getContext().getString(R.string.label_music_share_accepted));
        }


        // The action code is still the incoming one here. REQUEST turns into REQUEST_ACCEPT and
        // this device uploads; anything else turns into SHARE_ACCEPT and this device listens.
        if (chatMessage.getMusicShareData().getActionCode().equals("REQUEST")) {
            chatMessage.getMusicShareData().setActionCode("REQUEST_ACCEPT");
            startSending(chatRoom, chatMessage);
        } else {
            chatMessage.getMusicShareData().setActionCode("SHARE_ACCEPT");
            startReceiver(context, chatRoom, chatMessage);
        }


        // The stored message is saved after its action code, and for shares its result, have been
        // set.
        ChatRoomController.getInstance().updateMessage(chatRoom, chatMessage);
    }

    private String generateShareKey() {
        // Key is the user index, an underscore and the current time in milliseconds, e.g. 42 at
        // time 1000 gives "42_1000".
        return User.getUserIDX() + "_" + new Date().getTime();
    }

    private void continueLocalPlay(ChatMessage chatMessage) {
        // Resumes only if music was playing before the share, nothing plays now, and the finished
        // share is the current one.
        if (mWasPlaying &&
                !MusicBroadcastReceiver.mPlayerIsPlaying &&
                chatMessage.getMusicShareData().getShareKey().equals(mCurrentShareKey)) {
            MusicUtils.play(SharyApplication.getContext());
        }
    }
}
