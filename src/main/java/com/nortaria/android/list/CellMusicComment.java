/*
 * Binds the comment rows under a music track and handles deleting the user's own comments. display
 * fills a recycled row from the adapter's JSON with the author name, formatted date, comment text
 * and rounded avatar. It shows a delete button only when the author's mem_idx equals the signed-in
 * user's index. Pressing that button runs deleteComment, which asks for confirmation, shows a
 * loading dialog and sends a GET request with music_id and com_id. On the delete result code it
 * removes the row and broadcasts the track id with the comment total from the response.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.member.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicComment extends AbsCellWriter{

	Context context;
	ListAdapter adapter;
	
	public CellMusicComment(Context context, ListAdapter adapter) {
		super(context, adapter);
		
		this.context = context;
		this.adapter = adapter;
		
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	/**
	 * Taps on the row itself do nothing; deletion goes only through the row's delete button.
	 */
	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
	}

	@Override
	public void display(AdapterView<?> l, final int position, final View convertView) {

		final JSONObject data = adapter.getItem(position);
		
		try {
			
			// All seven keys are read before any view changes, so a missing key throws before
			// binding and the recycled row keeps its previous content.
			final long music_id = data.getLong("music_id");
			final String com_id = data.getString("com_id");
			final String com_comment = data.getString("com_comment");
			final String date = data.getString("date");
			final long mem_idx = data.getLong("mem_idx");
			final String mem_name = data.getString("mem_name");
			final String mem_photo = data.getString("mem_photo");
			
			final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
			
			wrapper.getNameView().setText(mem_name);
			wrapper.getSubTitleView().setText(Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date));
			wrapper.getSummaryView().setText(com_comment);
			
	    	ImageLoader.loadRounded(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			
			// btnDelete is looked up by id on each bind rather than through the wrapper.
			final Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
			
	    	// Only the signed-in user's own comments get the action group and the delete button. A
	    	// new listener is set on each bind so that a recycled row captures this row's
	    	// position, music_id and com_id rather than those of the row it showed before.
	    	if(mem_idx == User.getUserIDX(adapter.getContext())){
	    		
	    		wrapper.getViewGroup1().setVisibility(View.VISIBLE);
	    		
	    		btnDelete.setVisibility(View.VISIBLE);
	    		btnDelete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteComment(adapter, position, music_id, com_id);
					}
	    		});
	    		
	    	}else{
	    		
	    		wrapper.getViewGroup1().setVisibility(View.GONE);
	    		
	    	}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_comment;
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		
		return false;
	}

	@Override
	public void clear() {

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
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void clearSection() {
		
	}
	
	/**
	 * 음악 댓글 삭제
	 */
	private void deleteComment(final ListAdapter adapter, final int position, final long music_id, final String com_id) {
		
		// The context comes from the adapter, not from the field set in the constructor.
		final Context context = adapter.getContext();
		
		Lib.showConfirmDialog(context, 
				context.getString(R.string.dialog_title_confirm), 
				context.getString(R.string.dialog_message_delete_comment), 
				new Lib.ConfirmDialogResultListener(){
			@Override
			public void onClick(boolean result) {
				
				if(result){
	        		
					// The loading dialog appears only after confirmation, and both onSuccess and
					// onFailure hide it before doing anything else.
					Lib.showLoading(context, "", false);
					
					new JsonHttp(context,
							context.getString(R.string.url_music_comment_del),
							"utf-8",
							new JsonHttpHandler(){
								@Override
								public void onSuccess(JSONObject root) {
									
									Lib.hideLoading();
									
			        				int result;
			            			try {
			            				
										result = root.getInt("result");
									
				            			// The result is compared against two codes held in integer
				            			// resources; a value matching neither only hides the
				            			// loader.
				            			if( result == context.getResources().getInteger(R.integer.result_code_music_comment_del) ) {
				            				
				            				// Removes the item at the position captured when the
				            				// row was bound.
				            				adapter.remove(adapter.getItem(position));
				            				adapter.notifyDataSetChanged();
				            				
				            				// total from the response goes out as CNT, with the
				            				// track's music_id as ID, on the comment-count
				            				// broadcast action.
				            				int total = root.getInt("total");
				            				
				            				Bundle bundle = new Bundle();
				            				
				            				bundle.putLong("ID", music_id);
				            				bundle.putInt("CNT", total);
				            				
				            				Lib.sendBroadCast(adapter.getContext(), "com.nortaria.android.music.comment.cnt.added", bundle);
				            				
				            			}else if( result == context.getResources().getInteger(R.integer.result_code_music_comment_del_fail) ) {
				            				
				            				Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
				            				
				            			}
			            				
				            		} catch (JSONException e) {
										// A missing result or total is only printed; if total
										// alone is missing, the row has already been removed but
										// no broadcast is sent.
										e.printStackTrace();
									}
									
								}

								@Override
								public void onFailure(String response) {

									Lib.hideLoading();
									
									// Any request failure gets the same network-error toast as the
									// failure result code.
									Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
									
								}
								
							})
							.addParam("music_id", music_id)
							.addParam("com_id", com_id)
							.get();
				}
				
			}
		});
		
	}
	
}
