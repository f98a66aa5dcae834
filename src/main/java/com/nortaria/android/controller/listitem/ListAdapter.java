/*
 * An ArrayAdapter of JSONObject rows that hands their drawing and click behavior to a single cell
 * writer, chosen from the ListMode in the constructor. getView inflates the writer's layout for
 * new rows and attaches a ListCellWrapper as the view's tag. It then calls the writer's display
 * for each row, new or recycled. View types, enabling and section calls are forwarded to the
 * writer as well. The adapter also holds state the writers read and write: the mode, an opaque
 * data object, a selected index, an index point and the screen width used to size grid cells.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.nortaria.android.R;
import com.nortaria.android.models.chat.ChatRoom;

import org.json.JSONObject;

public class ListAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * Screen width in pixels, read once in the constructor and never updated afterwards.
	 */
	protected int displayWidth = 0;
	/**
	 * 0 means not computed yet; see getGridCellWidth.
	 */
	protected int gridCellWidth = 0;
	/**
	 * -1 is the value that clear() restores.
	 */
	protected int indexPoint = -1;
	/**
	 * Layout resource of the most recently inflated row.
	 */
	private int layoutRes = -1;
	public static enum ListMode {
		YOUTUBE_SEARCH, 
		YOUTUBE_MUSIC, 
		HTTP_SONG_SEARCH, 
		HTTP_FOLLOWER_LIST, 
		HTTP_FOLLOWING_LIST, 
		HTTP_FRIENDS_LIST, 
		HTTP_NEWSFEED_COMMENT, 
		HTTP_NEWSFEED_LIKE_LIST,
		SUBSCRIBE,
		// Modes of the older main screen and its lists, added after the modes above so their
		// ordinals stay as they were.
		FRIEND_MANAGE, 
		FRIEND_LIST_IN_MAIN_SCREEN, 
		DB_FRIEND_SELECT, 
		FRIEND_SEARCH, 
		CHAT, 
		INBOX, 
		NOTIFICATION, 
		HTTP_TRENDING, 
		HTTP_NEWSFEED, 
		CONVERT_FILE_LIST, 
		MUSIC_COMMENT, 
		MUSIC_RECENT_LISTENER, 
		MUSIC_LIKE_LIST, 
		USER_RECENT_SONG, 
		USER_FAVORITE, 
		USER_NEWSFEED
	}
	protected ListMode mode;
	/**
	 * Opaque per-mode object from the constructor. In CHAT mode it is cast to ChatRoom, and the
	 * news-feed comment writer casts it to the comment fragment's listener.
	 */
	private Object data;
	private AbsCellWriter cellWriter = null;
	
	/**
	 * -1 means no row is selected; CellYoutubeSearch sets and reads this index.
	 */
	private int selectedIndex = -1;
	
	public ListAdapter(Context context, ListMode mode, Object data) {
		super(context, 0);
		this.mode = mode;
		this.data = data;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		displayWidth = display.getWidth(); // deprecated

		// Every ListMode constant matches one branch, and some modes share a writer: both YouTube
		// modes, follower and following, and both news-feed modes. A null mode matches none and
		// leaves cellWriter null.
		if(mode == ListMode.YOUTUBE_SEARCH || mode == ListMode.YOUTUBE_MUSIC) {
			this.cellWriter = new CellYoutubeSearch(getContext(), this);
		}
		else if(mode == ListMode.HTTP_SONG_SEARCH) {
			this.cellWriter = new CellMusicSearch(getContext(), this);
		}
		else if(mode == ListMode.HTTP_FOLLOWER_LIST) {
			this.cellWriter = new CellFollower(getContext(), this);
		}
		else if(mode == ListMode.HTTP_FOLLOWING_LIST) {
			this.cellWriter = new CellFollower(getContext(), this);
		}
		else if(mode == ListMode.HTTP_FRIENDS_LIST) {
			this.cellWriter = new CellFriendsList(getContext(), this);
		}
		else if(mode == ListMode.HTTP_NEWSFEED_COMMENT) {
			this.cellWriter = new CellNewsFeedComment(getContext(), this);
		}
		else if(mode == ListMode.HTTP_NEWSFEED_LIKE_LIST) {
			this.cellWriter = new CellNewsFeedLike(getContext(), this);
		}
		else if(mode == ListMode.SUBSCRIBE) {
			this.cellWriter = new CellSubscribe(getContext(), this);
		}
		else if(mode == ListMode.FRIEND_MANAGE) {
			this.cellWriter = new CellFriend(getContext(), this);
		}
		else if(mode == ListMode.FRIEND_SEARCH) {
			this.cellWriter = new CellFriendSearch(getContext(), this);
		}
		else if(mode == ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
			this.cellWriter = new CellFriendInMainScreen(getContext(), this);
		}
		else if(mode == ListMode.CHAT) {
			// In CHAT mode data must be the ChatRoom the rows belong to.
			this.cellWriter = new CellChat(getContext(), this, (ChatRoom) data);
		}
		else if(mode == ListMode.INBOX) {
			this.cellWriter = new CellInbox(getContext(), this);
		}
		else if(mode == ListMode.HTTP_TRENDING) {
			this.cellWriter = new CellTrending(getContext(), this);
		}
		else if(mode == ListMode.HTTP_NEWSFEED || mode == ListMode.USER_NEWSFEED) {
			this.cellWriter = new CellNewsFeed(getContext(), this);
		}
		else if(mode == ListMode.CONVERT_FILE_LIST) {
			this.cellWriter = new CellConvertFile(getContext(), this);
		}
		else if(mode == ListMode.MUSIC_COMMENT) {
			this.cellWriter = new CellMusicComment(getContext(), this);
		}
		else if(mode == ListMode.MUSIC_RECENT_LISTENER) {
			this.cellWriter = new CellMusicRecentListener(getContext(), this);
		}
		else if(mode == ListMode.MUSIC_LIKE_LIST) {
			this.cellWriter = new CellMusicLikeList(getContext(), this);
		}
		else if(mode == ListMode.USER_RECENT_SONG) {
			this.cellWriter = new CellUserRecentSong(getContext(), this);
		}
		else if(mode == ListMode.USER_FAVORITE) {
			this.cellWriter = new CellUserFavorite(getContext(), this);
		}
		else if(mode == ListMode.DB_FRIEND_SELECT) {
			this.cellWriter = new CellFriendSelect(getContext(), this);
		}
		else if(mode == ListMode.NOTIFICATION) {
			this.cellWriter = new CellNotification(getContext(), this);
		}
	}

	@Override
	public void clear() {
		// The index point is reset before the rows are removed, and the writer's sections are
		// refreshed after the list is empty.
		setIndexPoint(-1);	
		super.clear();
		this.refreshSection();
	}
	

	protected ListMode getMode() {
		return this.mode;
	}

	protected int getDisplayWidth() { 
		return displayWidth; 
	}

	protected int getGridCellWidth() {
		if (gridCellWidth == 0) {
			float margin = getContext().getResources().getDimension(R.dimen.list_grid_row_margin);
			// Three cells fit with four margins: for a width of 1080 and a margin of 12, (1080 -
			// 48) / 3 = 344. The cast applies to the difference, so the division is integer
			// division.
			gridCellWidth = (int) (getDisplayWidth() - (margin * 4)) / 3;
		}
		return gridCellWidth;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	

	protected void setIndexPoint(int point) {
		indexPoint = point;
	}

	protected int getIndexPoint() {
		return indexPoint;
	}

	public AbsCellWriter getCellController() {
		return this.cellWriter;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	public int getItemsCount() {
		// Calls ArrayAdapter's count directly, so it stays the number of stored rows even if a
		// subclass overrides getCount.
		return super.getCount();
	}
	

	@Override
	public int getItemViewType(int position) {
		return cellWriter.getItemViewType(position);
	}

	
	@Override
	public int getViewTypeCount() {
		return cellWriter.getViewTypeCount();
	}

	public void clearSection() {
		cellWriter.clearSection();
	}

	public void refreshSection() {
		cellWriter.refreshSection();
	}
	
	public Object getData() {
		return data;
	}

	@Override
	public boolean isEnabled(int position) {
		if(cellWriter != null) {
			// The writer's isClickable decides; without a writer every row counts as enabled.
			return cellWriter.isClickable(position);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout is chosen for the position that first needs a new view, and recycled
			// views keep theirs. A writer with several layouts must therefore report matching view
			// types, so that rows are reused only within the same type.
			layoutRes = cellWriter.getLayoutResource(position);
			convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
			ListCellWrapper wrapper = new ListCellWrapper(convertView);
			// Every writer's display casts this tag back to ListCellWrapper, so child lookups are
			// cached once per row.
			convertView.setTag(wrapper);
		} else {
			ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		}

		// Runs for both fresh and recycled rows, so writers have to set every field they show.
		cellWriter.display((AdapterView<?>)parent, position, convertView);
		
		return convertView;
	}
}
