/*
 * Binds rows that list the members who liked a track, and opens a member's profile on tap. display
 * fills in the name, a location line built from country, state and city, a subtitle with the
 * formatted registration date, and a rounded avatar. The avatar URL is built from mem_idx rather
 * than read from the JSON. onClick maps the list position to the adapter index by subtracting
 * header views, then shows that member's info.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicLikeList extends AbsCellWriter{

	Context context;
	ListAdapter adapter;
	Handler mHandler = new Handler();
	
	public CellMusicLikeList(Context context, ListAdapter adapter) {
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
		
		// With one header view, a tap at list position 3 reads adapter item 2.
		final JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		
		try {
			
			Lib.showUserInfo(context, json.getLong("mem_idx"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void display(AdapterView<?> l, int position, final View convertView) {

		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		final JSONObject json = adapter.getItem(position);
		
		// Every key is read before any view is set, so a missing key throws first and the recycled
		// row keeps its previous content.
		try {
			
			final long mem_idx = json.getLong("mem_idx");
			final String mem_name = json.getString("mem_name");
			final String mem_country = json.getString("mem_country");
			final String mem_state = json.getString("mem_state");
			final String mem_city = json.getString("mem_city");
			final String date = json.getString("regdate");
			
			wrapper.getTitleView().setText(mem_name);
			wrapper.getSummaryView().setText(Lib.getDisplayAddr(context, mem_country, mem_state, mem_city));
			// The formatted regdate is inserted into the format_musiclike_list_summary string
			// resource.
			wrapper.getSubTitleView().setText(context.getString(R.string.format_musiclike_list_summary, Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date)));
			ImageLoader.loadRounded(context, Lib.getUserPhotoUrl(context, mem_idx), Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_like_list;
	}

	/**
	 * Returning false leaves long presses unhandled.
	 */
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
