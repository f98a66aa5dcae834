/*
 * Renders video search results and handles their selection in two ways, chosen by the adapter's
 * ListMode. In YOUTUBE_MUSIC the radio button is hidden, and a tap opens the player for the item's
 * id. In YOUTUBE_SEARCH a tap or a radio click stores the position as the adapter's selected index
 * and redraws. display then checks only the row at that index. The adapter's selected index is the
 * state shared between the click handlers and display.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellYoutubeSearch extends AbsCellWriter {
	Context context;
	ListAdapter adapter;

	public CellYoutubeSearch(Context c, ListAdapter adapter) {
		super(c, adapter);
		this.context = c;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		// Only positions inside the stored items are enabled: with 10 items, positions 0 to 9 are
		// clickable and any row at 10 or beyond is not.
		return position < adapter.getItemsCount();
	}

	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		LogUtils.log("youtubeclick:" + position + ":" + adapter.getItemsCount());
		if (position < adapter.getItemsCount()) {
			
			if (adapter.getMode() == ListAdapter.ListMode.YOUTUBE_MUSIC) {
				JSONObject item = adapter.getItem(position);
				try {
					String id = item.getString("id");
					NaviUtils.showYoutubePlayer(context, id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Redrawing reruns display for every visible row, so the previously checked row is
				// unchecked and the new one is checked.
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}

	@Override
	public void display(final AdapterView<?> parent, final int position, final View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject json = adapter.getItem(position);
		try {
			String title = json.getString("title");
			String photo = json.getString("photo");
			
			// In YOUTUBE_MUSIC the button is only hidden; its checked state is left as it is.
			if (adapter.getMode() == ListAdapter.ListMode.YOUTUBE_MUSIC) {
				wrapper.getRadioButton().setVisibility(View.GONE);
			} else if (adapter.getSelectedIndex() == position) {
				wrapper.getRadioButton().setChecked(true);
			} else {
				wrapper.getRadioButton().setChecked(false);
			}
			
			// The radio listener selects and redraws, then calls onClick. In YOUTUBE_SEARCH
			// onClick stores the same index again; in YOUTUBE_MUSIC it opens the player.
			wrapper.getRadioButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.setSelectedIndex(position);
					adapter.notifyDataSetChanged();
					CellYoutubeSearch.this.onClick(parent, convertView, position);
				}
			});
			
			wrapper.getTitleView().setText(title);
			// default_artwork_small is passed as the fallback drawable for the video's photo.
			ImageLoadController.load(this.context, photo, R.drawable.default_artwork_small, wrapper.getPicView());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_youtube_search;
	}


	@Override
	public void clear() {
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public void clearSection() {
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
