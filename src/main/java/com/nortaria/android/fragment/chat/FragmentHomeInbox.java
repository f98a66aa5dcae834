/*
 * Shows the signed-in user's chat rooms as a list. A loader fills the list and the chat room
 * controller's change callbacks keep it current. The fragment registers as a room-change listener
 * once the content view exists and unregisters in onDestroyView, so callbacks reach the adapter
 * only while the view is alive. Badge updates and new messages find the matching room by room id
 * and replace it in place, and a new message also moves that room to the top. A room not yet in
 * the list triggers a full reload. The floating button opens a chat-mode friend selector, and the
 * chosen friend opens a chat.
 */
package com.nortaria.android.fragment.chat;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.home.HomeInboxAdapter;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.loader.home.HomeInboxLoader;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;

public class FragmentHomeInbox
        extends DataLoaderRecyclerViewFragmentBase<ChatRoom>
        implements ChatRoomController.OnChatRoomChangeListener,
        FragmentFriendSelector.OnFriendSelectListener {

    /**
     * Spacing before conversion by UIUtils.getPixelSize; the converted value is stored in
     * mCellSpaceDp and serves as both the cell side inset and the divider margins.
     */
    private final int CELL_SPACE = 10;
    private int mCellSpaceDp;

    /**
     * Loader ids identify loaders within one LoaderManager, so this value must not clash with
     * another loader run by the same host.
     */
    @Override
    protected int getLoaderId() {
        return 10;
    }

    public static synchronized FragmentHomeInbox newInstance() {
        FragmentHomeInbox fragment = new FragmentHomeInbox();
        return fragment;
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_inbox);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new HomeInboxAdapter(getActivity());
    }

    @Override
    protected Loader onGetLoader() {
        return new HomeInboxLoader(getActivity());
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_inbox;
    }

    /**
     * Fills the empty-inbox layout's two labels, loads a thumbnail into picView, and makes the
     * play button open a video player for the same video id the thumbnail belongs to.
     */
    @Override
    protected void onEmptyViewCreated(View vg) {
        ((TextView) vg.findViewById(R.id.txtLabel1)).setText(R.string.empty_inbox_title);
        ((TextView) vg.findViewById(R.id.txtLabel2)).setText(R.string.empty_inbox_message);

        ImageView picView = (ImageView) vg.findViewById(R.id.picView);
        ImageButton btnPlay = (ImageButton) vg.findViewById(R.id.btnPlay);
        ImageLoadController.load(getContext(), "https://i.ytimg.com/vi/_1Mr4BPXDyM/hqdefault.jpg", picView);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviUtils.showYoutubePlayer(getContext(), "_1Mr4BPXDyM");
            }
        });
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // Until this runs, mCellSpaceDp keeps its default 0, so the divider margin getters return
        // 0 if they are asked earlier.
        mCellSpaceDp = UIUtils.getPixelSize(getActivity(), CELL_SPACE);
        getRecyclerView().addItemDecoration(new SpacesItemDecoration(mCellSpaceDp));
        // Paired with the removal in onDestroyView; without it the controller would keep calling
        // into this fragment after its views are gone.
        ChatRoomController.getInstance().addChatRoomChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatRoomController.getInstance().removeChatRoomChangeListener(this);
    }

    @Override
    protected int onSetDividerLeftMargin() {
        return mCellSpaceDp;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpaceDp;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/home/chat");
        // Redraws every row without reloading data; the null check covers activation before the
        // adapter exists.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected boolean useFabButton() {
        return true;
    }

    @Override
    protected Drawable onGetFabButtonIcon(Context context) {
        return UIUtils.getTintedDrawable(context, R.drawable.ic_comment, R.color.white);
    }

    @Override
    protected void onFabButtonClicked(FloatingActionButton fab) {
        // This fragment is passed as the listener, so the selection comes back through
        // onFriendSelected.
        NaviUtils.showFriendSelector(getSupportActivity(), FragmentFriendSelector.FriendSelectMode.CHAT, -1L, this);
        CommonUtils.setLogEvent(getActivity(), "/home/inbox", "new>click", "");
    }

    @Override
    public void onFriendSelected(@Nullable Friend friend, long songId) {
        // チャットに遷移
        NaviUtils.showChat(getSupportActivity(), friend);
    }

    @Override
    protected String[] onSetBroadCastListener() {
        return new String[]{
                "com.nortaria.android.friend.updated"
        };
    }

    /**
     * Any of the listed actions, here a friend update, reloads the whole list.
     */
    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {
        super.onBroadcastReceived(action, bundle);
        refresh();
    }

    /**
     * Adds `space` to the left and right of every item and nothing above or below. For example,
     * with space 20 each cell is inset 20 on both sides.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = 0;
            outRect.top = 0;
        }
    }


    @Override
    public void onRoomBadgeUpdated(ChatRoom room) {
        // needMove is false, so a badge change redraws the row where it is and never reorders the
        // list.
        updateChatRoomItem(room, false);
    }

    @Override
    public void onMessageRead(boolean fromOther, String chatRoomId, String latestMessageId) {

    }

    @Override
    public void onChatRoomRemoved(String roomId) {
        // Removes the room from the list, then switches to the empty view once no items remain.
        ArrayList<ChatRoom> rooms = getAdapter().getItems();
        // Only the first room with a matching id is removed; the break stops the scan, so a
        // duplicate id would stay listed.
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getRoomId().equals(roomId)) {
                rooms.remove(i);
                getAdapter().notifyItemRemoved(i);
                break;
            }
        }
        if (getAdapter().getItemCount() == 0) {
            showEmptyView();
        }
    }

    @Override
    public void onNewMessage(ChatRoom room, ChatMessage message) {
        LogUtils.log("new Message:" + message.getDate());
        // The message is attached before updateChatRoomItem, so the row redrawn at the top shows
        // it as the latest message.
        room.setLastMessage(message);
        updateChatRoomItem(room, true);
    }

    @Override
    public void onMessageStatusUpdated(ChatRoom room, ChatMessage message) {
        // Only the stored entry's last message is replaced; the incoming room object itself is not
        // put in the list. An unknown room causes a full reload.
        int index = getChatRoomPosition(room);
        if (index >= 0) {
            ((ChatRoom) getAdapter().getItem(index)).setLastMessage(message);
            getAdapter().notifyItemChanged(index);
        } else {
            refresh();
        }
    }

    /**
     * Puts the incoming room at its current index. For example, a room at index 3 with needMove
     * true is moved to 0; a room already at 0, or one updated with needMove false, is only
     * redrawn. A room that is not found forces the content view to show and reloads everything.
     */
    private void updateChatRoomItem(ChatRoom room, boolean needMove) {
        int index = getChatRoomPosition(room);
        if (index >= 0) {
            // A badge update may come with a room that carries no last message (e.g. an open room's)
            if (room.getLastMessage() == null) room.setLastMessage(((ChatRoom) getAdapter().getItem(index)).getLastMessage());
            // Replaces the list entry with the incoming object before the redraw or move, so the
            // adapter shows the new data.
            getAdapter().getItems().set(index, room);
            if (index == 0 || !needMove) {
                getAdapter().notifyItemChanged(index);
            } else {
                getAdapter().move(index, 0, true);
            }
        } else {
            showContentView(); // リストがなかった場合はrefreshする
            refresh();
        }
    }

    /**
     * Linear search by room id over the adapter's items. Returns the first matching index, or -1
     * when absent or when the list is empty.
     */
    private int getChatRoomPosition(ChatRoom room) {
        ArrayList<ChatRoom> rooms = getAdapter().getItems();
        int index = -1;
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getRoomId().equals(room.getRoomId())) {
                index = i;
                break;
            }
        }
        return index;
    }
}
