/*
 * Array-backed list adapter whose items are JSONObjects and whose per-row drawing is handed to one
 * AbsCellWriter, picked from the ListMode in the constructor. ListView asks this adapter for
 * views, view types and enabled state, and each request is forwarded to that writer. getView
 * inflates the writer's layout once per new row, tags the row with a ListCellWrapper, then lets
 * the writer fill it. A writer such as CellYoutubeSearch keeps this adapter and calls back into
 * getMode, getItem, getSelectedIndex and notifyDataSetChanged, so the selected index is state
 * shared between the two.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.nortaria.android.R;
import com.nortaria.android.models.ChatRoom;

import org.json.JSONObject;

public class ListAdapter extends ArrayAdapter<JSONObject> {
	public enum ListMode {
		FRIEND_MANAGE, FRIEND_LIST_IN_MAIN_SCREEN, DB_FRIEND_SELECT, FRIEND_SEARCH, CHAT, INBOX, NOTIFICATION,
		HTTP_TRENDING, HTTP_NEWSFEED, CONVERT_FILE_LIST, GENRE, YOUTUBE_SEARCH, YOUTUBE_MUSIC, HTTP_SONG_SEARCH 
		, MUSIC_COMMENT, MUSIC_RECENT_LISTENER, MUSIC_LIKE_LIST
		, USER_RECENT_SONG, USER_FAVORITE,USER_NEWSFEED
		, HTTP_FOLLOWER_LIST, HTTP_FOLLOWING_LIST
		, HTTP_FRIENDS_LIST, HTTP_NEWSFEED_COMMENT, HTTP_NEWSFEED_LIKE_LIST
		, SUBSCRIBE
	}

	protected ListMode mode;
	private Object data;
	
	/**
	 * Screen width in pixels, read once in the constructor; getGridCellWidth derives from it.
	 */
	protected int displayWidth = 0;
	protected int gridCellWidth = 0;
	protected int indexPoint = -1;
	private int layoutRes = -1;
	
	private AbsCellWriter cellWriter = null;
	/**
	 * -1 means nothing is selected, since no row position equals it.
	 */
	private int selectedIndex = -1;

	public ListAdapter(Context context, ListMode mode, Object data) {
		super(context, 0);
		
		this.mode = mode;
		this.data = data;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();

		// Modes without a branch here, such as GENRE, leave cellWriter null; isEnabled is the only
		// method below that allows for that.
		if (mode == ListMode.FRIEND_MANAGE) {
			cellWriter = new CellFriend(getContext(), this);
		} else if (mode == ListMode.FRIEND_SEARCH) {
			cellWriter = new CellFriendSearch(getContext(), this);	
		} else if (mode == ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
			cellWriter = new CellFriendInMainScreen(getContext(), this);
		} else if (mode == ListMode.CHAT) {
			// CHAT is the only mode whose writer receives data, cast to ChatRoom, so a CHAT
			// adapter must be built with a ChatRoom.
			cellWriter = new CellChat(getContext(), this, (ChatRoom) data);
		} else if (mode == ListMode.INBOX) {
			cellWriter = new CellInbox(getContext(), this);
		} else if (mode == ListMode.HTTP_TRENDING) {
			cellWriter = new CellTrending(getContext(), this);
		} else if (mode == ListMode.HTTP_NEWSFEED) {
			cellWriter = new CellNewsFeed(getContext(), this);	
		} else if (mode == ListMode.CONVERT_FILE_LIST) {
			cellWriter = new CellConvertFile(getContext(), this);
		} else if (mode == ListMode.YOUTUBE_SEARCH || mode == ListMode.YOUTUBE_MUSIC) {
			cellWriter = new CellYoutubeSearch(getContext(), this);
		} else if (mode == ListMode.HTTP_SONG_SEARCH) {
			cellWriter = new CellMusicSearch(getContext(), this);
		} else if (mode == ListMode.MUSIC_COMMENT) {
			cellWriter = new CellMusicComment(getContext(), this);
		} else if (mode == ListMode.MUSIC_RECENT_LISTENER) {
			cellWriter = new CellMusicRecentListener(getContext(), this);
		} else if (mode == ListMode.MUSIC_LIKE_LIST) {
			cellWriter = new CellMusicLikeList(getContext(), this);
		} else if (mode == ListMode.USER_RECENT_SONG) {
			cellWriter = new CellUserRecentSong(getContext(), this);
		} else if (mode == ListMode.USER_NEWSFEED) {
			cellWriter = new CellNewsFeed(getContext(), this);
		} else if (mode == ListMode.USER_FAVORITE) {
			cellWriter = new CellUserFavorite(getContext(), this);
		} else if (mode == ListMode.HTTP_FOLLOWER_LIST) {
			cellWriter = new CellFollower(getContext(), this);
		} else if (mode == ListMode.HTTP_FOLLOWING_LIST) {
			cellWriter = new CellFollower(getContext(), this);
		} else if (mode == ListMode.HTTP_FRIENDS_LIST) {
			cellWriter = new CellFriendsList(getContext(), this);
		} else if (mode == ListMode.HTTP_NEWSFEED_COMMENT) {
			cellWriter = new CellNewsFeedComment(getContext(), this);
		} else if (mode == ListMode.HTTP_NEWSFEED_LIKE_LIST) {
			cellWriter = new CellNewsFeedLike(getContext(), this);
		} else if (mode == ListMode.DB_FRIEND_SELECT) {
			cellWriter = new CellFriendSelect(getContext(), this);
		} else if (mode == ListMode.NOTIFICATION) {
			cellWriter = new CellNotification(getContext(), this);
		} else if (mode == ListMode.SUBSCRIBE) {
			cellWriter = new CellSubscribe(getContext(), this);
		} 
	}
	
	@Override
	public void clear() {
		// The index point is reset before the items are removed, then the writer's refreshSection
		// runs against the now empty list.
		setIndexPoint(-1);
		super.clear();
		refreshSection();
	}

	public void clearSection() {
		cellWriter.clearSection();
	}
	
	public void refreshSection() {
		cellWriter.refreshSection();
	}

	protected ListMode getMode() {
		return mode;
	}
	
	protected int getDisplayWidth() {
		return displayWidth;
	}

	protected int getGridCellWidth() {
		if (gridCellWidth == 0) {
			float row_margin = getContext().getResources().getDimension(R.dimen.list_grid_row_margin);
			// Three cells share the width left after four row margins. With width 1080 and margin
			// 12.0: (int)(1080-48)=1032, then 1032/3=344. The integer division drops any
			// remainder, and a result of 0 is not cached, so it is recomputed on each call.
			gridCellWidth = (int) (getDisplayWidth()-row_margin*4)/3;
		}
		return gridCellWidth;
	}
	
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	protected void setIndexPoint(int indexPoint) {
		this.indexPoint = indexPoint;

	}
	
	protected int getIndexPoint() {
		return this.indexPoint;
	}
	
	public AbsCellWriter getCellController() {
		return cellWriter;
	}
	
	/**
	 * getCount and getItemsCount both return the ArrayAdapter's item count; ListView uses getCount
	 * to decide how many rows to request.
	 */
	public int getCount() {
		return super.getCount();
	}
	
	public int getItemsCount() {
		return super.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return this.cellWriter.getItemViewType(position);
	}

	/**
	 * ListView reads this when the adapter is set and sizes its recycle pools by it, so the writer
	 * must return the same count for the adapter's whole life.
	 */
	@Override
	public int getViewTypeCount() {
		return this.cellWriter.getViewTypeCount();
	}

	public Object getData() {
		return this.data;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return (cellWriter != null) ? cellWriter.isClickable(position) : true;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The layout is chosen only when a view is inflated. A recycled view keeps its layout, so
		// rows that need different layouts must also report different view types from the writer.
		if (convertView == null) {
			layoutRes = cellWriter.getLayoutResource(position);
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutRes, parent, false);
			ListCellWrapper wrapper = new ListCellWrapper(convertView);
			// The wrapper is stored in the view's tag so later binds of this view reuse its cached
			// child lookups; writers read it back with getTag.
			convertView.setTag(wrapper);
		} else {
			ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		}

		cellWriter.display((AdapterView<?>)parent, position, convertView);
		
		return convertView;
	}



}
