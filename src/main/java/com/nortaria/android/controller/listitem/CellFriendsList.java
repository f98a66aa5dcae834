/*
 * Fills friend rows from the adapter's JSON items and opens a user profile when a row or its
 * picture is tapped. display sets the name, loads mem_photo with the default profile photo as the
 * fallback, and makes the picture open mem_idx. A row tap reads follower_idx instead.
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

public class CellFriendsList extends AbsCellWriter {

	Context context;
	ListAdapter adapter;
	
	final int PROGRESS_MAX = 200;
	
	public CellFriendsList(Context context, ListAdapter apdater) {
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
		// The position is used as the item index directly. The item must hold follower_idx for the
		// row tap to navigate; without it the JSONException is logged and nothing opens.
		JSONObject json = adapter.getItem(posisiont);
		long follower_idx = 0;
		try {
				follower_idx = json.getLong("follower_idx");
				NaviUtils.showUserInfo(context, follower_idx);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void display(AdapterView<?> l,final  int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		JSONObject json = adapter.getItem(position);

		try {
			
			// A missing mem_idx, mem_photo or mem_name stops the method here, leaving the label
			// and picture as the recycled view had them.
			final long mem_idx = json.getLong("mem_idx");
			
			String mem_photo = json.getString("mem_photo");
			String mem_name = json.getString("mem_name");
			
			wrapper.getLabelView1().setText(mem_name);

			// The default photo is passed alongside mem_photo, so an empty photo string goes to
			// the loader unchanged.
			ImageLoadController.load(context, mem_photo, CommonUtils.getUserDefaultProfilePhoto(context, false) , wrapper.getPicView());
			// The listener is replaced on every display, so a recycled picture always opens the
			// current row's mem_idx.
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
