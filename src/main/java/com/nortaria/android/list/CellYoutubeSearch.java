/*
 * Binds one row of a video list from a JSONObject with "id", "title" and "photo" keys, and handles
 * taps on that row for the owning ListAdapter. The adapter's mode picks the behaviour. In
 * YOUTUBE_MUSIC a tap hands the id to Lib.showYoutubePlayer and the radio button is hidden. In any
 * other mode a tap or a radio-button press stores the position as the adapter's selected index and
 * asks the adapter to redraw, so display then checks only the matching row.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;

import org.json.JSONException;
import org.json.JSONObject;

public class CellYoutubeSearch extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
	
	public CellYoutubeSearch(Context context, ListAdapter adapter) {
		super(context, adapter);
		
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void clear() {
	}

	@Override
	public void clearSection() {
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the one layout from getLayoutResource, so a single view type lets
		// ListView recycle any row's view for any other row.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public void onClick(final AdapterView<?> parent, final View convertView, final int position) {
		if (adapter.getMode() == ListAdapter.ListMode.YOUTUBE_MUSIC) {
			JSONObject video = adapter.getItem(position);
			try {
				String videoID = video.getString("id");
				Lib.showYoutubePlayer(context, videoID);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			adapter.setSelectedIndex(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onLongClick(final AdapterView<?> parent, final View convertView, final int position) {
		return false;
	}

	@Override
	public void display(final AdapterView<?> parent, final int position, final View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject video = adapter.getItem(position);

		// A missing "title" or "photo" key throws before any view is touched, so a recycled row
		// keeps showing its earlier content.
		try {
			String videoTitle = video.getString("title");
			String thumbnail = video.getString("photo");

			if (adapter.getMode() == ListAdapter.ListMode.YOUTUBE_MUSIC) {
				wrapper.getRadioButton().setVisibility(View.GONE);
			} else {
				// Both states are set explicitly because a recycled view may still carry the check
				// from the row it showed before.
				if (adapter.getSelectedIndex() == position) {
					wrapper.getRadioButton().setChecked(true);
				} else {
					wrapper.getRadioButton().setChecked(false);
				}
			}
				
			wrapper.getRadioButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.setSelectedIndex(position);
					adapter.notifyDataSetChanged();
					// In any mode but YOUTUBE_MUSIC, onClick stores the same index and redraws
					// again.
					CellYoutubeSearch.this.onClick(parent, convertView, position);
				}
			});
			
			wrapper.getTitleView().setText(videoTitle);
			ImageLoader
					.load(context, thumbnail, R.drawable.default_artwork_small, wrapper.getPicView());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_youtube_search;
	}



}
