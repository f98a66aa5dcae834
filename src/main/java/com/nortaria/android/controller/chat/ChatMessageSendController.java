/*
 * Sends chat messages to the server one at a time from a FIFO queue kept in a singleton. send
 * first makes sure the room exists, shows the message in the room and saves it locally; only then
 * does it queue the message and call sendQueue. On success an upload replaces the message's local
 * id, date and file with the server's, persists that, dequeues it and moves on. On failure the
 * message is marked "F" and the same head is retried three seconds later. After five failures in a
 * row the queue stops until checkMessageSendStatus resets the count.
 */
package com.nortaria.android.controller.chat;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.chat.task.TaskSaveNewChatMessageLocally;
import com.nortaria.android.controller.chat.task.TaskUpdateChatMessageWhenSent;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.models.response.ChatMessageSendResponse;

import java.util.ArrayList;

public class ChatMessageSendController {

    /**
     * MAX_RETRY counts consecutive failures; RETRY_INTERVAL is in milliseconds.
     */
    private static final int MAX_RETRY = 5;
    private static final long RETRY_INTERVAL = 3000;

    private static ChatMessageSendController mInstance;

    private String mUrl = SharyApplication.getContext().getString(R.string.url_message_send);

    private static class ChatMessageQueueItem {
        ChatMessage mChatMessage;
        ChatRoom mChatRoom;

        public ChatMessageQueueItem(ChatMessage msg, ChatRoom chatRoom) {
            mChatMessage = msg;
            mChatRoom = chatRoom;
        }
    }

    /**
     * Only the head is uploaded, and it leaves the queue only on success, so a failing message
     * holds back the ones behind it.
     */
    private ArrayList<ChatMessageQueueItem> mQueue = new ArrayList<>();
    /**
     * Keeps sendQueue from starting a second upload while one is in flight.
     */
    private boolean mIsSending = false;
    private int mRetryTime = 0;


    public static synchronized ChatMessageSendController getInstance() {
        if (mInstance == null) {
            mInstance = new ChatMessageSendController();
        }
        return mInstance;
    }

    public void send(final ChatRoom chatRoom, final ChatMessage chatMessage) {
        ChatRoomManager.getInstance().confirmChatRoomExist(chatRoom,
                new ChatRoomManager.OnChatRoomLoadListener() {
                    @Override
                    public void onChatRoomLoaded(ChatRoom chatRoom) {
                        ChatRoomController.getInstance().notifyNewMessage(chatRoom, chatMessage);
                        new TaskSaveNewChatMessageLocally(chatRoom, chatMessage,
                                new TaskSaveNewChatMessageLocally.OnSaveListener() {
                                    @Override
                                    public void onSaveSuccess(ChatRoom room, ChatMessage chatMessage) {
                                        mQueue.add(new ChatMessageQueueItem(chatMessage, room));
                                        sendQueue();
                                    }
                                }).execute();
                    }
                }
        );
    }

    /**
     * Resets the failure count so that a stopped queue, such as one that reached 5 failures, tries
     * its head again.
     */
    public void checkMessageSendStatus() {
        mRetryTime = 0;
        sendQueue();
    }

    public void sendQueue() {
        // After the fifth failure mRetryTime is 5, so 5 < 5 is false and the delayed retry does
        // nothing.
        if (mQueue.size() > 0 && !mIsSending && mRetryTime < MAX_RETRY) {
            upload(mQueue.get(0).mChatRoom, mQueue.get(0).mChatMessage);
        }
    }

    private synchronized void upload(final ChatRoom chatRoom, final ChatMessage chatMessage) {
        mIsSending = true;

        // Setting "S" again here takes a retried message out of the "F" state it got on failure.
        chatMessage.setStatus("S");

        HttpRequest request = new HttpRequest<>(mUrl,
                ChatMessageSendResponse.class,
                new HttpRequest.RequestListener<ChatMessageSendResponse>() {
                    @Override
                    public void onSuccess(ChatMessageSendResponse response) {
                        chatMessage.setId(response.getPayload().getId());
                        chatMessage.setDate(response.getPayload().getDate());
                        chatMessage.setFile(response.getPayload().getFile());
                        chatMessage.setStatus("Y");

                        ChatRoomController.getInstance().notifyMessageStatusUpdated(chatRoom, chatMessage);
                        new TaskUpdateChatMessageWhenSent(chatMessage).execute();

                        mIsSending = false;
                        mRetryTime = 0;
                        mQueue.remove(0);
                        sendQueue();
                    }

                    @Override
                    public void onFailed() {
                        chatMessage.setStatus("F");
                        ChatRoomController.getInstance().notifyMessageStatusUpdated(chatRoom, chatMessage);

                        mIsSending = false;
                        mRetryTime++;
                        // The retry is posted to the main looper, so sendQueue runs on the main
                        // thread whichever thread reports the failure.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        sendQueue();
                                    }
                                }, RETRY_INTERVAL);
                    }
                })
                .addParam("local_id", chatMessage.getId())
                .addParam("msg_type", chatMessage.getType())
                .addParam("msg_text", chatMessage.getMessage());

        // Music share data takes priority; YouTube data is sent only when there is no share data.
        if (chatMessage.getMusicShareData() != null) {
            request.addParam("msg_data", chatMessage.getMusicShareData().toJson());
        }
        else if (chatMessage.getYoutubeData() != null) {
            request.addParam("msg_data", chatMessage.getYoutubeData().toJson());
        }

        // Group rooms send no receiver id.
        if (!chatRoom.isGroup()) {
            request.addParam("msg_receiver_id", chatRoom.getRoomId());
        }

        boolean isMultipart = false;
        // Type "3" is the kind built from a bitmap; its file uri is attached as an image part
        // named "file" and the request is posted as multipart.
        if (chatMessage.getType().equals("3")) {
            request.attachImage("file", Uri.parse(chatMessage.getFile()), true);
            isMultipart = true;
        }

        request.post(isMultipart);
    }

}
