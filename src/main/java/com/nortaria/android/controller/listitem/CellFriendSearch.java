/*
 * Binds search result rows for members, showing name, photo and location, and opens the member's
 * profile on tap. Unlike the other friend rows, it loads the photo with the plain
 * ImageLoadController.load rather than the rounded variant. It also passes an empty phone string
 * to FriendButtonHelper, since results are identified by mem_idx. Status changes from the row
 * button are written back into the row's JSON, except "N". With "N" the row stays in the list with
 * its earlier stored status.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.FriendButtonHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendSearch extends AbsCellWriter {
	
	Context context;
	ListAdapter adapter;
	
	public CellFriendSearch(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}
	
	@Override
	public boolean isClickable(int position) {
		return true;
	}
	
	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		// The header count is subtracted so the tapped list position maps to the adapter index.
		JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());
		try {
			long mem_idx = json.getLong("mem_idx");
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
	public void clear() {
		
	}
	
	@Override
	public void refreshSection() { }
	
	@Override
	public void clearSection() { }
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_friend;
	}
	
	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		// Each key below is required. A missing one throws and leaves the friend button without a
		// handler for this binding.
		try {
			final long mem_idx = json.getLong("mem_idx");
			String mem_name = json.getString("mem_name");
			String mem_photo = json.getString("mem_photo");
			
			String mem_country = json.getString("mem_country"); 
			String mem_state = json.getString("mem_state");
			String mem_city = json.getString("mem_city");
			
			String status = json.getString("status");
			
			wrapper.getTitleView().setText(mem_name);
			
			ImageLoadController.load(context, mem_photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			
			wrapper.getSubTitleView().setText(CommonUtils.getDisplayAddr(context, mem_country, mem_state, mem_city));
			
			FriendButtonHelper.setFriendButtonHandler(adapter.getContext(), wrapper.getButton1(), mem_idx, "", status, new FriendButtonHelper.FriendListener() {
				
				@Override
				public void onStatusChanged(String status) {
					// A status of "N" is not stored, so a later redraw passes the earlier status
					// back to the button helper.
					if(!status.equals("N")) {
						try {
						    json.put("status", status);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	
}
