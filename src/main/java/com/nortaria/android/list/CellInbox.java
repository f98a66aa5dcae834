/*
 * Binds chat-room rows of an inbox list and reacts to taps on them. display reads one room's JSON
 * from the shared ListAdapter and fills the recycled row through the ListCellWrapper stored in the
 * view's tag: room name, formatted last-message time, a preview line, a rounded avatar and an
 * unread badge. A tap opens the chat for the row's room_id. A long press asks for confirmation,
 * then deletes that room's messages from the local Database and drops the row from the adapter.
 * The click handlers subtract the list's header views from the position before indexing the
 * adapter, while display indexes it directly.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.task.Database;

import org.json.JSONException;
import org.json.JSONObject;

public class CellInbox extends AbsCellWriter{

	Context context;
	ListAdapter adapter;
	
	public CellInbox(Context context, ListAdapter adapter) {
		super(context, adapter);
		
		this.context = context;
		this.adapter = adapter;
	}
	
	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void display(AdapterView<?> l, int position, View convertView) {

		// convertView must already carry a ListCellWrapper as its tag; a reused row keeps what its
		// previous binding set unless a step below overwrites it.
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

		final JSONObject json = adapter.getItem(position);
		
		// A missing key throws JSONException, which is only printed, so the row keeps whatever was
		// set before the failing read.
		try{
			final String msg_text = json.getString("msg_text");
			final String msg_type = json.getString("msg_type");
			final String msg_date = json.getString("msg_date");
			final String photo = json.getString("photo");
			final String room_name = json.getString("room_name");
			final boolean room_isgroup;
			// Any positive room_isgroup counts as a group room; 0 or a negative value is a
			// one-to-one room.
			if(json.getInt("room_isgroup") > 0){
				room_isgroup = true;
			}else{
				room_isgroup = false;
			}
			final int room_unreadcnt = json.getInt("room_unreadcnt");
			
			wrapper.getTitleView().setText(room_name);
			wrapper.getSummaryView().setText(Lib.getDisplayTimeFormat(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msg_date));
			
			// Types "0", "1", "2" and "4" show the message text, and "3" shows the localized
			// photo-notification string instead; any other type leaves the subtitle as it was.
			if(msg_type.equals("1")){
				
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setText(msg_text);
				
			}else if(msg_type.equals("0")){
				
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setText(msg_text);
				
			}else if(msg_type.equals("2")){
				
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setText(msg_text);
				
			}else if(msg_type.equals("4")){
				
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setText(msg_text);
				
			}else if(msg_type.equals("3")){
				
				wrapper.getSubTitleView().setVisibility(View.VISIBLE);
				wrapper.getSubTitleView().setText(context.getString(R.string.notification_message_photo));
				
			}
			
			// Only one-to-one rooms with a non-empty photo URL load that photo, with the default
			// profile image as fallback; group rooms always get the default image.
			if(photo != null && !photo.equals("") && !room_isgroup){
				
				ImageLoader.loadRounded(context, photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
				
			}else{
				
				ImageLoader.loadRounded(context, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
				
			}
			
			// A count of 0 hides the badge with GONE so it takes no space; a count of 3 shows "3".
			if(room_unreadcnt > 0){
				
				wrapper.getBadgeView().setVisibility(View.VISIBLE);
				wrapper.getBadgeView().setText("" + room_unreadcnt);
				
			}else{
				
				wrapper.getBadgeView().setVisibility(View.GONE);
				
			}
			
		}catch(JSONException e){
			
			e.printStackTrace();
			
		}
		
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_inbox;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
		
		// The pressed position counts header views, so with one header a press at position 1 opens
		// adapter item 0.
		final JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		
		try {
			
			Lib.showChat(context, new ChatRoom(context, json.getString("room_id")));
			
		} catch (JSONException e) {

			e.printStackTrace();
			
		}
		
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		
		final JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		
		try {

			final String room_id = json.getString("room_id");
			
			Lib.showConfirmDialog(context, 
					context.getString(R.string.dialog_title_confirm), 
					context.getString(R.string.dialog_message_delete_inbox), 
					new Lib.ConfirmDialogResultListener(){
						@Override
						public void onClick(boolean result) {
							if(result){
								// Runs only after the user confirms: local messages are deleted
								// first, then the same JSON object is removed from the adapter and
								// the list is redrawn.
								Database.getInstance(context).deleteMessages(room_id);
								adapter.remove(json);
								adapter.notifyDataSetChanged();
							}
						}
			});
			
		}catch(JSONException e) {
			e.printStackTrace();
		}
		
		// Returning true consumes the long press even when reading room_id failed, so no ordinary
		// click follows it.
		return true;
	}

	@Override
	public void clear() {

	}

	@Override
	public void refreshSection() {

	}

	/**
	 * Every row uses one layout, and this writer exposes no sections.
	 */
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
