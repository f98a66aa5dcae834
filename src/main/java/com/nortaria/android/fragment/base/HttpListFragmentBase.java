/*
 * Abstract base for list screens that page JSON from getUrl() into the subclass adapter.
 * onContentViewCreated binds the views from the layout, wires pull-to-refresh and end-of-list
 * paging, attaches an optional header, then shows progress and loads page 1. loadData sends page,
 * pagesize and the getParams() values; the response's "nextpage" drives the footer and further
 * paging, and its "list" entries are appended, or replace the rows on page 1. The list, empty and
 * progress containers are switched so that only one of them is visible.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseArrayAdapter;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

@Deprecated
public abstract class HttpListFragmentBase extends FragmentBase {

    /**
     * Fetched once from getAdapter() during setup; loadData calls getCount on it, so it must be
     * non-null.
     */
    private BaseArrayAdapter mAdapter;

    private LinearLayout mViewList;
    private LinearLayout mViewProgress;
    private LinearLayout mViewEmpty;

    /**
     * Allows one request at a time; refresh and end-of-list scroll are ignored while it is set.
     */
    private boolean mIsLoading = false;
    private boolean mHasNextPage = false;
    /**
     * One-based page sent as "page"; refresh resets it to 1 and a failure undoes a scroll
     * increment.
     */
    private int mCurrentPage = 1;

    /**
     * Set to null when a response says no more pages; a later page-1 response with more pages
     * inflates and adds a new one.
     */
    private View mFooterView;
    private View mHeaderView;

    private Object mHeaderData;
    private boolean mHeaderSelectable;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;

    protected int getLayoutRes() {
        return R.layout.fragment_listview_base;
    }

    /**
     * ひとつのページでの取得数
     */
    protected int getPageSize() {
        // Sent as "pagesize" with every request.
        return 20;
    }

    /**
     * Returning false leaves the swipe layout disabled, and page 1 then loads only once.
     */
    protected boolean usePulldownRefresh() {
        return true;
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * onContentViewCreatedよりも前にコールすること
     */
    protected View addHeaderView(int layoutRes, Object data, boolean isSelectable) {
        // Only one header is kept; a second call replaces the earlier view and data.
        mHeaderView = View.inflate(getActivity(), layoutRes, null);
        mHeaderData = data;
        mHeaderSelectable = isSelectable;
        return mHeaderView;
    }

    @Override
    protected int onGetContentLayout() {
        return getLayoutRes();
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mAdapter = getAdapter();
        mViewList = (LinearLayout) getView().findViewById(R.id.viewList);
        mViewProgress = (LinearLayout) getView().findViewById(R.id.viewProgress);
        mViewEmpty = (LinearLayout) getView().findViewById(R.id.viewEmpty);
        mListView = (ListView) getView().findViewById(R.id.listview);
        
        // Pull to refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);

        // footerview
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mFooterView = inflater.inflate(R.layout.row_more, null);

        if (usePulldownRefresh()) {
            mSwipeRefreshLayout.setEnabled(true);

            // Swipe to refresh
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // An in-flight request blocks the refresh, and its own callback later stops
                    // the spinner.
                    if (!mIsLoading) {
                        // Clears the selection before page 1 replaces the rows.
                        mAdapter.setSelectedIndex(-1);
                        mCurrentPage = 1;
                        loadData();
                    }
                }
            });
        } else {
            mSwipeRefreshLayout.setEnabled(false);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // With firstVisibleItem 10, visibleItemCount 8 and totalItemCount 18 the end is on
                // screen, so the page is raised and fetched when more pages exist and nothing is
                // loading.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (totalItemCount > 0 && (lastInScreen == totalItemCount) && !mIsLoading
                        && mHasNextPage) {
                    mCurrentPage++;
                    loadData();
                }
            }
        });

        if (mHeaderView != null) {
            // The header is added during setup, before the adapter is first set after a successful
            // response.
            getListView().addHeaderView(mHeaderView, mHeaderData, mHeaderSelectable);
        }

        // Shows progress at once; loadData also calls showLoading when the adapter is empty on
        // page 1.
        showLoading();
        loadData();
    }

    protected abstract String getUrl();

    protected abstract BaseArrayAdapter getAdapter();

    protected abstract Bundle getParams();

    private void loadData() {
        if (!mIsLoading) {
            mIsLoading = true;
            // Loading状態かつ、取得済データが0、かつ１ページ目
            if (mAdapter.getCount() == 0 && mCurrentPage == 1) {
                showLoading();
            }

            HttpRequest http = new HttpRequest<JSONObject>(getUrl(), JSONObject.class,
                    new HttpRequest.RequestListener<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject root) {
                            // A response arriving after detach is dropped. mIsLoading is still
                            // cleared.
                            if (!isAdded()) {
                                mIsLoading = false;
                                return;
                            }
                            // Stops the pull-to-refresh spinner whether or not this request came
                            // from a pull.
                            mSwipeRefreshLayout.setRefreshing(false);
                            mIsLoading = false;
                            try {
                                // A missing or non-boolean "nextpage" keeps the previous value.
                                mHasNextPage = root.getBoolean("nextpage");
                            } catch (JSONException e) {
                            }

                            if (!mHasNextPage) {
                                if (getListView().getFooterViewsCount() >= 1) {
                                    getListView().removeFooterView(mFooterView);
                                }
                                mFooterView = null;
                            } else if (mCurrentPage == 1 && mFooterView == null) {
                                // When a footer must be added on page 1, the adapter is detached
                                // first and reattached further down.
                                if (getListView().getAdapter() != null) {
                                    getListView().setAdapter(null);
                                }
                                mFooterView = View.inflate(getActivity(), R.layout.row_more, null);
                                getListView().addFooterView(mFooterView);
                            }


                            if (mCurrentPage == 1) {
                                // Page 1 replaces the rows, which makes refresh a full reload.
                                mAdapter.clear();
                            }

                            try {
                                // Stops per-add notifications so the loop ends in one
                                // notifyDataSetChanged.
                                mAdapter.setNotifyOnChange(false);
                                JSONArray datas = root.getJSONArray("list");
                                for (int i = 0; i < datas.length(); i++) {
                                    mAdapter.add(datas.getJSONObject(i));
                                }
                            } catch (JSONException e) {
                                // On a bad "list" the callback returns before notify and showList,
                                // so the view keeps its current state, the progress container
                                // included.
                                return;
                            }
                            if (getListView().getAdapter() == null) {
                                getListView().setAdapter(mAdapter);
                            }
                            mAdapter.notifyDataSetChanged();

                            showList();
                        }

                        @Override
                        public void onFailed() {
                            // The UI is touched only while attached, but the loading flag and page
                            // rollback always run, so a later request can still start.
                            if (isAdded()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                showList();
                                CommonUtils.showToastNetworkError(getActivity());
                            }
                            mIsLoading = false;
                            // Undoing a scroll increment makes the next end-of-list scroll retry
                            // the same page.
                            if (mCurrentPage > 1) {
                                mCurrentPage--;
                            }
                        }
                    });

            http.addParam("page", mCurrentPage);
            http.addParam("pagesize", getPageSize());

            Bundle params = getParams();
            // Only String, Integer, Long, Double and Float values become request params; other
            // value types are skipped.
            if (params != null) {
                Set<String> keys = params.keySet();
                for (String key : keys) {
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

    /**
     * Shows the list container and hides the other two.
     */
    private void showList() {
        mViewList.setVisibility(View.VISIBLE);
        mViewEmpty.setVisibility(View.GONE);
        mViewProgress.setVisibility(View.GONE);
    }

    private void showEmpty() {
        mViewList.setVisibility(View.GONE);
        mViewEmpty.setVisibility(View.VISIBLE);
        mViewProgress.setVisibility(View.GONE);
    }

    private void showLoading() {
        mViewList.setVisibility(View.GONE);
        mViewEmpty.setVisibility(View.GONE);
        mViewProgress.setVisibility(View.VISIBLE);
    }

}
