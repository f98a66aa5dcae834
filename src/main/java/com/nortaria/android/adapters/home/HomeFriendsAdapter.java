/*
 * Binds friend entries into home-screen rows that show the friend's name, rounded photo, current
 * song and either a ring counting down the time left in that song or the song's end time as text.
 * Each bind resets every view it may have changed earlier, because holders are recycled between
 * rows. When the ring reaches its end, its listener marks the item ended, restarts the friends
 * song badge count and rebinds the row, which then shows the end-time text. A row tap opens the
 * friend's profile, and the row's button opens a chat that carries a song request.
 */
package com.nortaria.android.adapters.home;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.FriendsSongBadgeCountController;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.HomeFriend;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

public class HomeFriendsAdapter extends RecyclerViewAdapterBase<HomeFriend, HomeFriendsAdapter.ViewHolder> {

	public HomeFriendsAdapter(Context context) {
		super(context);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		HomeFriend item = getItem(position);
		NaviUtils.showUserInfo(getContext(), item.getFriendId());
	}

	@Override
	public int getViewType(int position) {
		// A single view type, so every row inflates the same layout.
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_friend_in_main;
	}

	@Override
	protected void bindDataAndViewHolder(final ViewHolder holder, int position) {
		final HomeFriend homeFriend = getItem(position);

		holder.mTitleView.setText(homeFriend.getFriendName());

		// An empty photo string skips the remote load and shows the default profile picture
		// directly.
		if (!homeFriend.getPhoto().equals("")) {
			ImageLoadController.loadRounded(getContext(), homeFriend.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true),
					holder.mImageView1);
		} else {
			ImageLoadController.loadRounded(getContext(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.mImageView1);
		}

		// With no song title the subtitle is hidden, so the artist and title line never shows a
		// lone " - ".
		if (homeFriend.getCurrentSongTitle().equals("")) {
			holder.mSubTitleView.setVisibility(View.GONE);
		} else {
			holder.mSubTitleView.setVisibility(View.VISIBLE);
			holder.mSubTitleView.setText(homeFriend.getCurrentSongArtist() + " - " + homeFriend.getCurrentSongTitle());
			holder.mSubTitleView.setSelected(true);
		}

		if (homeFriend.getCurrentSongEnd() != null && !homeFriend.getCurrentSongEnd().equals("")) {
			Date endTime = DateUtils.parseUTCDate(homeFriend.getCurrentSongEnd());
			// The ring is only considered while the song's end time is still in the future.
			if (endTime.getTime() > (new Date()).getTime()) {
				holder.mSummaryView.setVisibility(View.GONE);
				holder.mFrameLayoutGroup.setVisibility(View.VISIBLE);
				// Elapsed milliseconds are the duration minus the time left until the end. For
				// example, a duration of 200000 ms with an end 50000 ms away gives 150000 ms
				// elapsed, or 0.75 × 360 = 270 degrees.
				long s_position = homeFriend.getCurrentSongDuration() - (endTime.getTime() - (new Date()).getTime());

				float pos = ((float) s_position / (float) homeFriend.getCurrentSongDuration()) * 360f;
				// An angle outside 0 to 359, such as an end time further away than the whole
				// duration, or 500 ms or less remaining, falls back to the end-time text instead
				// of the ring.
				if (pos >= 0 && pos < 360 && homeFriend.getCurrentSongDuration() - s_position > 500) {
					holder.mCircleProgres.setProgress(pos, 360, homeFriend.getCurrentSongDuration() - s_position);
					holder.mCircleProgres.setListener(new CircleProgress.CircleProgressListener() {

						@Override
						public void onProgressChanged(int progress, boolean bytouch) {
							// When the ring passes its end, rebinding uses the holder's current
							// position, so the right row refreshes even if items have shifted
							// since the bind.
							if (progress >= 360 || progress < 0) {
								homeFriend.setIsEnded(true);
								FriendsSongBadgeCountController.getInstance(getContext()).start(null);
								notifyItemChanged(holder.getAdapterPosition());
							}
						}
					});
				} else {
					holder.mSummaryView.setVisibility(View.VISIBLE);
					holder.mFrameLayoutGroup.setVisibility(View.GONE);
					holder.mSummaryView.setText(DateUtils.getDefaultDisplayDateFormat(homeFriend.getCurrentSongEnd()));
					// The listener is cleared so that a ring bound earlier on this recycled holder
					// cannot end and refresh the row for another friend.
					holder.mCircleProgres.setListener(null);
				}
			} else {
				holder.mSummaryView.setVisibility(View.VISIBLE);
				holder.mFrameLayoutGroup.setVisibility(View.GONE);
				holder.mSummaryView.setText(DateUtils.getDefaultDisplayDateFormat(homeFriend.getCurrentSongEnd()));
				holder.mCircleProgres.setListener(null);
			}
		} else {
			// With no end time, the summary is blanked and the ring is zeroed and hidden.
			holder.mSummaryView.setVisibility(View.VISIBLE);
			holder.mSummaryView.setText("");
			holder.mFrameLayoutGroup.setVisibility(View.GONE);
			holder.mCircleProgres.setProgress(0, 0);
			holder.mCircleProgres.setListener(null);
		}

		// A new listener is set on each bind so the button acts on this row's friend rather than
		// on whichever friend the holder showed before.
		holder.mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.setLogEvent(getContext(), "/home/friends", "request>click", null);

				Friend friend = homeFriend.getFriend();
				ChatRoom room = new ChatRoom(friend);

				// The song request is registered before the chat opens, so the chat screen can
				// find it for this room.
				MusicShareController.getInstance().request(room, homeFriend.getSong());

				// The cast requires the adapter to be built with an Activity context; any other
				// context throws ClassCastException here.
				NaviUtils.showChat((Activity) getContext(), room);
			}
		});
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View view) {
		return new ViewHolder(view, this);
	}

	public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
		public final View mView;
		public final TextView mTitleView;
		public final TextView mSubTitleView;
		public final TextView mSummaryView;
		public final ImageView mImageView1;
		public final ImageView mImageView2;
		public final CircleProgress mCircleProgres;
		public final FrameLayout mFrameLayoutGroup;
		public final Button mButton1;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mView = view;
			mTitleView = (TextView) view.findViewById(R.id.txtTitle);
			mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
			mSummaryView = (TextView) view.findViewById(R.id.txtSummary);
			mImageView1 = (ImageView) view.findViewById(R.id.picView);
			mImageView2 = (ImageView) view.findViewById(R.id.picView3);
			mCircleProgres = (CircleProgress) view.findViewById(R.id.circleProgress);
			mFrameLayoutGroup = (FrameLayout) view.findViewById(R.id.viewFrameLayoutGroup);
			mButton1 = (Button) view.findViewById(R.id.button1);
		}
	}
}
