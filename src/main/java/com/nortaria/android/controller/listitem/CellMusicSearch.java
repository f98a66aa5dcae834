/*
 * Shows search results with artist, title and artwork, and a radio button that marks the adapter's
 * selected index. A row tap stores its index as the selection and calls notifyDataSetChanged so
 * that every visible row redraws its radio state. Only the row whose position equals the selection
 * is checked.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicSearch extends AbsCellWriter {

	Context context;
	ListAdapter adapter;
	
	public CellMusicSearch(Context context, ListAdapter apdater) {
		super(context, apdater);
		this.context = context;
		this.adapter = apdater;
	}
	
	@Override
	public boolean isClickable(int posisiont) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int posisiont) {
		// Header views are subtracted so that the stored selection is an item index, matching the
		// position that display compares it with: with one header, a tap at 2 selects item 1.
		adapter.setSelectedIndex(posisiont - ((ListView) l).getHeaderViewsCount());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void display(AdapterView<?> l,final  int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject json = adapter.getItem(position);
		try {
			String artist = json.getString("artist");
			String title = json.getString("title");
			String artwork = json.getString("artwork");
			// Both branches are needed because a recycled view keeps the previous row's checked
			// state.
			if (adapter.getSelectedIndex() == position)
			{
				wrapper.getRadioButton().setChecked(true);
			}
			else
			{
				wrapper.getRadioButton().setChecked(false);
			}
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);

			ImageLoadController.load(context, artwork, R.drawable.default_artwork_small, wrapper.getPicView());
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_search;
	}

	@Override
	public void clear() {
	}
	
	
	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int posisiont) {
		return false;
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public void clearSection() {
		
	}

	@Override
	public int getSectionCount() {
		return 0;
	}
}
