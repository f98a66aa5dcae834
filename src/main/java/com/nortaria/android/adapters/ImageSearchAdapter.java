/*
 * Shows image search results as thumbnails, each captioned with its pixel size, and passes taps to
 * an optional listener by position.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.BingSearchResult;

public class ImageSearchAdapter extends RecyclerViewAdapterBase<BingSearchResult.Result, ImageSearchAdapter.ViewHolder> {
	/**
	 * Strong reference; while it is null, taps are ignored.
	 */
	OnItemClickListener mOnItemClickListener;

	public ImageSearchAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder holder, int position) {
		final BingSearchResult.Result item = getItem(position);
		ImageLoadController.load(getContext(), item.thumbnail.url, holder.mPicView);
		// The caption is the width, a capital X, then the height; for example, 640 and 480 give
		// 640X480.
		holder.mTxtLabel1.setText(item.width + "X" + item.height);
	}

	@Override
	public int getViewType(int position) {
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.list_item_image_search;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// Long presses are reported the same way as taps, because isLongClick is not checked.
		if (null != mOnItemClickListener) mOnItemClickListener.onItemClicked(position);
	}

	public static class ViewHolder extends ViewHolderBase {
		public final TextView mTxtLabel1;
		public final ImageView mPicView;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mTxtLabel1 = (TextView) view.findViewById(R.id.txtLabel1);
			mPicView = (ImageView) view.findViewById(R.id.picView);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public interface OnItemClickListener {
		public void onItemClicked(int position);
	}
}
