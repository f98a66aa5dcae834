/*
 * Pages a horizontal pager through an array of long ids, inflating one artwork page per position
 * and passing that page's id to the artwork loader. How a page looks is decided from the screen
 * orientation at the moment the page is built: landscape gives an unpadded, center-cropped image,
 * while portrait gives a padded, fitted one.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.library.utils.UIUtils;

public class FragmentPlayViewPagerAdapter extends PagerAdapter {
	/**
	 * One id per page; null counts as zero pages. setItems does not notify, so callers need to
	 * call notifyDataSetChanged after it for the pager to see the new count.
	 */
	private long[] mItems;
	private LayoutInflater mInflater;

	public FragmentPlayViewPagerAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(long[] items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.length : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so plain identity is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent and then added by hand, because the pager expects
		// instantiateItem to attach the page to the container itself.
		final View viewSong = mInflater.inflate(R.layout.row_play, null, false);
		container.addView(viewSong);

		ArtworkLoader.ArtworkSize size;
		if (UIUtils.isScreenLandscape(SharyApplication.getContext()) || UIUtils.isTablet(SharyApplication.getContext()))
			size = ArtworkLoader.ArtworkSize.LARGE;
		else
			size = ArtworkLoader.ArtworkSize.LARGE;
		ImageView picView = (ImageView) viewSong.findViewById(R.id.picSong);

		int margin;
		if (UIUtils.isScreenLandscape(SharyApplication.getContext()))
			margin = 0;
		else
			margin = UIUtils.getDimensPixel(SharyApplication.getContext(), R.dimen.playback_photo_margin);
		// The same margin is applied on all four sides; in landscape it is zero.
		viewSong.setPadding(margin, margin, margin, margin);

		picView.setScaleType(UIUtils.isScreenLandscape(SharyApplication.getContext()) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		// artwork is drawn rounded in portrait only
		ArtworkLoader.getInstance()
				.load(mItems[position],
						-1L,
						size,
						!UIUtils.isScreenLandscape(SharyApplication.getContext()),
						false,
						0,
						picView);
		return viewSong;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View viewSong = (View) object;
		container.removeView(viewSong);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
		// new ids are shown even on pages that keep their position.
		return POSITION_NONE;
	}
}
