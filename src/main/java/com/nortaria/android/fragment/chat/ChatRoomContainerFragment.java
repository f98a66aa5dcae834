/*
 * Shows one chat room under a toolbar titled with the room's name, filling its content area with a
 * ChatRoomFragment for that room. The room travels as a Parcelable argument and is read in
 * onCreate, before the title and content are needed.
 */
package com.nortaria.android.fragment.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nortaria.android.controller.chat.ChatNotificationManager;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.models.chat.ChatRoom;

/**
 * Toolbar screen titled with the room name that hosts ChatRoomFragment for one room. isShow is
 * true while it is the active screen, so incoming messages raise no notification or toast.
 */
public class ChatRoomContainerFragment extends ToolbarFragmentBase {
    private static final String PARAM = "chatroom";

    /**
     * Static and public, so it is shared by every instance regardless of room, and other code
     * reads it directly.
     */
    public static boolean isShow = false;

    private ChatRoom mChatRoom;

    public static ChatRoomContainerFragment newInstance(ChatRoom chatRoom) {
        ChatRoomContainerFragment f = new ChatRoomContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM, chatRoom);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance; without arguments this throws.
        mChatRoom = getArguments().getParcelable(PARAM);
    }

    @Override
    protected int onGetContentLayout() {
        // No content layout of its own; the area is filled by the child fragment set in
        // onContentViewCreated.
        return -1;
    }

    @Override
    protected String onSetTitle() {
        // mChatRoom is set in onCreate, which runs before the view is built and this title is
        // read.
        return mChatRoom.getName();
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // Replaces any earlier child, so a recreated view gets a fresh ChatRoomFragment.
        setContentFragment(ChatRoomFragment.newInstance(mChatRoom));
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        isShow = true;
        // Messages that arrived while away are on screen now.
        ChatNotificationManager.hide();
    }

    @Override
    protected void onBecomeInActive() {
        super.onBecomeInActive();
        isShow = false;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super as well, so the flag drops even if the view goes away without
        // passing through onBecomeInActive.
        isShow = false;
        super.onDestroyView();
    }
}
