/*
 * Binds trending-music rows. Each row pairs a track's artwork, title, artist, like and comment
 * counts and distance with the member who posted it, plus a bar showing how far the track has
 * played. display fills the row and wires three taps: artwork opens music info, the member area
 * opens a profile and the play button opens a YouTube dialog. It then calls updateProgress, which
 * registers the row in the parallel lists cells and datas. A shared Timer, started on first use,
 * ticks every 500 ms, posts bar updates to the Handler's thread and drops rows whose track has
 * ended.
 */
package com.nortaria.android.list;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.fragment.DialogFragmentWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CellTrending extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
	final int PROGRESS_MAX = 200;
	/**
	 * Index i in cells and datas refers to the same row; entries are added to and removed from
	 * both lists together.
	 */
	Timer timer;
	ArrayList<ListCellWrapper> cells = new ArrayList<ListCellWrapper>();
	ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
	Handler mHandler = new Handler();
	
	public CellTrending(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}
	
	/**
	 * Cancels the timer when the writer is collected, because otherwise its thread keeps ticking.
	 */
	@Override
	protected void finalize() throws Throwable {
		if ( timer != null ) {
			timer.cancel();
			timer = null;
		}
		cells.clear();
		datas.clear();
		cells = null;
		datas = null;
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return false;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
	}

	@Override
	public void display(AdapterView<?> l, final int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		try {
			final long mem_idx = json.getLong("mem_idx");
			final String mem_photo = Lib.getUserPhotoUrl(context, json.getLong("mem_idx"));
			final double lat = json.getDouble("lat");
			final double lng = json.getDouble("lng");
			
			JSONObject musicObj = json.getJSONObject("music");
			
			final long music_id = musicObj.getLong("music_id");
			String artwork = musicObj.getString("artwork");
			final String title = musicObj.getString("title");
			final String artist = musicObj.getString("artist");
			int like_cnt = musicObj.getInt("like_cnt");
			int comment_cnt = musicObj.getInt("comment_cnt");
			
			// Renames the extension, so cover.jpg becomes cover_m.jpg. An empty artwork string
			// falls back to the default drawable.
			artwork = artwork.replace(".jpg", "_m.jpg");
			
			if ( !artwork.equals("") ) {
	    		ImageLoader.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView());
	    	} else {
	    		ImageLoader.load(context, R.drawable.default_artwork_medium, wrapper.getPicView());
	    	}			
			
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);			
			wrapper.getLabelView1().setText(""+like_cnt);
			wrapper.getLabelView2().setText(""+comment_cnt);
			wrapper.getLabelView3().setText(Lib.getDistance(context, lat, lng, 1));
			wrapper.getNameView().setText(json.getString("mem_name"));
			
			if ( !mem_photo.equals("") ) {
				ImageLoader.loadRounded(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView2());
			} else {
				ImageLoader.loadRounded(context, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView2());
			}
			
			// Listeners are reset on every display, so recycled views act on this row's music_id,
			// mem_idx, title and artist. Each tap logs a trending event before opening anything.
			wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lib.setLogEvent((Activity) context, "trending", "music>click", "");
					Lib.showMusicInfo(context, music_id, 0);
				}
			});
			wrapper.getViewGroup2().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lib.setLogEvent((Activity) context, "trending", "user>click", "");
					Lib.showUserInfo(context, mem_idx);
				}
			});
			wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lib.setLogEvent((Activity) context, "trending", "youtube>click", "");
					Lib.showDialog(context,
							DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL
							, "YOUTUBE_MUSIC"
							, title + " " + artist, null);
				}
			});
			
			wrapper.getProgressBar().setMax(PROGRESS_MAX);
			updateProgress(wrapper, json);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_trending;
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
	
	/**
	 * Resets the bar to zero so a recycled view never shows the previous row's progress. It then
	 * stores data against this wrapper: a wrapper already in cells has its data replaced in place,
	 * and a new one is appended, which keeps one entry per view.
	 */
	private void updateProgress(ListCellWrapper wrapper, JSONObject data) {
		
		boolean isfind = false;
		wrapper.getProgressBar().setProgress(0);
		
		for ( int i=0; i<cells.size(); i++ ) {
			ListCellWrapper w = cells.get(i);
			if ( w.equals(wrapper) ) {
				datas.set(i, data);
				isfind = true;
				break;
			}
		}
		if ( !isfind ) {
			cells.add(wrapper);
			datas.add(data);
		}

		// Only one timer exists at a time. It fires immediately and then every 500 ms, but does
		// work only while both MainActivity flags are set. Views are changed inside mHandler.post,
		// on the thread that created this writer.
		if ( timer == null ) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if ( MainActivity.isVisible && MainActivity.isTrendingVisible ) {
						mHandler.post(new Runnable() {						
							@Override
							public void run() {
	
								// Iterating backwards lets remove(j) drop finished rows without
								// shifting the indices still to be visited.
								for ( int j=cells.size()-1; j>=0; j-- ) {
									ListCellWrapper wrapper = cells.get(j);
									JSONObject json = datas.get(j);
	
									try {
						        		String endtime = json.getString("endtime");
						        		Long duration = json.getLong("duration");
						        		
						        		if ( endtime != null && !endtime.equals("") ) {
						        			Date endTime = Lib.dateParse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", endtime);	// UTC format
						        			// position is the elapsed play time: duration minus
						        			// the time left until endtime. With duration 200000
						        			// and endtime 50000 ms ahead, position is 150000 and
						        			// pos is round(0.75 × 200) = 150.
						        			Long position = duration - (endTime.getTime() - (new Date()).getTime());
	
						        			// Once endtime has passed, or if it is empty, the row
						        			// is removed from both lists and its bar is shown
						        			// full, so later ticks skip it.
						        			if ( endTime.getTime() > new Date().getTime() ) {
						        				
						        				int pos = Math.round((((float) position / duration) * PROGRESS_MAX));
						        				
						        				// If endtime is further ahead than duration,
						        				// position is negative and the bar stays at the zero
						        				// set by updateProgress.
						        				if ( pos > 0 ) {
						        					wrapper.getProgressBar().setProgress(pos);
						        				}
						        			} else {
						        				// 끝난 데이터 삭제
						        				cells.remove(j);
						        				datas.remove(j);
						        				wrapper.getProgressBar().setProgress(PROGRESS_MAX);
						        			}
						        		} else {
						        			// 없는 데이터 삭제
						        			cells.remove(j);
					        				datas.remove(j);
					        				wrapper.getProgressBar().setProgress(PROGRESS_MAX);
						        		}
									} catch ( JSONException e ) {
										e.printStackTrace();
									}
								}
	
							}
						});
						// When no rows remain, the timer is cancelled and set to null, so the next
						// updateProgress call starts a new one.
						if ( cells.size() == 0 ) {
							timer.cancel();
							timer = null;
						}
					}
				}
			}, 0, 500);
		}
		
	}

}
