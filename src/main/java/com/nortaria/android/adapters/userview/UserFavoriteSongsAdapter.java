/*
 * Lists the songs a user has marked as favorites and lets the viewer act on them. Binding fills in
 * the title, the artist and the formatted date, and chooses the artwork and the activated state by
 * whether the entry links to a registered song. Taps arrive in onItemClick. The row's button sends
 * a listen request to that user through a chat room, built only after the user loads as a friend.
 * A tap elsewhere opens song details, but only for registered songs. mMemIdx is set at
 * construction and names the user whose list is shown.
 */
package com.nortaria.android.adapters.userview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.FriendController;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.TaskFriendInfo;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.UserFavoriteSong;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

/**
 * 사용자가 좋아하는 목록
 */

public class UserFavoriteSongsAdapter extends RecyclerViewAdapterBase<UserFavoriteSong, UserFavoriteSongsAdapter.ViewHolder> {


    /**
     * Index of the member whose favorites are shown; loadFriend uses it to find the chat partner
     * for a listen request.
     */
    private long mMemIdx = 0;

    public UserFavoriteSongsAdapter(Context context, long memIdx) {
        super(context);
        mMemIdx = memIdx;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        final UserFavoriteSong song = getItem(position);
        holder.txtTitle.setText(song.getTitle());
        holder.txtSubTitle.setText(song.getArtist());
        holder.txtSummary.setText(DateUtils.getDefaultDisplayDateFormat(song.getDate()));

        // A linked registered song supplies the artwork and leaves the row not activated; an
        // unlinked entry is marked activated and shows the default artwork.
        if (song.getRegisteredSong() != null) {
            holder.itemView.setActivated(false);
            ImageLoadController.load(getContext(), song.getRegisteredSong().getArtwork(), R.drawable.default_artwork_small, holder.picView);
        } else {
            holder.itemView.setActivated(true);
            ImageLoadController.load(getContext(), R.drawable.default_artwork_small, holder.picView);
        }

    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.row_user_favorite;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }


    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        final UserFavoriteSong song = getItem(position);

        if (v.getId() == R.id.button1) {
            // 듣기요청
            if (User.checkLogin((AppCompatActivity) getContext())) {

                FriendController.getInstance().loadFriend(mMemIdx, new TaskFriendInfo.OnFriendLoadListener() {
                    @Override
                    public void onFriendInfoLoaded(Friend friend) {
                        // The friend loads through a callback; this check skips the request and
                        // the navigation if the adapter has lost its context by the time the
                        // callback runs.
                        if (getContext() != null) {
                            ChatRoom chatRoom = new ChatRoom(friend);
                            MusicShareController.getInstance().request(chatRoom, song.getSong());
                            NaviUtils.showChat((Activity) getContext(), chatRoom);
                        }
                    }

                    @Override
                    public void onFriendNotFound() {
                        // Without a friend relation no request is sent and only a short message is
                        // shown.
                        Toast.makeText(getContext(), R.string.msg_only_friend_can_request, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {

            // Unregistered songs have no detail page to open, so taps on them are ignored.
            if (song.getRegisteredSong() != null) {
                NaviUtils.showMusicInfo(getContext(), song.getRegisteredSong().getId(), 0);
            }
        }

    }

    public static class ViewHolder extends ViewHolderBase {

        ImageView picView = null;
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtSummary = null;
        Button button1;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            picView = (ImageView) view.findViewById(R.id.picView);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
            txtSummary = (TextView) view.findViewById(R.id.txtSummary);
            button1 = (Button) view.findViewById(R.id.button1);
            // The holder itself listens to the button; onItemClick tells the button from the rest
            // of the row by the id R.id.button1.
            button1.setOnClickListener(this);
        }

    }
}
