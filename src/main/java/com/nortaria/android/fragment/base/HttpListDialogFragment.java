/*
 * Shows a paged list inside a dialog, filled from JSON GET requests, and loads the next page when
 * the user scrolls to the bottom. A subclass calls setContentView before the view is created, to
 * pick a layout holding android.R.id.list, and then calls load. loadData sends page, pagesize and
 * the extra params. onLoadSuccess fills a ListAdapter from the "list" array and uses "nextpage" to
 * decide whether the footer row stays. page, isLoading and hasMore are shared by the scroll
 * listener, loadData and the HTTP callbacks, and isDestroyed keeps late callbacks away from a view
 * that is gone.
 */
package com.nortaria.android.fragment.base;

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
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.listitem.ListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpListDialogFragment extends DialogFragment {
	/**
	 * Counts from 1. The scroll listener raises it before each next-page request, and it is
	 * lowered again when that load fails or arrives after the view is gone, so it stays on the
	 * last page that actually loaded.
	 */
	private int page = 1;
	private int pageSize = 20;

	ListAdapter adapter;
	ListAdapter.ListMode mode;
	String url;
	Bundle params;
	Object data;

	private boolean isLoading = false;
	private boolean hasMore = false;

	private boolean isDestroyed = false;

	/**
	 * Stays -1 until setContentView runs, and onCreateView inflates whatever it holds, so
	 * setContentView must be called before the view is created.
	 */
	private int layout_res = -1;
	/**
	 * The "more" row shown under the list; null means it was removed because the server reported
	 * no next page.
	 */
	private View footerView;
	private int layout_footerView = R.layout.row_more;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		// Set on detach and on view destruction so that HTTP callbacks arriving later skip
		// touching the list; onViewCreated sets it back to false.
		isDestroyed = true;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		isDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(layout_res, container, false);
		return v;
	}



	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		isDestroyed = false;

		
		// The footer is added only while footerView is non-null, and here before any adapter is
		// set on the list, since older ListView versions reject addFooterView after setAdapter.
		if (footerView == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(layout_footerView, null);
			getListView().addFooterView(footerView);
		}

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// is the bottom item visible & not loading more already ? Load
				// more !
				if ((totalItemCount > 0) && (lastInScreen == totalItemCount) && !(isLoading) && hasMore) {
					page++;
					loadData();
				}
			}
		});
	}

	protected void setContentView(int resId) {
		layout_res = resId;
	}

	protected ListView getListView() {
		return (ListView) getView().findViewById(android.R.id.list);
	}

	protected ListAdapter getAdapter() {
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
		// Overlapping requests are dropped while one is in flight; both callbacks clear the flag.
		if (!isLoading) {
			onLoading();
			isLoading = true;
			JsonHttp http = new JsonHttp(getActivity(), url, "UTF-8", new JsonHttpHandler() {

				@Override
				public void onSuccess(JSONObject root) {
					onLoadSuccess(root);
					isLoading = false;
				}

				@Override
				public void onFailure(String response) {

					// 에러가 발생할 수도 있힘으로 fragment 가 붙어있을 때 같이 붙여야 한다.
					if (!isDestroyed) {

						getListView().setAdapter(adapter);

						onLoadFail();
					}
					// Undoes the increment from the scroll listener so the next scroll retries the
					// same page.
					if (page > 1)
						page--;
					isLoading = false;
				}

			});
			http.addParam("page", page);
			http.addParam("pagesize", pageSize);
			if (params != null) {
				// Only String, Integer, Long, Double and Float values are sent; values of any
				// other type are skipped without notice.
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

	public void onLoading() {

	}

	/**
	 * Builds the adapter lazily on the first success, using the mode and data passed to load;
	 * onSuccess clears isLoading only after this returns.
	 */
	public void onLoadSuccess(JSONObject root) {

		// 완료된 경우도 변경되었을 수 있으니 항상 확인
		if (!isDestroyed && isAdded()) {
			if (adapter == null) {
				adapter = new ListAdapter(getActivity(), mode, data);
			}

			try {
				// If "nextpage" is missing, hasMore keeps its previous value.
				hasMore = root.getBoolean("nextpage");
			} catch (JSONException e) {
			}

			if (!hasMore) {
				// 결과가 마지막이면 삭제
				if (getListView().getFooterViewsCount() >= 1) {
					getListView().removeFooterView(footerView);
				}
				// Setting it to null lets a later first-page load, or a recreated view, add a
				// fresh footer.
				footerView = null;
			} else {
				// 아직 남았다. 처음 로드한 경우에 검색시에는 한번 로드한적이 있어 어댑터가 있다면 0이고 새 어댑터는 1이다 어댑터가 있다면 처음이라 null 로 만들고 어댑터를 설정한다. 익셉션을
				// 방지하기 위함
				if (page == 1) {
					if (footerView == null) {
						if (getListView().getAdapter() != null) {
							getListView().setAdapter(null);
						}
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						footerView = inflater.inflate(layout_footerView, null);
						getListView().addFooterView(footerView);
					}
				}
			}

			// A first page replaces the list contents; later pages append to them.
			if (page == 1) {
				adapter.clear();
			}

			try {
				JSONArray datas = root.getJSONArray("list");
				for (int i = 0; i < datas.length(); i++) {
					adapter.add(datas.getJSONObject(i));
				}
				// 결과 파싱 에러인 경우
			} catch (JSONException e) {
				// Items added before the element that failed to parse stay in the adapter, and
				// notifyDataSetChanged is skipped.
				onLoadFail();
				return;
			}
			if (page == 1) {
				// Later pages reuse the adapter already attached and only notify it of the change.
				getListView().setAdapter(adapter);
			}

			adapter.notifyDataSetChanged();
		} else {
			// 페이지 카운트를 줄여준다.
			if (page > 1)
				page--;
		}
	}

	protected void onLoadFail() {

	}

}
