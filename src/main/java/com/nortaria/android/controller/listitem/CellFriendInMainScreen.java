/*
 * Binds the main screen's friend rows, each showing the friend's name and photo and, when set, the
 * song the friend is playing; a tap opens the friend's profile. A circular progress replaces the
 * summary text when three things hold: fri_song_end lies in the future, the friend list and main
 * activity are both visible, and the row is not marked "isended". When the progress reaches the
 * end, its listener switches the row back to the end-time summary and marks the JSON "isended" so
 * later redraws skip the progress. It also reruns the friends' song badge count task. The row
 * button sends a request for the friend's current song through MusicShareHelper.
 */
package com.nortaria.android.controller.listitem;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.task.TaskFriendsSongBadgeCount;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.CircleProgress;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendInMainScreen extends AbsCellWriter {
	
	Context context;
	ListAdapter adapter;
	Handler mHandler = new Handler();
	
	public CellFriendInMainScreen(Context context, ListAdapter adapter) {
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
		// The tap position includes header views, so the header count is subtracted before reading
		// the row's fri_id.
		JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());
		try {
			NaviUtils.showUserInfo(context, json.getLong("fri_id"));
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
		return R.layout.row_friend_in_main;
	}
	
	@Override
	public void display(AdapterView<?> parent, final int position, View convertView) {
	    final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();
	    final JSONObject json = adapter.getItem(position);
	    
		// Every key below must be present. One missing key throws and leaves the progress, summary
		// and button from whatever row this recycled view showed before.
		try {
			final long fri_id = json.getLong("fri_id");
			final String fri_name = json.getString("fri_name");
			String fri_photo = json.getString("fri_photo");
			final long fri_song_id = json.getLong("fri_song_id");
			final String fri_song_title = json.getString("fri_song_title");
			final String fri_song_artist = json.getString("fri_song_artist");
			final String fri_song_end = json.getString("fri_song_end");
			final long fri_song_duration = json.getLong("fri_song_duration");
			
			wrapper.getTitleView().setText(fri_name);
			
			if(!fri_photo.equals("")) {
			    ImageLoadController.loadRounded(context, fri_photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			} else {
			    ImageLoadController.loadRounded(context, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			}
			
			// 곡및 가수명
			if(fri_song_title.equals("")) {
			    // An empty song title hides the subtitle rather than showing a bare " - ".
			    wrapper.getSubTitleView().setVisibility(View.GONE);
			} else {
			    wrapper.getSubTitleView().setVisibility(View.VISIBLE);
			    wrapper.getSubTitleView().setText(fri_song_artist +" - "+fri_song_title);
				wrapper.getSubTitleView().setSelected(true);
			}
			
			// Show play progress while the friend's song is still playing
			if(fri_song_end!=null && !fri_song_end.equals("")) {
    			Date date = DateUtils.parseUTCDate(fri_song_end);
    			
    			// Once the listener has put "isended", this row stays on the summary even if the
    			// end time still lies in the future by the device clock.
    			if(date.getTime() > new Date().getTime() && isViewActive() && !json.has("isended")) {
				    wrapper.getSummaryView().setVisibility(View.GONE);
				    wrapper.getFrameLayoutGroup().setVisibility(View.VISIBLE);
				    
    				// Example: duration 200000 ms with the end 50000 ms away gives gapT 50000,
    				// s_position 150000 and pos (150000/200000)*360 = 270 degrees. The remaining
    				// 50000 ms is passed as the time left.
    				long gapT = date.getTime() - (new Date()).getTime();
    				long s_position = fri_song_duration - gapT; 
    				float pos = ((float)s_position / (float)fri_song_duration) * 360;
    
    				// Progress is shown only while pos lies within one turn and more than 500 ms
    				// remain. Otherwise the row falls back to the end-time summary.
    				if(pos >= 0 && pos < 360 && fri_song_duration - s_position > 500) {
    					// The listener is cleared before the new progress is set, because a
    					// recycled row view still holds the listener bound to the JSON of the row
    					// it showed before.
    					wrapper.getCircleProgress().setListener(null);
    					wrapper.getCircleProgress().setProgress(pos, 360, fri_song_duration - s_position);
    					wrapper.getCircleProgress().setListener(new CircleProgress.CircleProgressListener() {
							
							@Override
							public void onProgressChanged(int progress,boolean bytouch) {
							 	// The end counts as progress at or past 360 or below 0, but only
							 	// while the progress group is showing. Hiding the group below
							 	// stops later progress events from repeating this work.
							 	if((progress >=360 || progress < 0)&& wrapper.getFrameLayoutGroup().getVisibility()==View.VISIBLE) {  
							 		wrapper.getSummaryView().setVisibility(View.VISIBLE);
								    wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
								    
								    try {
								        json.put("isended", true);
                    				} catch (JSONException e) {
                    					e.printStackTrace();
                    				}
							 		
							 		// The badge count task is rerun because one friend's song has
							 		// just finished.
							 		TaskFriendsSongBadgeCount.getInstance(adapter.getContext()).run();
							 		
				                    wrapper.getSummaryView().setText(
				                            DateUtils.getDefaultDisplayDateFormat(fri_song_end));
							 	}
							}
						});
    				} else {
    				    wrapper.getSummaryView().setVisibility(View.VISIBLE);
    				    wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
    				    
    				    wrapper.getSummaryView().setText(
                                DateUtils.getDefaultDisplayDateFormat(fri_song_end));
    				    
    					wrapper.getCircleProgress().setListener(null);
    				}
    			} else {
    			    wrapper.getSummaryView().setVisibility(View.VISIBLE);
    			    wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
    			    
    			    wrapper.getSummaryView().setText(
                            DateUtils.getDefaultDisplayDateFormat(fri_song_end));
    			    
			    	wrapper.getCircleProgress().setListener(null);
    			}
			} else {
			    // With no end time, the text is cleared and the progress is reset to zero, so a
			    // recycled view shows nothing left over.
			    wrapper.getSummaryView().setVisibility(View.VISIBLE);
                wrapper.getSummaryView().setText("");
                wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
                
				wrapper.getCircleProgress().setProgress(0, 0L);
				wrapper.getCircleProgress().setListener(null);
			}
			
			// 신청 버튼 
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The context is cast to Activity here, so this writer must be created with an
					// Activity context.
					CommonUtils.setLogEvent((Activity)context, "/home/friends", "request>click", null);
					// The fri_* values were captured when the row was bound, so the request names
					// the song shown at that time.
					MusicShareHelper.newInstance(context).request(fri_id, fri_name, fri_song_id , fri_song_title, fri_song_artist, true);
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
	
	/**
	 * Both static flags on MainActivity must be true for the live progress to start.
	 */
	private boolean isViewActive() {
		return MainActivity.isFriendListVisible&&MainActivity.isVisible;
	}
}
