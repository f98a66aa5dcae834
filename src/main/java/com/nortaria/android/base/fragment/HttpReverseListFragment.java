/*
 * Shows a conversation-style list that grows upward: each page of older JSON items is inserted at
 * the top. A header holding a "load previous" button and a progress bar sits above the rows. A tap
 * on the button raises page and calls loadData, which sends page, pagesize and the bundle
 * parameters through JsonHttp. onLoading, onLoadFail and onLoadSuccess switch between the button
 * and the progress bar. Transcript mode keeps the list pinned to the bottom only while the user is
 * already there.
 */
package com.nortaria.android.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nortaria.android.R;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpReverseListFragment extends ListFragment {

	private String url;
	private Bundle params;
	private int page = 1;
	private int pageSize = 20;
	private View headerView;

	/**
	 * Found inside the header in onViewCreated and toggled by the loading hooks.
	 */
	Button btnLoadPrevious;
	ProgressBar progressMore;
	
	private ArrayAdapter<JSONObject> adapter;
	private int layout_resource;
	/**
	 * Read from "LAYOUT_HEADER_MORE". The layout must contain btnLoadPrevious and progressMore, or
	 * the lookups return null.
	 */
	private int layout_headerview;
	private boolean isLoading = false;
	private boolean hasMore = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			layout_resource = bundle.getInt("LAYOUT_RESOURCE");
			layout_headerview = bundle.getInt("LAYOUT_HEADER_MORE");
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

		// Inflated once per fragment instance. It goes into the list only when onLoadSuccess adds
		// it.
		if ( headerView == null ) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			headerView = inflater.inflate(layout_headerview, null);
			btnLoadPrevious = (Button) headerView.findViewById(R.id.btnLoadPrevious);
			progressMore = (ProgressBar) headerView.findViewById(R.id.progressMore);
			btnLoadPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap asks for the next older page.
					page++;
					loadData();
				}});
		}	
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// For example, with first 0, visible 10 and total 25, 10 < 25 means the user
				// scrolled up, so new rows must not move the list. At the bottom, new rows scroll
				// it down.
				if (firstVisibleItem + visibleItemCount < totalItemCount ){
					getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				}else{
					getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			}

		});
		
		// Starts pinned to the bottom before any scroll event arrives.
		getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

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
							// Uses isAdded rather than a destroyed flag to decide whether the list
							// can be touched.
							if ( isAdded() ) {
								getListView().setAdapter(adapter);
								onLoadFail();
							}
							if ( page > 1 )
								page--;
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

	public void onLoadFail(){
		if ( isAdded() ){
			btnLoadPrevious.setVisibility(View.VISIBLE);
			progressMore.setVisibility(View.GONE);
		}
	}
	
	public void onLoading() {
		if ( isAdded() ) {
			btnLoadPrevious.setVisibility(View.GONE);
			progressMore.setVisibility(View.VISIBLE);
		}
	}
	
	public void onLoadSuccess(JSONObject root) {
		if (isAdded()) {
			btnLoadPrevious.setVisibility(View.VISIBLE);
			progressMore.setVisibility(View.GONE);
			try {
				// If "nextpage" is missing, hasMore keeps its previous value.
				hasMore = (Boolean) root.getBoolean("nextpage");
			} catch (JSONException e) {
			}
			// Remove header view if there is no more data
			
			if (!hasMore){
				// With no older pages, the header is removed; it is added again only by a later
				// page-1 load that reports more pages.
				if (getListView().getHeaderViewsCount() >= 1) {
					getListView().removeHeaderView(headerView);
				}
			}else if (page == 1){

				// Added before setAdapter below, which older ListView versions require.
				getListView().addHeaderView(headerView);
			}

			if (page == 1){
				adapter.clear();
			}
			try {
				JSONArray datas = root
						.getJSONArray("list");
				for (int i = 0; i < datas.length(); i++) {
					// Each item is inserted at index 0, so a response [a, b, c] ends up as c, b, a
					// above the existing rows.
					adapter.insert(datas.getJSONObject(i), 0);
				}
			} catch (JSONException e) {
				// Shows the button again; items inserted before the bad entry stay.
				onLoadFail();
				return;
			}

			if (page == 1){
				getListView().setAdapter(adapter);
				// Selects position getCount() - 1 so the first page opens at the newest rows at
				// the bottom.
				getListView().setSelection(adapter.getCount()-1);
			}
			adapter.notifyDataSetChanged();
		}else{
			// The fragment was no longer added, so the page number is rolled back for the next
			// tap.
			if ( page > 1 )
				page--;			
		}
	}
}
