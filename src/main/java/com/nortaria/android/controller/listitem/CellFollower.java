/*
 * Fills follower rows from the adapter's JSON items and opens a user profile when a row or its
 * picture is tapped. Which id opens depends on the adapter mode: follower_idx in
 * HTTP_FOLLOWER_LIST mode and mem_idx otherwise. display sets the name, loads the photo or a
 * default one, and wires the picture. Rows use one view type and no sections.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFollower extends AbsCellWriter {

	Context context;
	ListAdapter adapter;
	
	final int PROGRESS_MAX = 200;
	
	public CellFollower(Context context, ListAdapter apdater) {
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
		// The position is used as the item index as given, with no header offset.
		JSONObject json = adapter.getItem(posisiont);
		long follower_idx = 0;
		try {
			if (adapter.getMode() == ListAdapter.ListMode.HTTP_FOLLOWER_LIST)
			{
				follower_idx = json.getLong("follower_idx");
				
				NaviUtils.showUserInfo(context, follower_idx);
			}
			else
			{
				long mem_idx = json.getLong("mem_idx");
				NaviUtils.showUserInfo(context, mem_idx);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void display(AdapterView<?> l,final  int position, View convertView) {
		// The view's tag must already be a ListCellWrapper, or the cast fails.
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		JSONObject json = adapter.getItem(position);

		try {
			
			// All four keys are required; a missing one throws a JSONException, which is logged,
			// and the rest of the row stays as the recycled view left it.
			final long follower_idx = json.getLong("follower_idx");
			
			String mem_photo = json.getString("mem_photo");
			String mem_name = json.getString("mem_name");
			
			final long mem_idx = json.getLong("mem_idx");
			
			wrapper.getLabelView1().setText(mem_name);
			
			// An empty photo string loads the default profile photo instead of a URL.
			if (!mem_photo.equals(""))
			{
				ImageLoadController.load(context, mem_photo, R.drawable.ic_default_user_square, wrapper.getPicView());
			}
			else
			{
				
				ImageLoadController.load(context, CommonUtils.getUserDefaultProfilePhoto(context, false) , wrapper.getPicView());
			}
			
			// A new listener is set on every display, so a recycled picture opens the ids of its
			// current row.
			wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (adapter.getMode() == ListAdapter.ListMode.HTTP_FOLLOWER_LIST)
					{
						NaviUtils.showUserInfo(context, follower_idx);
					}
					else
					{
						NaviUtils.showUserInfo(context, mem_idx);
					}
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
