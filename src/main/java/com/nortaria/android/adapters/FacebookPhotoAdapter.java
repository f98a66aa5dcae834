/*
 * Shows a grid of photo models: each cell loads the photo's source into its main image and reports
 * plain taps to one registered listener. Each cell also has an overlay image whose color filter a
 * touch listener switches, giving pressed feedback without consuming the touch. The listener field
 * is used without a null check, so it is expected to be set before any tap arrives.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.facebook.FacebookPhoto;
import com.nortaria.android.utils.LogUtils;

public class FacebookPhotoAdapter extends RecyclerViewAdapterBase<FacebookPhoto, FacebookPhotoAdapter.ViewHolder> {
	/**
	 * Strong reference to the receiver of plain taps, set through setOnItemClickListener.
	 */
	OnItemClickListener mItemClickListener;

	public FacebookPhotoAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder holder, int position) {
		final FacebookPhoto item = getItem(position);
		// Only the main image view gets a picture here; the overlay view keeps whatever its layout
		// gives it and only receives color filters from the holder.
		ImageLoadController.load(getContext(), item.getSource(), holder.mPicView1);
	}

	@Override
	public int getViewType(int position) {
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.list_item_photo_grid;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// Long presses end here, so only short taps reach the listener.
		if (isLongClick) return;
		mItemClickListener.onItemClicked(getItem(position));
	}

	public static class ViewHolder extends ViewHolderBase {
		public final ImageView mPicView1;
		public final ImageView mPicView2;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mPicView1 = (ImageView) view.findViewById(R.id.picView);
			mPicView2 = (ImageView) view.findViewById(R.id.imgCheck);
			// Resting tint for the overlay; the one-argument ImageView form applies it with
			// SRC_ATOP, the same mode that release and cancel restore below.
			mPicView2.setColorFilter(getContext().getResources().getColor(R.color.white_half_transparent));

			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LogUtils.log("onTouch");
					final int action = MotionEventCompat.getActionMasked(event);
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// Finger down swaps in the highlight color with SRC_OUT, which paints
							// the color only where the overlay image is transparent.
							mPicView2.setColorFilter(getContext().getResources().getColor(R.color.heyControlHighlight), PorterDuff.Mode.SRC_OUT);
							break;
						case MotionEvent.ACTION_UP:
							// Release and cancel both restore the resting tint; release has no
							// break, so it runs on into the cancel case, which sets the same
							// filter again.
							mPicView2.setColorFilter(getContext().getResources().getColor(R.color.white_half_transparent), PorterDuff.Mode.SRC_ATOP);
						case MotionEvent.ACTION_CANCEL:
							mPicView2.setColorFilter(getContext().getResources().getColor(R.color.white_half_transparent), PorterDuff.Mode.SRC_ATOP);
							break;
						default:
							break;
					}
					// Returning false leaves the event unconsumed, so the view's own click
					// handling still runs after the tint change.
					return false;
				}
			});
		}
	}

	public void setOnItemClickListener(OnItemClickListener clickListener) {
		mItemClickListener = clickListener;
	}

	public interface OnItemClickListener {
		public void onItemClicked(FacebookPhoto photo);
	}

}
