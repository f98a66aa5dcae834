/*
 * Shows a grid of entries fetched over HTTP for the ListMode lists it handles: followers,
 * followings or friends of a member, or the likers of a newsfeed item. onCreate reads the
 * newInstance arguments into mode, column count and either target_user or key. onActivityCreated
 * builds the ListAdapter, and start() builds the request URL and parameters and hands them, with
 * the adapter, to the base class load method. The onLoadSuccess and onLoadFail callbacks then swap
 * the progress, list and empty panels and stop the swipe spinner. Pull to refresh and the
 * options-menu path both reuse start().
 */
package com.nortaria.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.listitem.ListAdapter.ListMode;
import com.nortaria.android.fragment.base.HttpGridFragment;
import com.nortaria.library.utils.UIUtils;

import org.json.JSONObject;

@Deprecated
public class FragmentHttpGrid extends HttpGridFragment{
	ListAdapter adapter;
	BroadcastReceiver broadcastReceiver;
	private OnItemSelectListener listener;
	/**
	 * Set in onDestroyView and cleared in onViewCreated; the load callbacks check it so that a
	 * response arriving after the view is gone touches no released views.
	 */
	private boolean isDestroyed=false;
	/**
	 * Guards against a second initial load. onActivityCreated sets it when it creates the adapter,
	 * so onCreateOptionsMenu calls start() only when that did not happen.
	 */
	private boolean isLoad=false;
	private ListMode mode;
	private int column_cnt=2;
	private LinearLayout viewList;
	private LinearLayout viewProgress;
	private LinearLayout viewEmpty;
	private long last_update_time=-1;
	private SwipeRefreshLayout mSwipeRefreshLayout;


	/**
	 * Last value passed to setUserVisibleHint; onResume refreshes only while it is true. It
	 * defaults to true, so a fragment that is never given a hint still refreshes.
	 */
	boolean isVisibleToUser=true;
	
	/**
	 * Member index sent as mem_idx by the follower, following and friends modes; it stays 0 when
	 * the arguments carry no MEM_IDX.
	 */
	Long target_user=0l;
	/**
	 * Feed id sent as feed_id in the newsfeed-like mode.
	 */
	String key="";


	/**
	 * Takes the mode as a raw int, which must be a valid ListMode ordinal or the array lookup in
	 * onCreate fails. It always asks for 2 columns and stores neither MEM_IDX nor KEY.
	 */
	public static FragmentHttpGrid newInstance(int mode)
	{

		FragmentHttpGrid f = new FragmentHttpGrid();
		Bundle args = new Bundle();
		args.putInt("LAYOUT_RESOURCE", R.layout.gridview_pulldown);
		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putInt("MODE", mode);
		args.putInt("COLUMN_CNT", 2);
		f.setArguments(args);
		
		return f;
	}
	

	/**
	 * For the member-based modes: onCreate reads mem_idx back only when the mode is a follower,
	 * following or friends list.
	 */
	public static FragmentHttpGrid newInstance(ListMode mode, long mem_idx, int column_cnt)
	{
		FragmentHttpGrid f = new FragmentHttpGrid();
		Bundle args = new Bundle();
		args.putInt("LAYOUT_RESOURCE", R.layout.gridview_pulldown);
		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putInt("MODE", mode.ordinal());
		args.putLong("MEM_IDX", mem_idx);
		args.putInt("COLUMN_CNT", column_cnt);
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * For the newsfeed-like mode: onCreate reads key back only for HTTP_NEWSFEED_LIKE_LIST.
	 */
	public static FragmentHttpGrid newInstance(ListMode mode, String key, int column_cnt)
	{
		FragmentHttpGrid f = new FragmentHttpGrid();
		Bundle args = new Bundle();
		args.putInt("LAYOUT_RESOURCE", R.layout.gridview_pulldown);
		args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
		args.putInt("MODE", mode.ordinal());
		args.putString("KEY", key);
		args.putInt("COLUMN_CNT", column_cnt);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// MODE holds the enum ordinal, so a stored 0 maps back to the first ListMode constant.
			mode = ListMode.values()[bundle.getInt("MODE")];
			column_cnt = bundle.getInt("COLUMN_CNT");

			if(mode==ListMode.HTTP_FOLLOWER_LIST
					|| mode==ListMode.HTTP_FOLLOWING_LIST
					|| mode==ListMode.HTTP_FRIENDS_LIST)
			{
				target_user = bundle.getLong("MEM_IDX");
			}else if(mode==ListMode.HTTP_NEWSFEED_LIKE_LIST)
			{
				key = bundle.getString("KEY");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater,container,savedInstanceState);

		mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() {
				// A pull reloads from page 1 through the same path as the first load;
				// onLoadSuccess or onLoadFail stops the spinner.
				FragmentHttpGrid.this.start();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewList = (LinearLayout)view.findViewById(R.id.viewlist);
		viewProgress = (LinearLayout)view.findViewById(R.id.viewprogress);
		viewEmpty = (LinearLayout)view.findViewById(R.id.viewEmpty);

		// The progress panel stays up until the first load callback chooses between the list and
		// the failure layout.
		viewList.setVisibility(View.GONE);
		viewEmpty.setVisibility(View.GONE);
		viewProgress.setVisibility(View.VISIBLE);

		if(mode==ListMode.HTTP_NEWSFEED_LIKE_LIST)
		{
			// UIUtils converts 10 to pixels for the current display, and the result is used as the
			// top and bottom padding of the whole view.
			int pading = UIUtils.getPixelSize(getActivity(),10);
			getView().setPadding(0,pading,0,pading);
		}

		isDestroyed=false;

		registerReceiver();


		getGridView().setNumColumns(column_cnt);
		getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are delegated to the adapter's cell controller, so adapter must exist by
				// the first click; onActivityCreated assigns it.
				adapter.getCellController().onClick(parent, view, position);
			}
		});
	}

	@Override
	public void onDestroyView() {
		isDestroyed=true;

		unregisterReceiver();
		// The next view gets a new adapter, so this one's writer releases what it holds.
		adapter.getCellController().clear();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created and the first load started only when the grid has no adapter yet.
		if(getGridView().getAdapter()==null)
		{
			adapter = new ListAdapter(getActivity(), mode, null);
			isLoad=true;

			start();
		}
		
	}
	
	private void selectMenu(Menu menu, MenuInflater inflater)
	{
	
	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		selectMenu(menu, inflater);
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// Starts the load here only if onActivityCreated did not already do so. isLoad is set
		// first so that later menu rebuilds do not reload.
		if(!isLoad)
		{
			isLoad=true;
			start();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// The Up button behaves like Back.
				getActivity().onBackPressed();
				ret=true;
				break;
			default :
				ret=super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(isVisibleToUser)
		{
			checkRefresh();
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		this.isVisibleToUser=isVisibleToUser;
		// The hint can arrive before the view exists; in that case only the flag is kept, and
		// onResume acts on it later.
		if(this.getView()!=null)
		{
			super.setUserVisibleHint(isVisibleToUser);
			if(isVisibleToUser)
			{
				checkRefresh();
			}
		}
	}

	public void setListener(OnItemSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void start()
	{
		// The listener is told to drop its selection because the list is about to be reloaded from
		// page 1.
		if(listener!=null)
			listener.clearAll();
		
		// Default page size for modes not matched below; each of the four handled modes requests
		// 24 per page.
		int pageSize=10;
		String url="";
		Bundle urlParams=new Bundle();

		if(mode==ListMode.HTTP_FOLLOWER_LIST)
		{
			url = getString(R.string.url_follow_list);
			// Both follow modes use the same endpoint and differ only in direction: "F" for
			// followers and "I" for followings.
			urlParams.putString("direction", "F");
			// The member index is sent as its decimal text, so a target_user of 42 becomes "42".
			urlParams.putString("mem_idx",""+target_user);
			pageSize=24;
		}else if(mode==ListMode.HTTP_FOLLOWING_LIST)
		{
			url = getString(R.string.url_follow_list);
			urlParams.putString("direction", "I");
			urlParams.putString("mem_idx",""+target_user);
			pageSize=24;
		}
		else if(mode==ListMode.HTTP_FRIENDS_LIST)
		{
			url = getString(R.string.url_friend_list);
			urlParams.putString("mem_idx",""+target_user);
			pageSize=24;
		}
		else if(mode==ListMode.HTTP_NEWSFEED_LIKE_LIST)
		{
			url = getString(R.string.url_newsfeed_likelist);
			urlParams.putString("feed_id", key);
			pageSize=24;
		}


		// Always requests page 1, so each call of start() reloads the list from its beginning.
		load(url,urlParams,adapter,1,pageSize);
	}


	@Override
	public void onLoadSuccess(JSONObject root)
	{
		if(!isDestroyed)
		{
			super.onLoadSuccess(root);
			viewProgress.setVisibility(View.GONE);
			// With zero items the empty message is shown and the list is still made visible;
			// viewEmpty is not made visible here.
			if(adapter.getItemsCount()>0)
			{
				viewList.setVisibility(View.VISIBLE);
				viewEmpty.setVisibility(View.GONE);
			}
			else
			{
				displayEmptyMessage();
				viewList.setVisibility(View.VISIBLE);

			}

			mSwipeRefreshLayout.setRefreshing(false);
		}
		
	}
	
	@Override
	public void onLoadFail()
	{
		if(!isDestroyed)
		{
			// Panels change only when the first load fails, while the list is still hidden. A
			// failed refresh keeps the items already shown and only displays the toast.
			if(viewList.getVisibility()==View.GONE)
			{
				viewList.setVisibility(View.VISIBLE);
				viewProgress.setVisibility(View.GONE);
				viewEmpty.setVisibility(View.GONE);
			}

			mSwipeRefreshLayout.setRefreshing(false);
			Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
		}

	}
	
	private void registerReceiver()
	{
		if(broadcastReceiver==null)
		{
			IntentFilter theFilter = new IntentFilter();
			getActivity().registerReceiver(broadcastReceiver, theFilter);		
		}
		
	}
	
	private void unregisterReceiver()
	{
		if(broadcastReceiver!=null)
		{
			getActivity().unregisterReceiver(broadcastReceiver);
			
			// Cleared so that a second call does nothing.
			broadcastReceiver=null;
		}
	}

	private void checkRefresh()
	{
	}

	private void displayEmptyMessage()
	{
		TextView txtEmpty = (TextView)viewEmpty.findViewById(R.id.txtEmpty);
		ImageButton imgEmpty = (ImageButton)viewEmpty.findViewById(R.id.imgEmpty);
	}
	
	public interface OnItemSelectListener
	{
		public void clearAll();
		public void onItemSelect(JSONObject item, boolean isCheck);
	}
}
