/*
 * Binds music search results as single-choice rows. Each row shows the title, artist and artwork
 * from the adapter's JSON, with a fallback artwork image. Its radio button is checked only when
 * its position equals the adapter's selected index. A tap stores the tapped item's adapter index
 * as the selected index and refreshes the list, so the previous choice is unchecked when the rows
 * are bound again.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicSearch extends AbsCellWriter{

	Context context;
	ListAdapter adapter;
	
	public CellMusicSearch(Context context, ListAdapter adapter) {
		super(context, adapter);
		
		this.context = context;
		this.adapter = adapter;
		
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
		
		// Header views are subtracted so the stored index matches the position display compares
		// against; with one header, a tap at position 2 selects item 1.
		adapter.setSelectedIndex(position - ((ListView)l).getHeaderViewsCount());
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void display(AdapterView<?> l, int position, View convertView) {

		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

		final JSONObject json = adapter.getItem(position);
		
		try{
			final String artist = json.getString("artist");
			final String title = json.getString("title");
			final String artwork = json.getString("artwork");
			
			// Both branches set the radio button, so a recycled row never keeps the check state of
			// the row it showed before.
			if(adapter.getSelectedIndex() == position){
				wrapper.getRadioButton().setChecked(true);
			}else{
				wrapper.getRadioButton().setChecked(false);
			}
			
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);
			// Artwork loads with the small default artwork as fallback and is not rounded, unlike
			// the member avatars.
			ImageLoader.load(context, artwork,R.drawable.default_artwork_small,wrapper.getPicView());
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_search;
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		return false;
	}

	@Override
	public void clear() {
		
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
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void clearSection() {

	}

}
