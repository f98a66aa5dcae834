/*
 * Lists the members who liked a song, each row showing the member's name, a location line, the
 * like date and a rounded profile photo. The photo URL is built from the member index rather than
 * read from the model. Each row uses one layout, and tapping any row opens that member's profile.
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
import com.nortaria.android.models.music.MusicLike;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

/**
 * 뮤직좋아요 어댑터 (뮤직뷰)
 * <p>
 */
public class MusicViewLikeAdapter extends RecyclerViewAdapterBase<MusicLike, MusicViewLikeAdapter.ViewHolder> {

	public MusicViewLikeAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder holder, int position) {
		MusicLike musicLike = getItem(position);
		holder.mTitleView.setText(musicLike.getMemName());
		// CommonUtils.getDisplayAddr builds the location line from country, state and city.
		holder.mTxtSummary.setText(CommonUtils.getDisplayAddr(getContext(), musicLike.getCountry(), musicLike.getState(), musicLike.getCity()));
		// The like date is formatted with the default display format and then placed into the
		// format_musiclike_list_summary string.
		holder.mSubTitleView.setText(getContext().getString(R.string.format_musiclike_list_summary, DateUtils.getDefaultDisplayDateFormat(musicLike.getDate())));
		// The photo URL comes from the member index, and the default profile image is used as the
		// placeholder.
		ImageLoadController.loadRounded(getContext(),
				CommonUtils.getUserPhotoUrl(getContext(), musicLike.getMemIdx()),
				CommonUtils.getUserDefaultProfilePhoto(getContext(), true),
				holder.mPicView);
	}

	@Override
	public int getViewType(int position) {
		// One view type and one layout serve every row; there is no header.
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_music_like_list;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		MusicLike musicLike = getItem(position);
		// The whole row is the click target; the member index selects whose profile opens.
		NaviUtils.showUserInfo(getContext(), musicLike.getMemIdx());
	}

	public static class ViewHolder extends ViewHolderBase {
		public final TextView mTitleView;
		public final TextView mSubTitleView;
		public final TextView mTxtSummary;
		public final ImageView mPicView;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mTitleView = (TextView) view.findViewById(R.id.txtTitle);
			mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
			mTxtSummary = (TextView) view.findViewById(R.id.txtSummary);
			mPicView = (ImageView) view.findViewById(R.id.picView);
		}
	}
}
