/*
 * Loads JSON pages from an HTTP endpoint into a caller-supplied ArrayAdapter shown in a ListView,
 * fetching the next page when the last row scrolls into view. load() stores the URL, extra params,
 * adapter, page and page size, then calls loadData, which sends a GET request carrying "page",
 * "pagesize" and the Bundle params. onLoadSuccess reads the "nextpage" flag and the "list" array,
 * and the scroll listener increments page and calls loadData again while more pages exist.
 * isLoading keeps requests from overlapping, and isDestroyed keeps late responses off a torn-down
 * view. Subclasses can hook onLoading, onLoadFail and onLoadSuccess.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.widget.tabparallax.ScrollTabHolderFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class HttpListFragment extends ScrollTabHolderFragment
{
	/**
	 * Supplied by load(), which also attaches it to the list; it is cleared whenever page 1
	 * arrives.
	 */
	@SuppressWarnings("deprecation")
	private ArrayAdapter<JSONObject> adapter;
	private View footerView;
	private Bundle params;
	private int layout_resource;
	private int layout_footerView;
	/**
	 * One-based page index. The scroll listener increments it before a request, and it is stepped
	 * back when that request fails or returns after the view is gone.
	 */
	private int page = 1;
	private int pageSize = 20;
	private String url;
	private boolean isLoading = false;
	/**
	 * Set from the response's "nextpage" flag; it stays false until the first successful load, so
	 * scrolling cannot trigger paging before then.
	 */
	private boolean mHasMore = false;
	private boolean isDestroyed = false;
	private int mPosition = 0;
	private int mOffset;
	/**
	 * -1 means no spacer header. A positive value only takes effect if setHeaderViewHeight is
	 * called before onViewCreated.
	 */
	private int mHeaderViewHeight = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// Arguments missing these keys read as 0, and a 0 layout cannot be inflated.
			layout_resource = bundle.getInt("LAYOUT_RESOURCE");
			layout_footerView = bundle.getInt("LAYOUT_FOOTER_MORE");
			if(bundle.containsKey("POSITION"))
				mPosition = bundle.getInt("POSITION");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(layout_resource, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isDestroyed = false;
		// footerView goes with the view, so each new list inflates and adds its own while none is
		// held; onLoadSuccess drops it once no pages remain.
		if (footerView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(layout_footerView, null);
			getListView().addFooterView(footerView);
		}
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() { 

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Loads when the last reported row is on screen. Example: firstVisibleItem 10 +
				// visibleItemCount 8 = 18 == totalItemCount 18, so page goes from 1 to 2 and
				// loadData runs, unless a request is in flight or no pages remain.
				if (totalItemCount > 0 && (lastInScreen == totalItemCount) && !isLoading && mHasMore) {
					page++;
					loadData();
				}
				// Scroll is forwarded with this tab's mPosition whether or not paging happened.
				if(mScrollTabHolder != null)
					mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
			}
		});
		// Adds an empty, non-selectable row of the requested height that reserves space above the
		// first item.
		if(mHeaderViewHeight > 0)
		{
			LinearLayout viewHeader = new LinearLayout(getActivity());
			viewHeader.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderViewHeight);
			viewHeader.setLayoutParams(lp);
			getListView().addHeaderView(viewHeader,null,false);
		}
	}

	@Override
	public void onDestroyView() {
		// Flags the view as gone so callbacks arriving later skip list work. Clearing footerView
		// makes the next onViewCreated inflate a fresh footer.
		isDestroyed = true;
		footerView = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	public void load(String url, Bundle params, ArrayAdapter<JSONObject> adapter, Integer page, Integer pageSize) {
		// These settings are overwritten even when loadData then does nothing because a request is
		// still running. page and pageSize are unboxed, so they must not be null.
		this.url = url;
		this.params = params;
		this.page = page;
		this.adapter = adapter;
		this.pageSize = pageSize;
		loadData();
	}
	
	private void loadData() {
		// Only one request runs at a time; onSuccess and onFailed clear the flag.
		if (!isLoading) {
			onLoading();
			isLoading = true;
			HttpRequest<JSONObject> http = new HttpRequest<JSONObject>(url, JSONObject.class,
					new HttpRequest.RequestListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							onLoadSuccess(response);
							// Cleared only after onLoadSuccess has finished updating the adapter.
							isLoading = false;
						}
						@SuppressWarnings("deprecation")
						@Override
						public void onFailed() {
							if (!isDestroyed) {
								// Attaches the adapter even on failure, so the footer and any
								// earlier rows stay shown.
								getListView().setAdapter(adapter);
								onLoadFail();
							}
							// Undoes the scroll listener's increment. Example: page 3 fails, page
							// returns to 2, and the next scroll to the bottom asks for 3 again.
							if (page > 1) page--;
							isLoading = false;
						}
					});
			http.addParam("page", page);
			http.addParam("pagesize", pageSize);
			if (params != null) {
				Object o;
				// Only String, Integer, Long, Double and Float values are sent; values of any
				// other type are skipped.
				for (String key : params.keySet()) {
					o = params.get(key);
					if (o instanceof String)
						http.addParam(key, params.getString(key));
					else if (o instanceof Integer)
						http.addParam(key, params.getInt(key));
					else if (o instanceof Long)
						http.addParam(key, params.getLong(key));
					else if (o instanceof Double)
						http.addParam(key, params.getDouble(key));
					else if (o instanceof Float)
						http.addParam(key, params.getFloat(key));
				}
			}
			http.get();
		}
	}
	
	public void onLoading()
	{
		
	}
	
	public void onLoadFail()
	{
		
	}
	
	@SuppressWarnings("deprecation")
	public void onLoadSuccess(JSONObject root)
	{
		if (!isDestroyed) {
			try {
				// A response without "nextpage" leaves mHasMore at its previous value.
				mHasMore = root.getBoolean("nextpage");
			} catch (JSONException ignored) {
			}
			// Without further pages the footer is removed and forgotten.
			if (!mHasMore) {
				if (getListView().getFooterViewsCount() >= 1 ) 
					getListView().removeFooterView(footerView);
				footerView = null;
			} else if(page == 1 && footerView == null){
				if (getListView().getAdapter() != null) 
					getListView().setAdapter(null);
				LayoutInflater inflater = (LayoutInflater) HttpListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView = inflater.inflate(layout_footerView, null);	
				getListView().addFooterView(footerView);
			}

			// Page 1 replaces the existing rows instead of appending.
			if (page == 1)
				adapter.clear();
			try {
				// Suppresses a change notification per add; the single notifyDataSetChanged below
				// refreshes once and turns automatic notification back on.
				adapter.setNotifyOnChange(false);
				JSONArray datas = root.getJSONArray("list");
				for (int i = 0; i < datas.length(); i++)
					adapter.add(datas.getJSONObject(i));
			} catch (JSONException e) {
				onLoadFail();
				return;
			}
			if (getListView().getAdapter() == null)
				getListView().setAdapter(adapter);

			adapter.notifyDataSetChanged();
		} else if (page > 1) page--;
	}
	
	public void setHeaderViewHeight(Context context, int headerViewHeight)
    {
    	// Only the height is stored; the context argument is not read.
    	mHeaderViewHeight = headerViewHeight;
    }

}
