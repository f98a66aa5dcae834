/*
 * Lists friends for selection, with one leading row for sharing with another app when the mode is
 * SHARE. Positions below the header count use the header layout and holder, and every other
 * position binds a name and a rounded photo. Taps go to a weakly held listener: friend rows call
 * onSelected, the header calls onShareWithOtherApp, and nothing happens if the listener was never
 * set or has been collected.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.models.Friend;
import com.nortaria.android.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class FriendSelectAdapter extends RecyclerViewAdapterBase<Friend, RecyclerViewAdapterBase.ViewHolderBase> {
	/**
	 * Weak reference, so the adapter does not keep the listener alive; the caller must hold its
	 * own reference or taps are silently ignored.
	 */
	private WeakReference<OnFriendSelectListener> mSelectListener;
	private FragmentFriendSelector.FriendSelectMode mMode;
	private static final int VIEW_TYPE_FRIEND = 0x00;
	private static final int VIEW_TYPE_HEADER = 0x01;

	public FriendSelectAdapter(Context context, FragmentFriendSelector.FriendSelectMode mode) {
		super(context);
		mMode = mode;
	}

	public void setOnFriendSelectListener(OnFriendSelectListener listener) {
		mSelectListener = new WeakReference<OnFriendSelectListener>(listener);
	}

	@Override
	protected int getHeaderViewCnt() {
		// One header row in SHARE mode and none in any other mode.
		return mMode == FragmentFriendSelector.FriendSelectMode.SHARE ? 1 : 0;
	}

	@Override
	protected void bindDataAndViewHolder(RecyclerViewAdapterBase.ViewHolderBase holder, int position) {
		// Header rows have nothing to bind, so only friend rows do work here.
		if (getViewType(position) == VIEW_TYPE_FRIEND) {
			ViewHolder viewHolder = (ViewHolder) holder;

			Friend item1 = getItem(position);
			viewHolder.txtTitle.setText(item1.getName());

			ImageLoadController.loadRounded(getContext(), item1.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.picView);
		}
	}

	@Override
	public int getViewType(int position) {
		// Example: in SHARE mode the count is 1, so position 0 is the header and positions 1
		// onward are friends; in any other mode every position is a friend.
		return position < getHeaderViewCnt() ? VIEW_TYPE_HEADER : VIEW_TYPE_FRIEND;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return viewType == VIEW_TYPE_FRIEND ? R.layout.list_item_default_dark : R.layout.header_music_share_other_app;
	}

	@Override
	protected RecyclerViewAdapterBase.ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return viewType == VIEW_TYPE_FRIEND ? new ViewHolder(itemView, this) : new HeadViewHolderBase(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		if (getViewType(position) == VIEW_TYPE_FRIEND) {
			final Friend item = getItem(position);
			if (mSelectListener != null && mSelectListener.get() != null) mSelectListener.get().onSelected(item);
		} else {
			if (mSelectListener != null && mSelectListener.get() != null) mSelectListener.get().onShareWithOtherApp();
		}
	}

	public static class ViewHolder extends ViewHolderBase {
		ImageView picView = null;
		TextView txtTitle;
		TextView txtSubTitle;
		TextView txtSummary = null;
		Button button1;
		RadioButton radioButton;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			picView = (ImageView) view.findViewById(R.id.picView);
			txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
			txtSummary = (TextView) view.findViewById(R.id.txtSummary);
			button1 = (Button) view.findViewById(R.id.button1);
			radioButton = (RadioButton) view.findViewById(R.id.rdo);

			// This layout shows only the title, picture and radio button; the subtitle and button
			// are hidden.
			txtSubTitle.setVisibility(View.GONE);
			button1.setVisibility(View.GONE);
			radioButton.setVisibility(View.VISIBLE);
			// The radio button does not take the tap itself, so a press on it falls through to the
			// row and goes through onClick below.
			radioButton.setClickable(false);
		}

		@Override
		public void onClick(View v) {
			// The radio button is checked before the base handling, so the mark is already set
			// when the tap is passed on.
			radioButton.setChecked(true);
			super.onClick(v);
		}

	}

	public interface OnFriendSelectListener {
		public void onSelected(Friend item1);

		public void onShareWithOtherApp();
	}
}
