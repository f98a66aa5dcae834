/*
 * Binds rows of people from a JSON list, each showing a name label and a square photo, and opens
 * that person's profile when a row is tapped. ListAdapter supplies the JSONObject for a position;
 * display fills the row's ListCellWrapper, which is held as the recycled view's tag, and onClick
 * reads mem_idx from the same object. Sections and clearing do nothing, and every row uses one
 * layout and one view type.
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

public class CellNewsFeedLike extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
	final int PROGRESS_MAX = 200;

	public CellNewsFeedLike(Context context, ListAdapter adapter) {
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
		// The click position goes to the adapter unchanged. If the item has no mem_idx, the
		// exception is caught and only logged, so the tap opens nothing.
		JSONObject item = adapter.getItem(position);
		try {
			long mem_idx = item.getLong("mem_idx");
			Lib.showUserInfo(context, mem_idx);
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void display(AdapterView<?> l, int position, View convertView) {
		
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		try {
			
			String mem_photo = json.getString("mem_photo");
			String mem_name = json.getString("mem_name");
			
			wrapper.getLabelView1().setText(mem_name);
			ImageLoader.load(context, mem_photo, R.drawable.ic_default_user_square, wrapper.getPicView());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_follower;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		return false;
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public void clearSection() {
	}

	@Override
	public void clear() {
	}

}
