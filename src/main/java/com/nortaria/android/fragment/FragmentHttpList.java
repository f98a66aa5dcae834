/*
 * Shows one of several server-backed lists (friends, friend search, news feed, trending, song
 * search, music comments, listeners, likes, user songs, feed and favorites), chosen by a ListMode
 * passed in the fragment arguments. The static factories pack layout, pull-down flag, mode ordinal
 * and position into a Bundle, and onCreate reads them back together with any search keywords or id
 * for that mode. start() picks the request URL and parameters for the mode and hands them with the
 * shared adapter to the base class's load, whose results return through onLoadSuccess or
 * onLoadFail. Swipe refresh, search submits, broadcasts and the news feed's thirty-minute check
 * all reload through start().
 */
package com.nortaria.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.FragmentHolderActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.listitem.ListAdapter.ListMode;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.HttpListFragment;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FragmentHttpList extends HttpListFragment {

	ListAdapter adapter;
	/**
	 * Set in onDestroyView and cleared in onViewCreated so load callbacks that arrive after the
	 * view is gone do nothing.
	 */
	private boolean isDestroyed = false;
	/**
	 * Guards against a second first load: whichever of onActivityCreated and onCreateOptionsMenu
	 * runs first sets it and calls start().
	 */
	private boolean isLoad = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	AbsListView.OnScrollListener scrollListener;
	/**
	 * Time of the last news feed refresh made by checkRefresh; -1 means none yet.
	 */
	private long last_update_time = -1;
	MenuItem searchMenuItem = null;

	/**
	 * Writes into the caller's Bundle, so any extra keys the caller put there, such as MUSIC_ID or
	 * MEM_IDX, reach onCreate alongside these.
	 */
	public static FragmentHttpList newInstance(ListMode mode, int layout, Bundle args, int position, boolean pull_down_refresh) {
		FragmentHttpList f = new FragmentHttpList();

		// Supply input as an argument. 
		args.putInt("LAYOUT_RESOURCE", layout);
		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putBoolean("PULLDOWN", pull_down_refresh);
		// The mode is stored as its ordinal and turned back with ListMode.values() in onCreate, so
		// reordering the enum changes what a stored number means.
		args.putInt("MODE", mode.ordinal());
		args.putInt("POSITION", position);
		f.setArguments(args);

		return f;
	}


	public static FragmentHttpList newInstance(ListMode mode, Bundle args, int position, boolean pull_down_refresh) {
		FragmentHttpList f = new FragmentHttpList();

		// Supply input as an argument. 
		if(pull_down_refresh)
			args.putInt("LAYOUT_RESOURCE", R.layout.listview_pulldown);
		else
			args.putInt("LAYOUT_RESOURCE", R.layout.listview);

		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putBoolean("PULLDOWN", pull_down_refresh);
		args.putInt("MODE", mode.ordinal());
		args.putInt("POSITION", position);
		f.setArguments(args);

		return f;
	}

	/**
	 * Here the mode arrives as a raw ordinal; a number outside the enum makes onCreate throw when
	 * it indexes ListMode.values().
	 */
	public static FragmentHttpList newInstance(int mode, int position, boolean pull_down_refresh) {
		FragmentHttpList f = new FragmentHttpList();

		// Supply input as an argument. 
		Bundle args = new Bundle();
		if(pull_down_refresh)
			args.putInt("LAYOUT_RESOURCE", R.layout.listview_pulldown);
		else
			args.putInt("LAYOUT_RESOURCE", R.layout.listview);

		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putBoolean("PULLDOWN", pull_down_refresh);
		args.putInt("MODE", mode);
		args.putInt("POSITION", position);
		f.setArguments(args);

		return f;
	}

	/**
	 * Only this factory stores KEYWORD1 and KEYWORD2, which onCreate reads back for
	 * HTTP_SONG_SEARCH.
	 */
	public static FragmentHttpList newInstance(int mode, String keyword1, String keyword2, int position, boolean pull_down_refresh) {
		FragmentHttpList f = new FragmentHttpList();

		// Supply input as an argument. 
		Bundle args = new Bundle();
		if(pull_down_refresh)
			args.putInt("LAYOUT_RESOURCE", R.layout.listview_pulldown);
		else
			args.putInt("LAYOUT_RESOURCE", R.layout.listview);

		args.putBoolean("PULLDOWN", pull_down_refresh);
		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putInt("MODE", mode);
		args.putString("KEYWORD1", keyword1);
		args.putString("KEYWORD2", keyword2);
		args.putInt("POSITION", position);
		f.setArguments(args);

		return f;
	}

	private ListMode mode;//for adapter
	private boolean pull_down_refresh;

	Object data;


	public FragmentHttpList() {


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if(bundle != null) {
			// A Bundle without a MODE key yields 0 and so the first enum value; without arguments
			// mode stays null and no mode branch below matches.
			mode = ListMode.values()[bundle.getInt("MODE")]; 
			pull_down_refresh = bundle.getBoolean("PULLDOWN");
		}

		if(mode == ListMode.FRIEND_MANAGE) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_friends_manage);
		} else if(mode == ListMode.FRIEND_SEARCH) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_friends_search);
		} else if(mode == ListMode.HTTP_SONG_SEARCH) {
			// bundle cannot be null here, because a null bundle leaves mode null and this branch
			// unreachable.
			keyword1 = bundle.getString("KEYWORD1");
			keyword2 = bundle.getString("KEYWORD2");
		} else if(mode == ListMode.MUSIC_COMMENT || mode == ListMode.MUSIC_RECENT_LISTENER || mode == ListMode.MUSIC_LIKE_LIST) {
			// getLong gives 0 when the caller did not supply MUSIC_ID, replacing the field's -1
			// default.
			music_id = bundle.getLong("MUSIC_ID");
		} else if(mode == ListMode.USER_RECENT_SONG || mode == ListMode.USER_NEWSFEED || mode == ListMode.USER_FAVORITE) {
			mem_idx = bundle.getLong("MEM_IDX");
		}

		if(mode == ListMode.HTTP_NEWSFEED) {
			CommonUtils.setLogPageView(getActivity(), "/home/newsfeed");
		}

		setHasOptionsMenu(true);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);


		if(pull_down_refresh) {
			mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
			// A pull gesture reloads the list from page 1 through start(), and onLoadSuccess or
			// onLoadFail stops the spinner.
			mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					start();
				}
			});
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		if(scrollListener != null) {
			getListView().setOnScrollListener(scrollListener);
		}

		if(mHeaderHolder != null) {
			// Added as a non-selectable header; every header shifts row positions, which
			// onListItemClick undoes with getHeaderViewsCount.
			getListView().addHeaderView(mHeaderHolder, null, false);
			getListView().setVerticalScrollBarEnabled(false);
		}

		if(mode == ListMode.FRIEND_MANAGE) {			
			View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_header_tell_friends, null);
			getListView().addHeaderView(headerView);
			// The button sits in the header, which the list attaches only when it lays out its rows.
			Button btnTellFriends = (Button)headerView.findViewById(R.id.btnTellFriends);
			btnTellFriends.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					NaviUtils.showFriendInvite(getActivity());
				}
			});
		} else if(mode == ListMode.HTTP_SONG_SEARCH) {
			getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.list_row_divide_dark)));
		} else if(mode == ListMode.HTTP_NEWSFEED) {
			int padding = UIUtils.getPixelSize(getActivity(),10);
			getListView().setPadding(padding, 0, padding, 0);
			getListView().setDividerHeight(0);
		} else if(mode == ListMode.USER_NEWSFEED) {
			getListView().setDividerHeight(0);
		} else if(mode == ListMode.MUSIC_COMMENT) {
			final Button btnSend=(Button) view.findViewById(R.id.btnSend);
			final EditText txtComment=(EditText)view.findViewById(R.id.txtComment);
			final ProgressBar progress=(ProgressBar) view.findViewById(R.id.progressTextSend);
			btnSend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Blank or whitespace-only comments are ignored, so no request is sent and the
					// button stays visible.
					if(txtComment.getText().toString().trim().equals("")) return;
					// Hiding the button while the request runs stops a second tap from posting the
					// same comment twice.
					btnSend.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);

					String url = getString(R.string.url_music_comment_add);
					JsonHttp http = new JsonHttp(getActivity(), url, "UTF-8", new JsonHttpHandler() {

						@Override
						public void onSuccess(JSONObject root) {
							// The reply may arrive after the fragment has been detached, when
							// getResources and getActivity would no longer be usable.
							if(!isAdded()) return;
							try {
								int result = root.getInt("result");
								if(result == getResources().getInteger(R.integer.result_code_music_comment_add)) {
									// Builds a row in the same shape as the comment list rows from
									// the server's id and date plus the local user's data, and
									// inserts it at the top so the new comment appears without a
									// reload.
									JSONObject j = new JSONObject();
									j.put("music_id", music_id);
									j.put("com_id", root.getString("com_id"));
									j.put("com_comment", txtComment.getText().toString().trim());
									j.put("mem_idx", User.getUserIDX());
									j.put("mem_name", User.getUserName());
									j.put("date", root.getString("date"));
									j.put("mem_photo", User.getPhoto());
									adapter.insert(j, 0);
									adapter.notifyDataSetChanged();

									int total = root.getInt("total");
									// Broadcasts the server's new total so other screens showing
									// this song's comment count can update.
									BroadcastController.sendOnMusicCommentCountUpdated(music_id, total);
								}//end for comment add success result code 
								// Cleared even when the result code is not the success code; on a
								// JSONException this is skipped and the text stays.
								txtComment.setText("");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached after both the success path and a JSONException, so the send
							// button always comes back.
							btnSend.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);								
						}

						@Override
						public void onFailure(String response) {
							if(!isAdded()) return;
							btnSend.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
							CommonUtils.showToastNetworkError(getActivity());
						}
					});
					http.addParam("music_id", music_id);
					http.addParam("comment", txtComment.getText().toString().trim());
					http.post();
				}
			});
		}

		if(pull_down_refresh) {
			viewList=(LinearLayout)view.findViewById(R.id.viewlist);
			viewProgress=(LinearLayout)view.findViewById(R.id.viewprogress);
			viewEmpty=(LinearLayout)view.findViewById(R.id.viewEmpty);
			viewList.setVisibility(View.GONE);
			viewEmpty.setVisibility(View.GONE);
			viewProgress.setVisibility(View.VISIBLE);
			// Friend search has no query yet and start() returns early without one, so a spinner
			// here would never be dismissed.
			if(mode == ListMode.FRIEND_SEARCH) {
				viewProgress.setVisibility(View.GONE);
			}
		}

		isDestroyed = false;

		// Paired with unregisterReceiver in onDestroyView; the null check inside makes a repeated
		// call harmless.
		registerReceiver();

	}

	private boolean isVisibleToUser = true;

	@Override
	public void onResume() {
		super.onResume();

		// Only the news feed refreshes on resume, and only when its page is the one being shown,
		// as tracked by setUserVisibleHint.
		if(mode == ListMode.HTTP_NEWSFEED && isVisibleToUser) {
			if(adapter != null)
				adapter.notifyDataSetChanged();
			checkRefresh();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Stored even before the view exists, so onResume can consult it later; super and the
		// refresh check run only once the view is created.
		this.isVisibleToUser = isVisibleToUser;
		if(getView() != null) {
			super.setUserVisibleHint(isVisibleToUser);

			if(isVisibleToUser) {
				if(mode == ListMode.HTTP_NEWSFEED)
					checkRefresh();
			}
		}
	}

	@Override
	public void onDestroyView() {
		isDestroyed = true;
		unregisterReceiver();
		super.onDestroyView();
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the first creation builds the adapter and loads; when the list already has an
		// adapter the existing rows are kept.
		if(getListView().getAdapter() == null) {
			adapter = new ListAdapter(getActivity(), mode, null);
			isLoad = true;
			start();
		}
	}


	public enum MenuAction {

	}

	private void selectMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from an earlier inflate from piling up when the menu is
		// rebuilt.
		menu.clear();
		searchMenuItem = null;
		if(mode == ListMode.FRIEND_MANAGE) {
			inflater.inflate(R.menu.search, menu);
		}else if(mode == ListMode.FRIEND_SEARCH) {
			inflater.inflate(R.menu.search_view, menu);
			// Kept in a field so the submit listener can collapse the same item it was expanded
			// from.
			searchMenuItem =  menu.getItem(0);
			final SearchView searchView = (SearchView)menu.findItem(R.id.menu_search_view).getActionView();
			searchView.setQueryHint(getString(R.string.hint_search_friend));
			searchView.setOnQueryTextListener(new OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Dropping focus and collapsing the view hides the keyboard before the search
					// runs; friend search has no second keyword, so it passes an empty one.
					searchView.clearFocus();
					MenuItemCompat.collapseActionView(searchMenuItem);
					search(query, "");
					return false;
				}
				@Override
				public boolean onQueryTextChange(String arg0) {
					return false;
				}

			});
			// Expanded at once so the friend search screen opens straight into the query box.
			MenuItemCompat.expandActionView(searchMenuItem);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		selectMenu(menu, inflater);		
		super.onCreateOptionsMenu(menu, inflater);
		// Covers the case where the menu is built before onActivityCreated has started the first
		// load.
		if(!isLoad) {
			isLoad = true;
			start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.menu_search:
			// From the friend list, the search item opens a separate screen in FRIEND_SEARCH mode
			// instead of searching in place.
			if(mode == ListMode.FRIEND_MANAGE) {
				NaviUtils.startActivity(getActivity(), new Intent(getActivity(), FragmentHolderActivity.class)
						.putExtra("MODE", ListMode.FRIEND_SEARCH.ordinal()));
				break;
			}
			// otherwise handled like any other item
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private OnItemSelectListener listener;

	public interface OnItemSelectListener {
		public void onItemSelect(JSONObject item, boolean isDoubleTap);
		public void clearAll();
	}

	public void setListener(OnItemSelectListener listener) {
		this.listener = listener;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	public String keyword1;
	public String keyword2 = "";
	long music_id = -1;
	long mem_idx = -1;

	/**
	 * Replaces both keywords and reloads from page 1; the adapter passed to load stays the same.
	 */
	public void search(String keyword1, String keyword2) {
		this.keyword1 = keyword1;
		this.keyword2 = keyword2;
		start();
	}


	private void start() {
		// The listener is told to clear its selection before every reload, including the friend
		// search case that then returns without loading.
		if(listener != null)
			listener.clearAll();
		// Every request asks for page 1 with 10 rows; later pages are left to the base class's
		// load.
		int pageSize = 10;
		String url="";
		Bundle urlParams = new Bundle();
		if(mode == ListMode.FRIEND_MANAGE) {
			url = getString(R.string.url_friend_list_all);
		} else if(mode == ListMode.FRIEND_SEARCH) {
			// With no keyword nothing is requested and the list keeps its current rows.
			if(keyword1 == null || keyword1.trim().equals("")) return;
			url = getString(R.string.url_friend_search);
			urlParams.putString("keyword", keyword1);
		} else if(mode == ListMode.HTTP_NEWSFEED) {
			url = getString(R.string.url_newsfeed_list);
		} else if(mode == ListMode.HTTP_TRENDING) {
			url = getString(R.string.url_trending);

		} else if(mode == ListMode.HTTP_SONG_SEARCH) {
			url = getString(R.string.url_music_search);
			urlParams.putString("title", keyword1);
			urlParams.putString("artist", keyword2);
		} else if(mode == ListMode.MUSIC_COMMENT) {
			urlParams.putLong("music_id", music_id);
			url = getString(R.string.url_music_comment_list);
		} else if(mode == ListMode.MUSIC_RECENT_LISTENER) {
			urlParams.putLong("music_id", music_id);
			url = getString(R.string.url_music_recent_listener);
		} else if(mode == ListMode.MUSIC_LIKE_LIST) {
			urlParams.putLong("music_id", music_id);
			url = getString(R.string.url_music_like_list);
		} else if(mode == ListMode.USER_RECENT_SONG) {
			urlParams.putLong("mem_idx", mem_idx);
			url = getString(R.string.url_user_recentmusic);
		} else if(mode == ListMode.USER_NEWSFEED) {
			urlParams.putLong("mem_idx", mem_idx);
			url = getString(R.string.url_user_newsfeed);
		} else if(mode == ListMode.USER_FAVORITE) {
			urlParams.putLong("mem_idx", mem_idx);
			url = getString(R.string.url_music_favorite_list);
		}

		load(url, urlParams, adapter, 1, pageSize);
	}
	@Override
	public void onLoadSuccess(JSONObject root) {
		// A load finishing after onDestroyView must not touch views that no longer belong to a
		// live layout.
		if(isDestroyed) return;

		super.onLoadSuccess(root);
		if(pull_down_refresh) {
			viewProgress.setVisibility(View.GONE);
			// With rows, the list replaces the spinner; with none, displayEmptyMessage runs, and
			// it shows a message only in news feed mode.
			if(adapter.getItemsCount()>0){
				viewList.setVisibility(View.VISIBLE);
				viewEmpty.setVisibility(View.GONE);
			} else {
				displayEmptyMessage();
			}
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onLoadFail() {
		if(isDestroyed) return;

		if(pull_down_refresh) {
			// If the first load fails, the empty list is shown in place of the spinner; later
			// failures leave the current rows visible.
			if(viewList.getVisibility() == View.GONE) {
				viewList.setVisibility(View.VISIBLE);
				viewProgress.setVisibility(View.GONE);
				viewEmpty.setVisibility(View.GONE);
			}
			mSwipeRefreshLayout.setRefreshing(false);
		}	
		Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();	
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cell controller gets the raw list position, headers included, while the listener
		// gets the adapter item with the headers subtracted.
		adapter.getCellController().onClick(l, v, position);
		if(listener != null) {
			// With one header, tapping list position 3 gives adapter item 2.
			JSONObject j = adapter.getItem(position-l.getHeaderViewsCount());
			// Of all modes, only song search reports the tap to the listener, and it always marks
			// it as a double tap.
			if(mode == ListMode.HTTP_SONG_SEARCH) {				
				listener.onItemSelect(j, true);
			}
		}
		super.onListItemClick(l, v, position, id);
	}


	BroadcastReceiver broadcastReceiver;
	private void registerReceiver() {
		if(broadcastReceiver==null) {
			// Only friend management and the news feed add an action; in every other mode the
			// filter is empty and the receiver gets nothing.
			IntentFilter theFilter = new IntentFilter();
			if(mode == ListMode.FRIEND_MANAGE) {
				theFilter.addAction("com.nortaria.android.friend.updated");
			} else if(mode == ListMode.HTTP_NEWSFEED) {
				theFilter.addAction("com.nortaria.android.newsfeed.added");
			}
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Both actions lead to the same reload from page 1.
					if(intent.getAction().equals("com.nortaria.android.friend.updated")) {
						start();
					}
					else if(intent.getAction().equals("com.nortaria.android.newsfeed.added")) {
						start();
					}
				}
			};
			getActivity().registerReceiver(broadcastReceiver, theFilter);		
		}
	}

	private void unregisterReceiver() {
		if(broadcastReceiver!=null) {
			getActivity().unregisterReceiver(broadcastReceiver);
			// Reset to null so the next onViewCreated registers a fresh receiver.
			broadcastReceiver = null;
		}
	}

	private LinearLayout viewProgress;
	private LinearLayout viewList;
	private LinearLayout viewEmpty;

	/**
	 * Only the news feed gets an empty message: its icon opens friend management, since an empty
	 * feed means no friends' activity yet, and the view fades in with an animation.
	 */
	private void displayEmptyMessage() {
		TextView txtEmpty = (TextView)viewEmpty.findViewById(R.id.txtEmpty);
		ImageButton imgEmpty = (ImageButton)viewEmpty.findViewById(R.id.imgEmpty);
		if(mode == ListMode.HTTP_NEWSFEED) {
			viewEmpty.setVisibility(View.VISIBLE);
			txtEmpty.setText(R.string.list_empty_message_newsfeed);
			imgEmpty.setImageResource(R.drawable.ic_social_add_person);
			imgEmpty.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NaviUtils.startActivity(getActivity(), new Intent(getActivity(), FragmentHolderActivity.class)
							.putExtra("MODE", ListMode.FRIEND_MANAGE.ordinal()));
				}
			});
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.list_empty_message);
			viewEmpty.startAnimation(anim);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, pagePosition);
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// A zero offset while the list is already scrolled past its first row leaves the position
		// as it is.
		if (scrollHeight == 0 && getListView().getFirstVisiblePosition() >= 1) {
			return;
		}
		// Places list row 1, the first one after a single header, scrollHeight pixels from the
		// top; e.g. scrollHeight 120 with the list at the top moves that row to 120.
		getListView().setSelectionFromTop(1, scrollHeight);
	}


	private void checkRefresh() {
		if(mode == ListMode.HTTP_NEWSFEED) {
			// 30*60*1000 is 1,800,000, thirty minutes when the clock is in milliseconds; starting
			// from -1 the first check always reloads, and since only this method updates the
			// timestamp, swipe or broadcast reloads do not postpone the next one.
			if(DateUtils.getUTCTime() - last_update_time > 30*60*1000) {
				last_update_time = DateUtils.getUTCTime();
				start();
			}
		}
	}
}
