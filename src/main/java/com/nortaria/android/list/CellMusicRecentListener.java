/*
 * Binds rows of members who recently listened to a track, and animates a circular progress ring
 * for those still playing. display fills in the name, location, follower count and avatar, then
 * passes each row's wrapper and JSON to updateProgress. updateProgress keeps them in the parallel
 * cells and datas lists and starts a shared Timer if none is running. Every second the timer posts
 * a pass to mHandler; the pass recomputes each tracked row's progress from its end time and
 * duration, and drops rows whose end is empty or past. The timer cancels itself once no rows
 * remain, and finalize clears both lists and cancels it.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.BadgeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicRecentListener extends AbsCellWriter{

	/**
	 * cells and datas are parallel lists: datas at index i is the JSON currently bound to the
	 * wrapper at index i of cells, so they are always added to and removed from together.
	 */
	ArrayList<ListCellWrapper> cells = new ArrayList<ListCellWrapper>();
	ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
	Timer timer;
	/**
	 * Bound to the thread that constructs this writer; the timer posts its passes here so that
	 * view updates run on that thread rather than on the Timer thread.
	 */
	Handler mHandler = new Handler();
	Context context;
	ListAdapter adapter;
	
	public CellMusicRecentListener(Context context, ListAdapter adapter) {
		super(context, adapter);
		
		this.context = context;
		this.adapter = adapter;
		
	}

	@Override
	protected void finalize() throws Throwable {

		cells.clear();
		datas.clear();
		
		if(timer != null){
			
			timer.cancel();
			timer = null;
			
		}
		
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
		
		final JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		
		try {
			
			Lib.showUserInfo(context, json.getLong("mem_idx"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void display(AdapterView<?> l, int position, final View convertView) {

		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		final JSONObject json = adapter.getItem(position);
		
		try {
			
			final long mem_idx = json.getLong("mem_idx");
			final String mem_name = json.getString("mem_name");
			final int follower_cnt = json.getInt("follower_cnt");
			final String country = json.getString("mem_country");
			final String state = json.getString("mem_state");
			final String city = json.getString("mem_city");
			final String end = json.getString("end");
			
			wrapper.getTitleView().setText(mem_name);
			wrapper.getSummaryView().setText(Lib.getDisplayAddr(context, country, state, city));
			wrapper.getSubTitleView().setText(context.getString(R.string.format_follower_cnt, follower_cnt));
			ImageLoader.loadRounded(context, Lib.getUserPhotoUrl(context, mem_idx), Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			
			// An end time still in the future shows the ring. A past one hides and resets the ring
			// and appends a comma and the formatted end time to the follower text.
			if(end != null && !end.equals("")){
				
				final Date endTime = Lib.dateParse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", end);
				final Date nowTime = new Date();
				
				if(endTime.getTime() > nowTime.getTime()){
					wrapper.getCircleProgress().setVisibility(View.VISIBLE);
				}else{
					wrapper.getCircleProgress().setVisibility(View.GONE);
					wrapper.getCircleProgress().setProgress(0f, 0l);
					wrapper.getSubTitleView().setText(wrapper.getSubTitleView().getText() + ", " + Lib.getDisplayTimeFormat(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", end));
				}
				
			}else{
				wrapper.getCircleProgress().setVisibility(View.GONE);
				wrapper.getCircleProgress().setProgress(0f, 0l);
			}
			
			// Called for every row, even one with an empty end; the next timer pass then drops
			// such a row.
			updateProgress(wrapper, json);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 프로그레스 업데이트
	 */
	private void updateProgress(final ListCellWrapper wrapper, final JSONObject data){
		
		// Resetting to 0 keeps a recycled row from showing the previous row's angle, and also
		// makes the first timer pass jump to the angle without animating.
		wrapper.getCircleProgress().setProgress(0f, 0l);
		
		boolean isfind = false;
		
		// Rows are matched by wrapper, so a recycled row replaces its old JSON instead of adding a
		// second entry.
		for(int i=0;i < cells.size(); i++){
			
			final ListCellWrapper w = cells.get(i);
			
			if(w.equals(wrapper)){
				datas.set(i, data);
				isfind = true;
				break;
			}
			
		}
		
		if(!isfind){
			
			cells.add(wrapper);
			datas.add(data);
			
		}
		
		// Only one timer exists at a time; it starts with no delay and ticks every 1000 ms.
		if(timer == null){
			
			timer = new Timer();
			
		    timer.scheduleAtFixedRate(new TimerTask() {
		        
				@Override
				public void run() {
		        	
		        	mHandler.post(new Runnable() {
					   @Override
					   public void run() {
					        
						   // Iterates from the end so that remove(i) does not shift entries not
						   // yet visited.
						   for(int i=cells.size() - 1; i >= 0; i--){
							    
							    final ListCellWrapper wrapper = cells.get(i);
						   		final JSONObject json = datas.get(i);
						   		
						   		try {
						   			
									final String end = json.getString("end");
									
									if(end != null && !end.equals("")){
										
										final Long duration = json.getLong("duration");
										final Date endTime = Lib.dateParse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", end);
										// position is the elapsed play time. For example, a
										// duration of 200000 ms with the end 50000 ms away gives
										// 150000, and 150000 / 200000 × 360 = 270 degrees.
										final Long position = duration - (endTime.getTime() - (new Date()).getTime());
										
										if(endTime.getTime() > (new Date()).getTime()){
											
											wrapper.getCircleProgress().setVisibility(View.VISIBLE);
											float pos = ((float)position/(float)duration) * 360;
											
											if( pos > 0f ){
												// A ring already showing an angle animates to the
												// new one over 1000 ms; a ring at 0 jumps straight
												// there.
												if(wrapper.getCircleProgress().getProgress() != 0f){
													wrapper.getCircleProgress().setProgress( pos , 1000l);
												}else{
													wrapper.getCircleProgress().setProgress( pos , 0l);
												}
											}
											
										}else{
											
											// Once the end time has passed, the row stops being
											// tracked and the friend-song badge count is
											// recalculated.
											cells.remove(i);
											datas.remove(i);
											wrapper.getCircleProgress().setVisibility(View.GONE);
											wrapper.getCircleProgress().setProgress(0f, 0l);
											
											//재생 완료.. 
											BadgeHelper.calcFriendSongBadgeCount(adapter.getContext());
											
										}
										
									}else{
										
										cells.remove(i);
										datas.remove(i);
										wrapper.getCircleProgress().setVisibility(View.GONE);
										wrapper.getCircleProgress().setProgress(0f, 0l);
										
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
						   		
					   		}
					   
				        }
					});
		        	
		        	// This check runs on the Timer thread right after posting, not inside the
		        	// posted pass.
		        	if(cells.size() == 0){
						timer.cancel();
						timer = null;
					}
		        	
		        }
		    }, 0, 1000);
		    
		}

	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_recent_listener;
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

}
