/*
 * Renders notification rows from JSON and sends a tap to the screen that matches the
 * notification's type. Each item carries not_type, not_alert (HTML text), not_data (a JSON
 * string), not_read and not_date. display styles the alert by read state, loads the sender's photo
 * using mem_idx from not_data and formats the date. onClick parses not_data again to find the feed
 * or member to open. The row's secondary button is always hidden.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.common.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellNotification extends AbsCellWriter {
	Context context;
	ListAdapter adapter;

	public CellNotification(Context context, ListAdapter adapter) {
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
		// The click position counts ListView header rows, so they are subtracted to get the
		// adapter index; with one header, a tap at position 3 reads item 2.
		int pos = position - ((ListView) l).getHeaderViewsCount();
		JSONObject json = adapter.getItem(pos);
		try {
			String not_type = json.getString("not_type");
			String not_data = json.getString("not_data");
			
			// Comment notifications open the feed viewer with 0, and like or new-post
			// notifications open it with 1. Friend requests open friend management without reading
			// not_data, and the three member types open a profile. Unknown types do nothing.
			if ( not_type.equals("newsfeedcomment") ) {
				JSONObject data = new JSONObject(not_data);
				String feed_id = data.getString("feed_id");
				Lib.showNewsFeedViewer(context, feed_id, 0);
				
			} else if ( not_type.equals("newsfeedlike") || not_type.equals("newsfeednew") ) {
				JSONObject data = new JSONObject(not_data);
				String feed_id = data.getString("feed_id");
				Lib.showNewsFeedViewer(context, feed_id, 1);
				
			} else if ( not_type.equals("friendrequest") ) {
				NaviUtils.showFriendManage(context);
				
			} else if ( not_type.equals("friendaccept") || not_type.equals("follower") || not_type.equals("newfriend") ) { 
				JSONObject data = new JSONObject(not_data);
				long mem_idx = data.getLong("mem_idx");
				Lib.showUserInfo(context, mem_idx);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void display(AdapterView<?> l, int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = adapter.getItem(position);

		try {
			
			String not_type = json.getString("not_type");
			String not_alert = json.getString("not_alert");
			String not_data = json.getString("not_data");
			String not_read =  json.getString("not_read");
			String not_date =  json.getString("not_date");
			
			// Read items, marked "Y", are stripped to plain text and shown in gray. Unread items
			// keep their HTML styling in black.
			if ( not_read.equals("Y") ) {
				not_alert = Html.fromHtml(not_alert).toString();
				wrapper.getTitleView().setTextColor(adapter.getContext().getResources().getColor(R.color.darkgray));
				wrapper.getTitleView().setText(not_alert);
				
			} else {
				wrapper.getTitleView().setTextColor(adapter.getContext().getResources().getColor(R.color.black));
				wrapper.getTitleView().setText(Html.fromHtml(not_alert));
			}
			
			String photo = "";
			
			// These seven types carry mem_idx in not_data; for any other type, photo stays an
			// empty string. If not_data has no mem_idx, the exception skips the photo, date and
			// button steps below.
			if ( not_type.equals("newsfeedlike") || 
					not_type.equals("newsfeedcomment") || 
					not_type.equals("friendrequest") || 
					not_type.equals("friendaccept") || 
					not_type.equals("follower") ||
					not_type.equals("newsfeednew") ||
					not_type.equals("newfriend") ) {
				
				JSONObject data = new JSONObject(not_data);
				long mem_idx = data.getLong("mem_idx");
				
				photo = Lib.getUserPhotoUrl(context, mem_idx);
			}
			
			ImageLoader.loadRounded(context, photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			// not_date must match this ISO-style pattern, with milliseconds and a literal Z.
			wrapper.getSubTitleView().setText(Lib.getDisplayTimeFormat(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", not_date));
						
			wrapper.getButton1().setVisibility(View.GONE);
						
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_notification;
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
