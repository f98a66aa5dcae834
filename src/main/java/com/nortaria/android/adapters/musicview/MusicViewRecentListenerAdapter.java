/*
 * Lists a song's recent listeners, with name, location, follower count and a rounded photo for
 * each. A circular progress indicator is drawn from the listener's end time and the song duration.
 * While the end time is still in the future, the ring shows how far playback has gone. Once it has
 * passed, the ring is hidden and the end date is appended to the subtitle. Tapping a row opens
 * that listener's profile.
 */
package com.nortaria.android.adapters.musicview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.music.MusicRecentListener;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

/**
 * 최근 청취자 어댑터(뮤직뷰)
 * <p>
 */
public class MusicViewRecentListenerAdapter extends RecyclerViewAdapterBase<MusicRecentListener, MusicViewRecentListenerAdapter.ViewHolder> {

	public MusicViewRecentListenerAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder holder, int position) {
		MusicRecentListener listener = getItem(position);
		holder.mTitleView.setText(listener.getMemName());
		holder.mTxtSummary.setText(CommonUtils.getDisplayAddr(getContext(), listener.getCountry(), listener.getState(), listener.getCity()));
		// The subtitle is reset to the follower count on every bind, so the end date appended
		// below never piles up on a recycled holder.
		holder.mSubTitleView.setText(getContext().getString(R.string.format_follower_cnt, listener.getFollowerCnt()));
		ImageLoadController.loadRounded(getContext(),
				CommonUtils.getUserPhotoUrl(getContext(), listener.getMemIdx()),
				CommonUtils.getUserDefaultProfilePhoto(getContext(), true),
				holder.mPicView);
		// With no end time there is nothing to show; the ring is hidden and reset so a recycled
		// holder does not keep old progress.
		if(listener.getEnd() == null) {
			holder.mCircleProgress.setVisibility(View.GONE);
			holder.mCircleProgress.setProgress(0, 0);
		} else if(listener.getEnd().getTime() > new Date().getTime()) { //청취중
			holder.mCircleProgress.setVisibility(View.VISIBLE);
			// Elapsed time is the duration minus the time left until the end, which assumes the
			// duration is also in milliseconds. For example, a duration of 200000 with the end
			// 50000 ahead gives 150000 elapsed.
			long s_position = listener.getDuration() - (listener.getEnd().getTime() - new Date().getTime());
			// Elapsed time as a share of a full circle, so 150000 / 200000 * 360 = 270 degrees.
			float pos = (float)s_position / (float)listener.getDuration() * 360;
			// The third argument is the remaining time, duration minus elapsed, which is 50000 in
			// the example.
			holder.mCircleProgress.setProgress(pos, 360, listener.getDuration() - s_position);
		} else { //청취 끝
			holder.mCircleProgress.setVisibility(View.GONE);
			holder.mCircleProgress.setProgress(0, 0);
			// Playback is over, so the formatted end date is appended after the follower count,
			// separated by a comma.
			holder.mSubTitleView.setText(holder.mSubTitleView.getText() + ", " + DateUtils.getDefaultDisplayDateFormat(listener.getEnd()));
		}
	}

	@Override
	public int getViewType(int position) {
		// All rows share one view type and the row_music_recent_listener layout.
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_music_recent_listener;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		MusicRecentListener listener = getItem(position);
		NaviUtils.showUserInfo(getContext(), listener.getMemIdx());
	}

	public static class ViewHolder extends ViewHolderBase {
		public final TextView mTitleView;
		public final TextView mSubTitleView;
		public final TextView mTxtSummary;
		public final ImageView mPicView;
		public final CircleProgress mCircleProgress;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mTitleView = (TextView) view.findViewById(R.id.txtTitle);
			mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
			mTxtSummary = (TextView) view.findViewById(R.id.txtSummary);
			mPicView = (ImageView) view.findViewById(R.id.picView);
			mCircleProgress = (CircleProgress) view.findViewById(R.id.circleProgress);
		}
	}
}
