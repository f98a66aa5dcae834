/*
 * Shows image search results with one ad banner row placed ahead of them. addAll puts the banner
 * into the incoming list, view types are chosen by the item's class, and ad holders load their ad
 * on bind and on attach and are destroyed on detach. Clicks report the raw adapter position to a
 * weakly held listener.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.lib.recyclerview.viewHolder.ViewHolderAd;
import com.nortaria.android.models.BannerForList;
import com.nortaria.android.models.ITunesAlbumSearchResult;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ITunesImageSearchAdapter extends RecyclerViewAdapterBase<BaseRecyclerViewItemModel, RecyclerViewAdapterBase.ViewHolderBase> {
	private static final int VIEW_TYPE_BANNER = 0x00;
	private static final int VIEW_TYPE_IMAGE = 0x01;
	/**
	 * Weakly held, so taps are dropped once the listener has been collected or if none was set.
	 */
	private WeakReference<OnItemClickListener> mOnItemClickListener;

	public ITunesImageSearchAdapter(Context context) {
		super(context);
	}

	@Override
	public void onViewAttachedToWindow(ViewHolderBase holder) {
		super.onViewAttachedToWindow(holder);
		// Only ad rows have loading work to restart when a row comes back on screen.
		if (holder instanceof ViewHolderAd) {
			((ViewHolderAd) holder).loadAd();
		}
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolderBase holder) {
		super.onViewDetachedFromWindow(holder);
		// Ad holders are destroyed on detach. Attaching loads the ad again when the row comes back.
		if (holder instanceof ViewHolderAd) {
			((ViewHolderAd) holder).destroy();
		}
	}

	@Override
	public void addAll(ArrayList<BaseRecyclerViewItemModel> items, boolean notify) {
		//add AD in first item
		if (items.size() > 0) items.add(0, new BannerForList());
		super.addAll(items, notify);
	}

	@Override
	protected void bindDataAndViewHolder(RecyclerViewAdapterBase.ViewHolderBase holder, int position) {
		// Any item that is not an album is bound as an ad row.
		if (getItemViewType(position) == VIEW_TYPE_IMAGE) {
			ViewHolder vh = (ViewHolder) holder;
			ITunesAlbumSearchResult.Album item = (ITunesAlbumSearchResult.Album) getItem(position);
			ImageLoadController.load(getContext(), item.getThumbUrl(), vh.mPicView);
		} else {
			ViewHolderAd vh = (ViewHolderAd) holder;
			vh.loadAd();
		}
	}

	@Override
	public int getViewType(int position) {
		// The type comes from the item's class, not its index, so any non-album item gets the
		// banner type, not only the one at position 0.
		return getItem(position) instanceof ITunesAlbumSearchResult.Album ? VIEW_TYPE_IMAGE : VIEW_TYPE_BANNER;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return viewType == VIEW_TYPE_IMAGE ? R.layout.list_item_image_search_itunes : R.layout.list_item_admob;
	}

	@Override
	protected RecyclerViewAdapterBase.ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return viewType == VIEW_TYPE_BANNER ? new ViewHolderAd(itemView, this) : new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// The position counts the banner row, so with a banner in front the first album is
		// reported as position 1.
		if (null != mOnItemClickListener && mOnItemClickListener.get() != null) mOnItemClickListener.get().onItemClicked(position);
	}

	public static class ViewHolder extends ViewHolderBase {
		public final ImageView mPicView;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mPicView = (ImageView) view.findViewById(R.id.picView);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = new WeakReference<OnItemClickListener>(listener);
	}

	public interface OnItemClickListener {
		public void onItemClicked(int position);
	}
}
