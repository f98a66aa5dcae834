/*
 * Shows one tab of a scroll-tab holder as a paged JSON list. Layout ids and the tab position come
 * from the fragment arguments. The caller supplies the adapter, the start page and the page size
 * to load. Loading follows one path: loadData sends the GET, and the success callback runs
 * onLoadSuccess. That method reads "nextpage", keeps the footer in step with it and adds the
 * "list" items. The scroll listener asks for the next page at the bottom of the list and forwards
 * every scroll to mScrollTabHolder with mPosition. Two extras are set before the view exists: a
 * direction listener through SHListView and a blank header of a given height.
 */
package com.nortaria.android.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.calvebex.tabparallax.ScrollTabHolderFragment;
import com.nortaria.android.common.Lib;
import com.nortaria.android.lib.fragment.OnScrollObserverListener;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.lib.view.SHListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpListFragment extends ScrollTabHolderFragment {

	private String url;
	private Bundle params;
	private int page = 1;
	private int pageSize = 20;
	private View footerView;

	private boolean isLoading = false;
	private boolean mHasMore = false;
	private boolean isDestroyed = false;
	
	/**
	 * Tab index sent with each forwarded scroll event; it comes from "POSITION" and defaults to 0.
	 */
	private int mPosition = 0;
	private ArrayAdapter<JSONObject> adapter;
	/**
	 * Read from "LAYOUT_RESOURCE" in onCreate; onCreateView inflates it.
	 */
	private int layout_resource;
	/**
	 * Read from "LAYOUT_FOOTER_MORE"; inflated as the "more" footer.
	 */
	private int layout_footerView;
	private OnScrollObserverListener onScrollDirectionListener;
	/**
	 * A value of -1 or less adds no spacer header. It takes effect only if setHeaderViewHeight
	 * runs before onViewCreated.
	 */
	private int mHeaderViewHeight = -1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			layout_resource = bundle.getInt("LAYOUT_RESOURCE");
			layout_footerView = bundle.getInt("LAYOUT_FOOTER_MORE");
			if ( bundle.containsKey("POSITION"))
				mPosition = bundle.getInt("POSITION");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v= inflater.inflate(layout_resource, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isDestroyed = false;

		// onDestroyView clears footerView, so each new view gets a new footer here.
		if ( footerView == null ) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(layout_footerView, null);
			getListView().addFooterView(footerView);
		}	
		// When a listener is set, the list in the layout must be an SHListView, or the cast fails.
		if ( onScrollDirectionListener != null ){
			((SHListView)getListView()).setScrollDirectionChangeListener(new SHListView.OnScrollDirectionChangeListener() {
				@Override
				public void onScrollUp() {}				
				@Override
				public void onScrollTop() {
					// Reaching the top reports false and scrolling down reports true; scrolling up
					// reports nothing.
					onScrollDirectionListener.onDirectionChanged(false);
				}				
				@Override
				public void onScrollDown() {
					onScrollDirectionListener.onDirectionChanged(true);
				}
			}, 50);
		}		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (totalItemCount > 0) {
					// For example, with firstVisibleItem 12, visibleItemCount 8 and totalItemCount
					// 20, the footer is visible and the next page is requested.
					if (lastInScreen == totalItemCount && !isLoading) {
						if ( mHasMore ) {
							page++;
							loadData();
						}
					}
				}
				// Forwarded on every scroll, whether or not paging happened.
				if (mScrollTabHolder != null)
					mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,mPosition);
			}

		});
		Lib.log("header height:"+mHeaderViewHeight);
		if ( mHeaderViewHeight > 0 ){
			LinearLayout viewHeader = new LinearLayout(this.getActivity());
			viewHeader.setOrientation(LinearLayout.HORIZONTAL);
			// The height is in pixels and fills the width. The header is added as not selectable,
			// so taps on the spacer do nothing.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderViewHeight);
			viewHeader.setLayoutParams(lp);
			getListView().addHeaderView(viewHeader,null,false);
		}
	}
	
	@Override
	public void onDestroyView() {
		isDestroyed = true;
		// Dropped with the view so that onViewCreated inflates a new footer for the next view.
		footerView = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	
	public void setScrollDirectionListener(OnScrollObserverListener listener ) {
		this.onScrollDirectionListener = listener;
	}
	
	

	/**
	 * page and pagesize are unboxed, so passing null throws NullPointerException. Any start page
	 * is accepted, but only page 1 clears the adapter.
	 */
	public void load(String url, Bundle p, ArrayAdapter<JSONObject> adapter, Integer page, Integer pagesize) {
		this.url = url;
		this.params = p;
		this.page = page;
		this.adapter = adapter;
		this.pageSize = pagesize;
		loadData();
	}
	
	private void loadData() {
		if ( !isLoading) {
			onLoading();
			isLoading = true;
			JsonHttp http = new JsonHttp(getActivity(), url,
					"UTF-8", new JsonHttpHandler() {

						@Override
						public void onSuccess(JSONObject root) {
							onLoadSuccess(root);
							isLoading = false;
						}

						@Override
						public void onFailure(String response) {
							if ( !isDestroyed ) {
								getListView().setAdapter(adapter);
								onLoadFail();
							}
							if ( page > 1 ) {
								page--;
							}
							isLoading = false;
						}
					});
			http.addParam("page", page);
			http.addParam("pagesize", pageSize);
			if (params != null) {
				for (String key : params.keySet()) {
					Object o = params.get(key);
					if (o instanceof String) {
						http.addParam(key, params.getString(key));
					} else if (o instanceof Integer) {
						http.addParam(key, params.getInt(key));
					} else if (o instanceof Long) {
						http.addParam(key, params.getLong(key));
					} else if (o instanceof Double) {
						http.addParam(key, params.getDouble(key));
					} else if (o instanceof Float) {
						http.addParam(key, params.getFloat(key));
					}
				}
			}
			http.get();
		}
	}

	public void onLoadFail(){}
	
	public void onLoading() {}
	
	public void onLoadSuccess(JSONObject root) {
		// Only the destroyed flag is checked here, not isAdded.
		if (!isDestroyed) {
			try {
				// If "nextpage" is missing, mHasMore keeps its previous value.
				mHasMore = (Boolean) root.getBoolean("nextpage");
			} catch (JSONException e) {
			}
			// Remove footerview if there is no more data

			if (!mHasMore){
				if (getListView().getFooterViewsCount() >= 1) {
					getListView().removeFooterView(footerView);
				}
				footerView = null;
			}else if (page == 1 && footerView == null) {
				// The adapter is detached before the footer is added, because older ListView
				// versions need footers added before setAdapter.
				if (getListView().getAdapter() != null) {
					getListView().setAdapter(null);
				}
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				footerView = inflater.inflate(layout_footerView, null);
				getListView().addFooterView(footerView);
			}

			if (page == 1){
				adapter.clear();
			}
			try {
				// Turns off per-item notifications so the page's items cause one refresh at the
				// end; ArrayAdapter.notifyDataSetChanged turns them back on.
				adapter.setNotifyOnChange(false);
				JSONArray datas = root.getJSONArray("list");
				for (int i = 0; i < datas.length(); i++) {
					adapter.add(datas.getJSONObject(i));
				}
			} catch (JSONException e) {
				// A malformed "list" leaves notifications off and keeps any rows already added.
				onLoadFail();
				return;
			}

			// Attaches the adapter whenever the list has none: on the first load, or after the
			// footer step above detached it.
			if (getListView().getAdapter() == null){
				getListView().setAdapter(adapter);
			}

			adapter.notifyDataSetChanged();
		}else if ( page > 1 ){
			page--;
		}
	}
	public void setHeaderViewHeight(Context context,int height) {
		Lib.log("header set height:"+height);
		mHeaderViewHeight = height;
	}

}
