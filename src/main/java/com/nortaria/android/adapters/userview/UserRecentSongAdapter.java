/*
 * Lists the songs a user recently listened to, with the same listen-request and detail actions as
 * the favorites list. Binding fills in text, date and artwork, and marks rows whose registered
 * song id is not positive as activated. On the first row only, and only while the song's end time
 * is still in the future, it draws a circular progress of how far playback has come. Taps go to
 * onItemClick. The button logs an event, then checks the login, looks up the friend by mMemIdx,
 * sends a music request in a chat room and opens it. Other taps open details only for registered
 * songs.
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
import com.nortaria.android.models.UserRecentSong;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

/**
 * 사용자 최근 들은 곡
 */

public class UserRecentSongAdapter extends RecyclerViewAdapterBase<UserRecentSong, UserRecentSongAdapter.ViewHolder> {

    /**
     * Member whose listening history is listed; used to load the friend who receives a listen
     * request.
     */
    private long mMemIdx = 0;

    public UserRecentSongAdapter(Context context, long memIdx) {
        super(context);
        mMemIdx = memIdx;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {

        final UserRecentSong item = getItem(position);

        // A positive id means the song is registered; zero or a negative id is treated as
        // unregistered and the row is set activated.
        if (item.getRegisteredSongId() > 0) {
            // 등록되어 있는 곡
            holder.itemView.setActivated(false);

        } else {
            holder.itemView.setActivated(true);
        }

        holder.txtTitle.setText(item.getTitle());
        holder.txtSubTitle.setText(item.getArtist());
        holder.txtSummary.setText(DateUtils.getDefaultDisplayDateFormat(item.getStart()));

        // 이미지
        ImageLoadController.load(getContext(), item.getArtwork(), R.drawable.default_artwork_small, holder.picView);

        // 진행률
        // 종료시간이 현재시간보다 클 경우에만 서클
        // 0번째 만
        if (item.getEnd().getTime() > new Date().getTime() && position == 0) {

            // Elapsed playback is the duration minus the time left before the end. For example, a
            // duration of 200000 with the end 50000 ms from now gives s_position 150000, pos 0.75
            // * 360 = 270 degrees and 50000 remaining. The math treats the duration as
            // milliseconds, like the Date values.
            long s_position = item.getDuration() - (item.getEnd().getTime() - new Date().getTime());
            float pos = ((float) s_position / item.getDuration()) * 360;

            holder.circleProgress.setProgress(pos, 360, item.getDuration() - s_position);
        } else {
            // The reset is needed because holders are recycled and could otherwise keep the first
            // row's progress.
            holder.circleProgress.setProgress(0, 0);
        }
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.row_user_recent_music;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        final UserRecentSong item = getItem(position);

        if (v.getId() == R.id.button1) {
            // 듣기요청
            CommonUtils.setLogEvent(getContext(), "/userinfo", "request>click", null);

            if (User.checkLogin((AppCompatActivity) getContext())) {

                FriendController.getInstance().loadFriend(mMemIdx, new TaskFriendInfo.OnFriendLoadListener() {
                    @Override
                    public void onFriendInfoLoaded(Friend friend) {
                        // The callback may run after the adapter has lost its context; then
                        // nothing is requested or shown.
                        if (getContext() != null) {
                            ChatRoom chatRoom = new ChatRoom(friend);
                            MusicShareController.getInstance().request(chatRoom, item.getSong());
                            NaviUtils.showChat((Activity) getContext(), chatRoom);
                        }
                    }

                    @Override
                    public void onFriendNotFound() {
                        // Only friends can receive a listen request, so a missing friend ends with
                        // a short message.
                        Toast.makeText(getContext(), R.string.msg_only_friend_can_request, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {

            // 버튼이 아닐 경우 상세 정보
            // 등록되어 있는 곡만
            if (item.getRegisteredSongId() > 0) {
                // The registered id found in binding is the one used to open the detail screen.
                NaviUtils.showMusicInfo(getContext(), item.getRegisteredSongId(), 0);
            }

        }
    }

    public static class ViewHolder extends ViewHolderBase {


        ImageView picView = null;
        CircleProgress circleProgress = null;
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtSummary = null;
        Button button1;


        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            picView = (ImageView) view.findViewById(R.id.picView);
            circleProgress = (CircleProgress) view.findViewById(R.id.circleProgress);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
            txtSummary = (TextView) view.findViewById(R.id.txtSummary);
            button1 = (Button) view.findViewById(R.id.button1);

            // The progress view is forced visible once here; binding only changes its value and
            // sets it to zero where no progress applies.
            circleProgress.setVisibility(View.VISIBLE);

            button1.setOnClickListener(this);
        }

    }
}
