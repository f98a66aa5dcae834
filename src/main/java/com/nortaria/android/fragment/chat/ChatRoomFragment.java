/*
 * Shows one chat room as a message list with an input bar, an attach panel and a music-share
 * status bar. Messages arrive from ChatRoomController through onLoaded, first in "init" mode and
 * then in "previous" mode on each pull-down, while live changes come through the room-change
 * callbacks. Outgoing text, photo, YouTube and song messages are built by ChatMessageBuilder and
 * passed to ChatMessageSendController. Both listeners are registered when the content view is
 * created and removed in onDestroyView, and every callback ignores events whose room id differs
 * from this fragment's room. The attach panel and the sharing bar are inflated from view stubs
 * only when first needed.
 */
package com.nortaria.android.fragment.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ViewStubCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.chat.ChatRoomAdapter;
import com.nortaria.android.controller.chat.ChatMessageBuilder;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.chat.share.MusicShareStatusNotifier;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.FragmentYoutubeSearch;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.loader.chat.ChatMessageLoader;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens as a message loader, as a chat-room change listener and as a music-share status
 * listener, so the one fragment receives the paged loads, the live message events and the
 * streaming progress for its room.
 */
public class ChatRoomFragment extends RecyclerViewFragmentBase implements ChatMessageLoader.OnChatRoomMessageLoadListener, ChatRoomController.OnChatRoomChangeListener, MusicShareStatusNotifier.OnStreamStatusChangeListener {
    private static final String PARAM = "chatroom";
    /**
     * True while the list is scrolled to its last item, or while it is empty; scrollToBottom only
     * moves the list when this is set.
     */
    private boolean mIsScrollBottom;
    /**
     * The room being shown; each callback compares its room id with this one, so it must be set in
     * onCreate before any listener is registered.
     */
    private ChatRoom mChatRoom;
    private AppCompatEditText mTxtMessage;
    private AppCompatImageButton mBtnAttach, mBtnSend, mBtnAttachCamera, mBtnAttachGallery, mBtnAttachFacebook, mBtnAttachShare;
    private AppCompatImageButton mBtnAttachYoutube;
    private View mAttachView, mSharingView;
    private AppCompatTextView mTxtShareStatus, mTxtSharePosition, mTxtShareDuration;
    private ProgressBar mProgressSharePlay;
    private AppCompatButton mBtnShareStop;
    //region Lifecycle
    public static ChatRoomFragment newInstance(ChatRoom room) {
        ChatRoomFragment fragment;
        Bundle args;


        args = new Bundle();
        fragment = new ChatRoomFragment();
        args.putParcelable(PARAM, room);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChatRoom = getArguments().getParcelable(PARAM);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_recyclerview_chat;
    }

    @Override
    protected boolean usePullDownRefresh() {
        return true;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected Theme getTheme() {
        return Theme.CUSTOM;
    }

    @Override
    protected boolean useDefaultDivider() {
        return false;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter gets the room because it is built in onCreateAdapter, which runs after
        // onCreate has set mChatRoom.
        return new ChatRoomAdapter(getContext(), mChatRoom);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        LinearLayoutManager manager;

        manager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation pinned to the bottom of the screen, the
        // way a chat reads.
        manager.setStackFromEnd(true);

        return manager;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mBtnAttach = (AppCompatImageButton) getView().findViewById(R.id.btnAttach);
        mBtnSend = (AppCompatImageButton) getView().findViewById(R.id.btnSend);
        mTxtMessage = (AppCompatEditText) getView().findViewById(R.id.txtMessage);

        mBtnAttach.setOnClickListener(mClickListener);
        mBtnSend.setOnClickListener(mClickListener);

        // Registered here and removed in onDestroyView, so events reach only a live view; the
        // scroll flag is set to true before the first load so that the initial messages scroll
        // into view.
        ChatRoomController.getInstance().addChatRoomChangeListener(this);
        mIsScrollBottom = true;
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount, totalItemCount, pastVisiblesItems;
                super.onScrolled(recyclerView, dx, dy);

                // For example, with the first visible position at 10, 5 visible rows and 15 items
                // in total, 10 + 5 == 15, so the list counts as at the bottom. With 16 items it
                // does not, and incoming messages then leave the scroll position alone.
                visibleItemCount = getLayoutManager().getChildCount();
                totalItemCount = getLayoutManager().getItemCount();
                pastVisiblesItems = ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();

                if ( totalItemCount == 0 || (totalItemCount > 0 && (pastVisiblesItems + visibleItemCount) == totalItemCount) )
                {
                    mIsScrollBottom = true;
                }
                else
                    mIsScrollBottom = false;
            }
        });

        MusicShareStatusNotifier.getInstance().addListener(this);

        // The load result arrives in onLoaded, tagged with the same "init" mode.
        loadMessage();
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getHomeActivity(), "/chatroom");
        // Becoming active can be the moment the user actually sees messages that arrived earlier,
        // so a read receipt is tried again here.
        sendMessageRead();
    }

    @Override
    public void onDestroyView() {
        ChatRoomController.getInstance().removeChatRoomChangeListener(this);
        MusicShareStatusNotifier.getInstance().removeListener(this);
        // Clearing these makes the next view inflate its own stubs, because the old views belong
        // to the destroyed layout.
        mAttachView = null;
        mSharingView = null;
        super.onDestroyView();
    }
    //endregion

    //region A. LOAD CHATROOM MESSAGES
    private void loadMessage() {
        ChatRoomController.getInstance().loadChatRoomMessages(mChatRoom, "init", null, this);
    }

    @Override
    public void onLoaded(String mode, ArrayList<ChatMessage> items, boolean isMore) {
        // The load can finish after the fragment has been detached; the isAdded check keeps it
        // from touching views or the adapter once it is gone.
        if ( isAdded() ) {
            getSwipeRefreshLayout().setRefreshing(false);
            // Pull-down stays enabled only while the loader reports more, older messages, so it
            // turns off after the oldest page.
            getSwipeRefreshLayout().setEnabled(isMore);

            if ( mode.equals("init") ) {
                getAdapter().addAll(items, true);
                if ( items.size()>0 )
                    scrollToBottom();
                sendMessageRead();
            }
            else if ( mode.equals("previous") ) {
                // Each insert at position 0 pushes the rows inserted before it down. The last
                // element of items therefore ends up on top: [m3, m2, m1] yields m1, m2, m3 above
                // the existing rows.
                for (ChatMessage item : items) {
                    getAdapter().insert(item, 0, true);
                }

                // This only scrolls if the user was already at the bottom, so reading older
                // history does not jump the view.
                scrollToBottom();
            }
        }
    }

    private void sendMessageRead() {
        ChatMessage message;

        // A receipt is sent only while the messages are on screen and the fragment is active, so
        // messages that arrive in the background stay unread.
        if ( !isContentViewVisible() || !isActive() )
            return;

        message = getLastChatMessageFromOther();
        // Only the newest message from another sender is reported, and only when it is not already
        // marked "R". The onMessageRead handler then marks it and every older message from others.
        if ( message != null && message.getStatus().equals("R")==false ) {
            ChatRoomController.getInstance().sendMessageRead(mChatRoom, message);
        }
    }


    @Override
    protected void onPullDownRefresh() {
        // The oldest loaded message serves as the paging anchor. If there is none, no request is
        // made.
        ChatMessage item = getChatMessageFirst();

        if ( item != null )
            ChatRoomController.getInstance().loadChatRoomMessages(mChatRoom, "previous", item, this);
    }
    //endregion

    //region B. SEND MESSAGE
    private void sendMessage(ChatMessage message) {
        ChatMessageSendController.getInstance().send(mChatRoom, message);
    }
    //endregion

    //region C. RECEIVE NEW MESSAGE
    private int getChatMessagePositionById(ChatMessage message) {
        ChatMessage item;

        // The adapter can hold rows that are not ChatMessage, which the instanceof checks skip. A
        // match on the local id pairs a message sent from this device with its later status
        // update; otherwise the server id is compared. The method returns -1 when nothing matches.
        for (int i=0 ;i<getAdapter().getItemCount(); i++ ) {
            if ( getAdapter().getItem(i) instanceof ChatMessage ) {
                item = (ChatMessage) getAdapter().getItem(i);
                if ( (item.getLocalMsgId()!=null && item.getLocalMsgId().equals(message.getLocalMsgId())) || item.getId().equals(message.getId()) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private ChatMessage getLastChatMessageFromOther() {
        ChatMessage item;

        // Walks from the newest row downward and stops at the first message whose sender id
        // differs from the signed-in user's id.
        for (int i=getAdapter().getItemCount()-1; i>=0; i-- ) {
            if ( getAdapter().getItem(i) instanceof ChatMessage ) {
                item = (ChatMessage) getAdapter().getItem(i);
                if ( item.getSenderId()!=User.getUserIDX() ) {
                    return item;
                }
            }
        }

        return null;
    }

    private ChatMessage getChatMessageFirst() {
        ChatMessage item;

        for (int i=0; i< getAdapter().getItemCount(); i++ ) {
            if ( getAdapter().getItem(i) instanceof ChatMessage ) {
                item = (ChatMessage) getAdapter().getItem(i);
                return item;
            }
        }

        return null;
    }

    @Override
    public void onNewMessage(ChatRoom room, ChatMessage message) {
        LogUtils.log("chat:onNewMessage");
        if ( room.getRoomId().equals(mChatRoom.getRoomId()) ) {
            // The new message is appended at the end, since this adapter lists messages oldest
            // first. The read receipt that follows is subject to the visibility and active checks
            // in sendMessageRead.
            getAdapter().add(message);
            scrollToBottom();

            sendMessageRead();
        }
    }

    @Override
    public void onMessageStatusUpdated(ChatRoom room, ChatMessage message) {
        int pos;

        LogUtils.log("chat:onMessageStatusUpdated");
        if ( room.getRoomId().equals(mChatRoom.getRoomId()) ) {
            pos = getChatMessagePositionById(message);
            // A known message is updated in place. An unknown one, such as a message sent from
            // another screen, is appended as if it were new.
            if (pos >= 0) {
                getAdapter().update(message, pos, true);
            } else {
                getAdapter().add(message);
                scrollToBottom();
            }
        }
    }

    @Override
    public void onRoomBadgeUpdated(ChatRoom room) {}

    @Override
    public void onChatRoomRemoved(String room_id) {}

    @Override
    public void onMessageRead(boolean isFromOther, String roomId, String last_message_id) {
        ChatMessage item;

        if ( roomId.equals(mChatRoom.getRoomId()) ) {
            // When isFromOther is true, the other party has read this user's messages, so the
            // user's own messages are marked. Otherwise this user's read state has changed, so the
            // other party's messages are marked. In both cases ids are compared with
            // compareToIgnoreCase against last_message_id.
            for (int i=getAdapter().getItemCount()-1; i>=0; i--) {
                if ( getAdapter().getItem(i) instanceof ChatMessage) {
                    item = (ChatMessage) getAdapter().getItem(i);
                    if ( isFromOther ) {
                        if (item.getSenderId() == User.getUserIDX()) {
                            // Messages newer than the cut-off are skipped, and the walk goes on to
                            // the older ones.
                            if ( item.getId().compareToIgnoreCase(last_message_id)>0 ) {
                               continue;
                            }

                            // The status is changed on the adapter's own object, so
                            // notifyItemChanged is needed to redraw that row.
                            item.setStatus("R");
                            getAdapter().notifyItemChanged(i);

                        }
                    }
                    else {
                        if (item.getSenderId() != User.getUserIDX()) {
                            if ( item.getId().compareToIgnoreCase(last_message_id)>0 ) {
                               continue;
                            }

                            item.setStatus("R");
                            getAdapter().notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }
    //endregion

    private void scrollToBottom() {
        LogUtils.log("scrollToBottom:"+mIsScrollBottom);

        if ( getAdapter().getItemCount()>0 ) {
            if ( mIsScrollBottom ) {
                // The target position is read when the runnable runs, 300 ms later, so rows added
                // during the delay are included. The Handler is bound to the looper of the thread
                // that calls scrollToBottom.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRecyclerView().scrollToPosition(getAdapter().getItemCount() - 1);
                    }
                }, 300);
            }
        }
    }

    private void toggleAttachView() {
        // The view tag holds the panel state: null or "0" means hidden and "1" means shown, so a
        // fresh panel opens on its first toggle.
        if ( mAttachView.getTag()==null || mAttachView.getTag().equals("0") ) {
            mAttachView.setVisibility(View.VISIBLE);
            mAttachView.setTag("1");
            mBtnAttach.setImageResource(R.drawable.btn_chat_attach_close);
        }
        else {
            mAttachView.setTag("0");
            mBtnAttach.setImageResource(R.drawable.btn_chat_attach);
            mAttachView.setVisibility(View.GONE);
        }
    }

    private void attachPhoto(String mode) {
        // The mode string selects the photo source and is passed through unchanged. The selected
        // bitmap is turned into an image message.
        DialogPhotoSelector.newInstance(mode, 1024, 1024, -1, -1, false, new DialogPhotoSelector.PhotoSelectorListener() {
            @Override
            public void onSelected(Bitmap bitmap) {
                ChatMessage message;

                // The panel is open when an attach button is pressed, so this toggle closes it
                // after a selection.
                toggleAttachView();
                message = ChatMessageBuilder.build(mChatRoom, bitmap);

                sendMessage(message);
            }
        }).show(getActivity().getSupportFragmentManager(), "photo_selector");
    }

    private void attachYoutube() {
        // The chosen video's id, description and thumbnail URL become a YouTube message.
        NaviUtils.showDialog(getActivity(), DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE", "", new FragmentYoutubeSearch.YoutubeSearchListener() {
            @Override
            public void onSelected(String youtube_id, String description, String thumb_url) {
                ChatMessage message;

                toggleAttachView();
                message = ChatMessageBuilder.build(mChatRoom, youtube_id, description, thumb_url);
                sendMessage(message);
            }
        });
    }

    private void attachMusicShare() {
        CommonUtils.setLogEvent(getContext(), "chat", "attach", "music share");

        NaviUtils.showMusicSearchDialog(getActivity(), FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
            @Override
            public void onSelected(List<Song> items) {
                Song item;
                ChatMessage message;

                // In SINGLE mode the selector is expected to return one song, and only the first
                // item of the list is used.
                item = items.get(0);
                message = ChatMessageBuilder.buildMusicShare(mChatRoom, item);
                sendMessage(message);

                toggleAttachView();
            }
        });
    }

    /**
     * One listener serves the send button, the attach button and every button in the attach panel,
     * and it tells them apart by identity with equals.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message;
            ChatMessage roomMessage;

            if (v.equals(mBtnSend) ) {   // send mode
                message = mTxtMessage.getText().toString().trim();
                // After trimming, an empty or all-whitespace input sends nothing. The field is
                // cleared before the message is built and sent.
                if ( !message.equals("") ) {
                    mTxtMessage.setText("");
                    roomMessage = ChatMessageBuilder.build(mChatRoom, message);
                    sendMessage(roomMessage);

                    CommonUtils.setLogEvent(getContext(), "chat", "send message", null);
                }
            }
            else if ( v.equals(mBtnAttach) ) { // attact open or close btn click
                // The attach panel is inflated from its stub on the first click, and its buttons
                // are wired to this same listener. Later clicks reuse mAttachView until
                // onDestroyView clears it.
                if ( mAttachView==null ) {
                    ViewStubCompat stub = (ViewStubCompat) getView().findViewById(R.id.viewStubAttach);
                    mAttachView = stub.inflate();

                    mBtnAttachCamera = (AppCompatImageButton) mAttachView.findViewById(R.id.btnCamera);
                    mBtnAttachGallery = (AppCompatImageButton) mAttachView.findViewById(R.id.btnGallery);
                    mBtnAttachFacebook = (AppCompatImageButton) mAttachView.findViewById(R.id.btnFacebook);
                    mBtnAttachShare = (AppCompatImageButton) mAttachView.findViewById(R.id.btnShareMusic);
                    mBtnAttachYoutube = (AppCompatImageButton) mAttachView.findViewById(R.id.btnYoutube);

                    mBtnAttachCamera.setOnClickListener(mClickListener);
                    mBtnAttachGallery.setOnClickListener(mClickListener);
                    mBtnAttachFacebook.setOnClickListener(mClickListener);
                    mBtnAttachShare.setOnClickListener(mClickListener);
                    mBtnAttachYoutube.setOnClickListener(mClickListener);

                }

                toggleAttachView();
            }
            else if ( v.equals(mBtnAttachCamera) ) {    //attach image form camera
                CommonUtils.setLogEvent(getContext(), "chat", "attach", "camera");
                attachPhoto("CAMERA");
            }
            else if ( v.equals(mBtnAttachFacebook) ) {
                CommonUtils.setLogEvent(getContext(), "chat", "attach", "facebook photo");
                attachPhoto("FACEBOOK");
            }
            else if ( v.equals(mBtnAttachGallery) ) {
                CommonUtils.setLogEvent(getContext(), "chat", "attach", "gallery photo");
                attachPhoto("GALLERY");
            }
            else if ( v.equals(mBtnAttachYoutube) ) {
                CommonUtils.setLogEvent(getContext(), "chat", "attach", "youtube");
                attachYoutube();
            }
            else if ( v.equals(mBtnAttachShare) ) {
                CommonUtils.setLogEvent(getContext(), "chat", "attach", "music share");
                attachMusicShare();
            }
        }
    };

    // 공유 진행상태
    private void populateSharingView() {
        // Inflates the sharing bar once per view and caches its child views, so later calls do
        // nothing. Callers rely on mSharingView and its children being set once it returns.
        if (mSharingView == null) {
            ViewStubCompat stub = (ViewStubCompat) getView().findViewById(R.id.viewStubSharingStatus);
            mSharingView = stub.inflate();
            mTxtShareStatus = (AppCompatTextView) mSharingView.findViewById(R.id.txtStatus);
            mTxtSharePosition = (AppCompatTextView) mSharingView.findViewById(R.id.txtPosition);
            mTxtShareDuration = (AppCompatTextView) mSharingView.findViewById(R.id.txtDuration);
            mProgressSharePlay = (ProgressBar) mSharingView.findViewById(R.id.progressBar);
            mBtnShareStop = (AppCompatButton) mSharingView.findViewById(R.id.btnStop);

            mBtnShareStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping asks for confirmation first. Only a positive answer stops the share
                    // controller and hides the bar.
                    CommonUtils.showConfirmDialog(getContext(), R.string.msg_stop_playing_title, R.string.msg_stop_playing_message, new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if ( result ) {
                                MusicShareController.getInstance().stop();
                                hideSharingView();
                            }
                        }
                    });
                }
            });
        }
    }

    private void hideSharingView() {
        // The bar is inflated even when hiding, so the GONE call and the reset that follows always
        // have a view to act on.
        populateSharingView();
        mSharingView.setVisibility(View.GONE);
        initSharingView();
    }

    private void initSharingView() {
        if ( mSharingView != null ) {
            // Clears the position, duration, progress and status, so a later share does not
            // briefly show the previous one's values.
            mTxtSharePosition.setText("");
            mTxtShareDuration.setText("");
            mProgressSharePlay.setProgress(0);
            mTxtShareStatus.setText("");
        }
    }

    @Override
    public void onSharingPlay(ChatRoom room, long position, long duration, int bufferingPercent) {
        // Share callbacks can arrive after the fragment is detached, and they return early then,
        // before any view is touched.
        if ( isAdded()==false )
            return;

        if ( room.getRoomId().equals(mChatRoom.getRoomId())) {    // share playing
            populateSharingView();
            if (mSharingView.getVisibility() != View.VISIBLE) {
                mSharingView.setVisibility(View.VISIBLE);
            }

            mProgressSharePlay.setMax(100);
            // The progress bar runs from 0 to 100. For example, position 45000 with duration
            // 180000 gives 45000 / 180000 * 100 = 25, computed in float before the cast.
            mProgressSharePlay.setProgress((int) ((float) position / duration * 100));
            LogUtils.log("onSharingPlay:" + position);

            // The buffering percentage is shown only strictly between 0 and 100, so 0 and 100 hide
            // the status text.
            if (bufferingPercent > 0 && bufferingPercent < 100) {
                mTxtShareStatus.setVisibility(View.VISIBLE);
                mTxtShareStatus.setText(bufferingPercent + "%");
            } else {
                mTxtShareStatus.setVisibility(View.GONE);
            }

            // Position and duration are in milliseconds and are divided by 1000 before MusicUtils
            // formats them, so 180000 is formatted as 180 seconds.
            mTxtShareDuration.setText(MusicUtils.makeTimeString(getContext(), duration / 1000));
            mTxtSharePosition.setText(MusicUtils.makeTimeString(getContext(), position / 1000));


        }
    }

    @Override
    public void onSharingDone(ChatRoom room) {
        LogUtils.log("share:onSharingDone");
        if ( isAdded()==false )
            return;

        if ( room.getRoomId().equals(mChatRoom.getRoomId()) ) {
            // A finished share hides and resets the bar, the same as a receive error does below.
            hideSharingView();
        }
    }

    @Override
    public void onSharingReceiveError(ChatRoom room, String error) {
        if ( isAdded()==false )
            return;

        if ( room.getRoomId().equals(mChatRoom.getRoomId()) ) {
            hideSharingView();
        }
    }

    @Override
    public void onSharingSendError(ChatRoom room, String error) {
        if ( isAdded()==false )
            return;

        if ( room.getRoomId().equals(mChatRoom.getRoomId()) ) {
            // Only the send error shows its message to the user, before the bar is hidden.
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            hideSharingView();
        }
    }

    @Override
    public void onSharingSending(ChatRoom room, int percent) {
        LogUtils.log("share:onSharingSending");
        if ( isAdded()==false )
            return;

        if ( room.getRoomId().equals(mChatRoom.getRoomId() ) ) {
            // Sending progress reuses the playback bar but updates only the status text. Position,
            // duration and progress stay as they were.
            populateSharingView();
            if ( mSharingView.getVisibility()!=View.VISIBLE ) {
                mSharingView.setVisibility(View.VISIBLE);
            }

            if ( percent>0 && percent <100 ) {
                mTxtShareStatus.setVisibility(View.VISIBLE);
                mTxtShareStatus.setText(percent + "%");
            }
            else {
                mTxtShareStatus.setVisibility(View.GONE);
            }
        }
    }
}
