/*
 * Renders the rows of a news-feed like list, one row per member who liked the post, showing the
 * member's name and square photo. ListAdapter creates this writer for HTTP_NEWSFEED_LIKE_LIST and
 * calls display for each row with a view whose tag is a ListCellWrapper. Tapping the row or the
 * photo opens that member's profile through NaviUtils.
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

public class CellNewsFeedLike extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
	final int PROGRESS_MAX = 200;

	public CellNewsFeedLike(Context c, ListAdapter adapter) {
		super(c, adapter);
		this.context = c;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		// Reads mem_idx again from the item at this position; if the key is missing, the stack
		// trace is printed and nothing opens.
		JSONObject item = adapter.getItem(position);
		try {
			long mem_idx = item.getLong("mem_idx");
			NaviUtils.showUserInfo(context, mem_idx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}

	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject json = adapter.getItem(position);
		// Logs the whole item on every display, including on each redraw of a recycled row.
		LogUtils.log(json.toString());
		try {
			final long mem_idx = json.getLong("mem_idx");
			String mem_photo = json.getString("mem_photo");
			String mem_name = json.getString("mem_name");

			// row_follower is shared with the follower lists; here label 1 carries the member
			// name.
			wrapper.getLabelView1().setText(mem_name);
			ImageLoadController.load(this.context, mem_photo, R.drawable.ic_default_user_square, wrapper.getPicView());
			// Replaced on every display so that a recycled row opens the profile of the member it
			// now shows.
			wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NaviUtils.showUserInfo(context, mem_idx);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_follower;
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
		return 0;
	}
	
	@Override
	public int getSectionCount() {
		return 0;
	}
	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
