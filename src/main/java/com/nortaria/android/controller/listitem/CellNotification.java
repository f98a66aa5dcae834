/*
 * Binds notification rows from JSON items and sends taps to the matching screen. display shows the
 * alert in dark gray as plain text when "not_read" is "Y", and keeps its HTML styling in black
 * otherwise. For user-related types it loads the sender's photo from the mem_idx in "not_data" and
 * shows the formatted date. onClick reads "not_type" to open a feed, the friend management screen
 * or a user profile, and unknown types do nothing. All rows share one layout and view type 0.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.FragmentHolderActivity;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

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
	public void display(AdapterView<?> parent, int position, View convertView) {

		final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();

		JSONObject json = adapter.getItem(position);

		try {
			final String not_type = json.getString("not_type");
			String not_alert = json.getString("not_alert");
			final String not_data = json.getString("not_data");
			final String not_read = json.getString("not_read");
			String not_date = json.getString("not_date");

			// Read alerts are flattened to plain text, which drops the styling that unread alerts
			// keep.
			if(not_read.equals("Y")) {
				not_alert = Html.fromHtml(not_alert).toString();
				wrapper.getTitleView().setTextColor(adapter.getContext().getResources().getColor(R.color.darkgray));
				wrapper.getTitleView().setText(not_alert);
			} else {
				wrapper.getTitleView().setTextColor(adapter.getContext().getResources().getColor(R.color.black));
				wrapper.getTitleView().setText(Html.fromHtml(not_alert));
			}

			// Types outside this list pass an empty string, with the default profile photo as
			// placeholder.
			String photo = "";

			// These seven types must carry a "mem_idx" in not_data, and the photo URL is built
			// from it.
			if(not_type.equals("newsfeedlike") || not_type.equals("newsfeedcomment") || not_type.equals("friendrequest") || not_type.equals("friendaccept") || not_type.equals("follower") || not_type.equals("newsfeednew") || not_type.equals("newfriend")) {
				JSONObject jsonData = new JSONObject(not_data);
				long mem_idx = jsonData.getLong("mem_idx");
				photo = CommonUtils.getUserPhotoUrl(context, mem_idx);
			}

			ImageLoadController.loadRounded(context, photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());

			wrapper.getSubTitleView().setText(DateUtils.getDefaultDisplayDateFormat(not_date));
			// The row layout's button is hidden for every notification.
			wrapper.getButton1().setVisibility(View.GONE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View v, int position) {

		return false;
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> parent, View v, int position) {

		ListView listView = (ListView)parent;
		// The tap position counts list header views, so they are subtracted to index the adapter.
		// With one header, a tap at position 3 reads item 2.
		JSONObject json = adapter.getItem(position - listView.getHeaderViewsCount());

		try {
			String not_type = json.getString("not_type");
			String not_data = json.getString("not_data");

			// Comment notifications open the feed viewer with 0, while like and new-post
			// notifications pass 1.
			if(not_type.equals("newsfeedcomment")) {
				JSONObject jsonData = new JSONObject(not_data);
				String feed_id = jsonData.getString("feed_id");
				NaviUtils.showNewsFeedViewer(context, feed_id, 0);
			} else if(not_type.equals("newsfeedlike") || not_type.equals("newsfeednew")) {
				JSONObject jsonData = new JSONObject(not_data);
				String feed_id = jsonData.getString("feed_id");
				NaviUtils.showNewsFeedViewer(context, feed_id, 1);
			} else if(not_type.equals("friendrequest")) {
				// Friend requests need no not_data. They open FragmentHolderActivity in
				// FRIEND_MANAGE mode, passed as the enum's ordinal.
				NaviUtils.startActivity(context, new Intent(context, FragmentHolderActivity.class)
						.putExtra("MODE", ListAdapter.ListMode.FRIEND_MANAGE.ordinal()));
			} else if(not_type.equals("friendaccept") || not_type.equals("follower") || not_type.equals("newfriend")) {
				JSONObject jsonData = new JSONObject(not_data);
				long mem_idx = jsonData.getLong("mem_idx");
				NaviUtils.showUserInfo(context, mem_idx);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {

	}

	@Override
	public void refreshSection() {

	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void clearSection() {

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
}
