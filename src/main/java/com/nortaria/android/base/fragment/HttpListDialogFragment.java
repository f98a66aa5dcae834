/*
 * Shows a paged list loaded as JSON over HTTP inside a dialog. A subclass sets its layout with
 * setContentView and then calls load, which stores the request settings and calls loadData.
 * loadData sends the page number, the page size and the bundle parameters through JsonHttp, and
 * the success callback hands the JSON root to onLoadSuccess. onLoadSuccess reads "nextpage" and
 * "list" into a ListAdapter that it creates on the first success. A scroll listener asks for the
 * next page when the last row is visible. page, isLoading, hasMore and footerView are shared
 * between that listener, the request callbacks and onLoadSuccess.
 */
package com.nortaria.android.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.list.ListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpListDialogFragment extends DialogFragment {

	String url;
	/**
	 * Passed unchanged to the ListAdapter constructor, which runs only when the first page
	 * arrives.
	 */
	Object data;
	Bundle params;
	ListAdapter.ListMode mode;
	ListAdapter adapter;
	
	/**
	 * One-based page sent as "page". It is raised before a next-page request and lowered again
	 * when the request fails or the result arrives after the view is gone, so it names the last
	 * page actually shown.
	 */
	private int page = 1;
	private int pageSize = 20;
	private View footerView;

	/**
	 * Set before each request and cleared in both callbacks, so scrolling cannot start a second
	 * request while one is pending.
	 */
	private boolean isLoading = false;
	/**
	 * Copied from the response's "nextpage" flag. It is false until the first success, so the
	 * scroll listener does not page before then.
	 */
	private boolean hasMore = false;
	/**
	 * Set when the view or fragment goes away and cleared in onViewCreated; the request callbacks
	 * check it before touching the list.
	 */
	private boolean isDestroyed = false;
	
	/**
	 * Stays -1 until setContentView runs, and onCreateView inflates it, so setContentView must be
	 * called first.
	 */
	private int layout_res = -1;
	private int layout_footerView = R.layout.row_more;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		isDestroyed = true;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		isDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v= inflater.inflate(layout_res, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isDestroyed = false;

		// The footer is inflated only when none exists: on first view creation, or after
		// onLoadSuccess dropped it because no pages were left.
		if ( footerView == null ) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(layout_footerView, null);
			getListView().addFooterView(footerView);
		}	
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The count includes the footer row. For example, 10 + 8 = 18 against a total of
				// 18 means the bottom row is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// An empty list never triggers paging.
				if (totalItemCount > 0) {
					if (lastInScreen == totalItemCount && !isLoading) {
						if ( hasMore ) {
							page++;
							loadData();
						}
					}
				}
			}

		});
	}
	
	
	protected void setContentView(int layout_res){
		this.layout_res = layout_res;
	}
	
	protected ListView getListView(){
		return (ListView)getView().findViewById(android.R.id.list);
	}
	
	protected ListAdapter getAdapter(){
		return adapter;
	}
	
	protected void load(ListAdapter.ListMode mode, String url, Bundle params, Object data) {
		this.mode = mode;
		this.url = url;
		this.params = params;
		this.data = data;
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
							// isLoading is still true while onLoadSuccess runs, so scroll
							// callbacks fired during it start no request.
							onLoadSuccess(root);
							isLoading = false;
						}

						@Override
						public void onFailure(String response) {
							if ( page > 1 )
								page--;
							if ( !isDestroyed ) {
								// Reattaches the current adapter, which is still null if no page
								// has loaded yet.
								getListView().setAdapter(adapter);
								onLoadFail();
							}
							isLoading = false;
						}
					});
			http.addParam("page", page);
			http.addParam("pagesize", pageSize);
			if (params != null) {
				for (String key : params.keySet()) {
					Object o = params.get(key);
					// Only String, Integer, Long, Double and Float values are forwarded; values of
					// any other type are skipped.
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

	public void onLoading() {}
	
	public void onLoadSuccess(JSONObject root) {
		if (!isDestroyed && isAdded()) {
			// Built once from the mode and data of the first load. Later calls to load reuse it
			// even if they pass a different mode.
			if ( adapter == null )
				adapter = new ListAdapter(getActivity(),mode,data);
			try {
				// If "nextpage" is missing or not a boolean, hasMore keeps its previous value.
				hasMore = (Boolean) root.getBoolean("nextpage");
			} catch (JSONException e) {
			}
			// Remove footerview if there is no more data

			if (!hasMore){
				if (getListView().getFooterViewsCount() >= 1) {
					getListView().removeFooterView(footerView);
				}
				footerView = null;
			}else if (page == 1 && footerView == null) {
				if (getListView().getAdapter() != null) {
					getListView().setAdapter(null);
				}
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				footerView = inflater.inflate(layout_footerView, null);
				getListView().addFooterView(footerView);
			}

			// Page 1 replaces the content; later pages append to it.
			if (page == 1){
				adapter.clear();
			}
			try {
				JSONArray datas = root
						.getJSONArray("list");
				for (int i = 0; i < datas.length(); i++) {
					adapter.add(datas.getJSONObject(i));
				}
			
			} catch (JSONException e) {
				onLoadFail();
				return;
			}

			// The adapter is attached only for the first page; later pages only notify it.
			if (page == 1){
				getListView().setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}else{
			// The result arrived after the view was gone, so the page number is rolled back for
			// the next attempt.
			if ( page > 1 )
				page--;			
		}
	}

	protected void onLoadFail(){}
}
