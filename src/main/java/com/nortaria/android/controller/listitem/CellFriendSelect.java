/*
 * Binds a single-choice list of friends, with a radio button per row, and acts on the chosen
 * friend. A tap stores that row's adapter index as the selection and refreshes, so display checks
 * only that row's radio. The tap then reads the adapter's extra data as a Bundle. When its ACTION
 * is "SHARE", the song with SONG_ID is shared with the friend. Either way, a chat with the friend
 * is opened and the hosting Activity is finished. The radio button forwards its clicks to the same
 * onClick, so tapping the row or the radio behaves the same.
 */
package com.nortaria.android.controller.listitem;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.models.Music;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendSelect extends AbsCellWriter {
	
	Context context;
	ListAdapter adapter;
	
	public CellFriendSelect(Context context, ListAdapter adapter) {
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
		// The stored selection is an adapter index, the same form display compares against its
		// position.
		adapter.setSelectedIndex(position - ((ListView)parent).getHeaderViewsCount());
		adapter.notifyDataSetChanged();
		
		JSONObject json = adapter.getItem(position- ((ListView)parent).getHeaderViewsCount());
		try {
			Long fri_id = json.getLong("fri_id");
			String fri_name = json.getString("fri_name");
			
			if( adapter.getData() != null ) {
				// The extra data must be a Bundle carrying ACTION and SONG_ID.
				Bundle b = (Bundle)adapter.getData();
				String action = b.getString("ACTION");
				long song_id = b.getLong("SONG_ID");
				
				if(action.equals("SHARE")) {
					// The shared title and artist come from the Music instance loaded by SONG_ID,
					// not from the row.
					Music m = Music.getInstance(context, Long.valueOf(song_id));
					MusicShareHelper.newInstance(context).share(fri_id.longValue(), song_id, m.getTitle(), m.getArtist(), false);
				}
			}
			
			// The context must be an Activity. Finishing it after starting the chat closes the
			// picker.
			NaviUtils.showChat((Activity)context, new ChatRoom(fri_id, fri_name));
			
			((Activity)context).finish();
			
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
		return R.layout.row_default_light;
	}
	
	@Override
	public void display(final AdapterView<?> parent, final int position, final View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		try {
			String fri_name = json.getString("fri_name");
			String fri_photo = json.getString("fri_photo");
			
			wrapper.getTitleView().setText(fri_name);
			
			ImageLoadController.loadRounded(context, fri_photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			
			// Only the row whose position equals the adapter's selected index is checked, so a
			// recycled view drops any earlier check.
			wrapper.getRadioButton().setChecked(adapter.getSelectedIndex()!=position?false:true);
			wrapper.getRadioButton().setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// display works with adapter indices, so the header count is added back here
					// because onClick subtracts it; with one header, row 2 is passed as 3 and
					// onClick reads item 2 again.
					CellFriendSelect.this.onClick((AdapterView<?>) parent, convertView, position + ((ListView)parent).getHeaderViewsCount() ); 
				}
			});
			wrapper.getRadioButton().setVisibility(View.VISIBLE);
			
			// The shared light row layout also carries a subtitle and a button. This list hides
			// both and shows only name, photo and radio.
			wrapper.getSubTitleView().setVisibility(View.GONE);
			wrapper.getButton1().setVisibility(View.GONE);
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
