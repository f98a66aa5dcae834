/*
 * Fills member rows with a name, an address built from country, state and city, a summary line
 * holding the formatted regdate, and a rounded photo whose URL is derived from mem_idx. A row tap
 * opens that member's profile.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicLikeList extends AbsCellWriter {

	Context context;
	ListAdapter adapter;
	
	Handler mHandler = new Handler();
	public CellMusicLikeList(Context context, ListAdapter apdater) {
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
		// The list counts header views in the position, so their number is subtracted to get the
		// item index: with one header, position 3 maps to item 2. The cast requires the
		// AdapterView to be a ListView.
		JSONObject json = adapter.getItem(posisiont - ((ListView) l).getHeaderViewsCount());
		try {
			NaviUtils.showUserInfo(context, json.getLong("mem_idx"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void display(AdapterView<?> l,final  int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		// display uses the position as the item index directly, with no header offset.
		JSONObject json = adapter.getItem(position);
		try {
			long mem_idx = json.getLong("mem_idx");
			String mem_name = json.getString("mem_name");
			String mem_country = json.getString("mem_country");
			String mem_state = json.getString("mem_state");
			String mem_city = json.getString("mem_city");
			// Every key read here must exist; a missing one is logged as a JSONException, and the
			// rest of the row, including the photo, stays unset.
			String date = json.getString("regdate");
			wrapper.getTitleView().setText(mem_name);
			wrapper.getSummaryView().setText(CommonUtils.getDisplayAddr(context, mem_country, mem_state, mem_city));
			wrapper.getSubTitleView().setText(context.getString(R.string.format_musiclike_list_summary, 
					DateUtils.getDefaultDisplayDateFormat(date)));
			// The photo URL comes from mem_idx, not from a field in the item.
			ImageLoadController.loadRounded(context, CommonUtils.getUserPhotoUrl(context, mem_idx), CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());

		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_like_list;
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
