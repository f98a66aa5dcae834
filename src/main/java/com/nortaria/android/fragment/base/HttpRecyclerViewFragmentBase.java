/*
 * Loads a paged list over HTTP into the inherited recycler view and grows it page by page as the
 * user scrolls to the end. loadData builds a GET with "page", "pagesize" and the subclass's
 * params, and this fragment itself receives the answer through onSuccess or onFailed. Five flags
 * are shared across these paths. One request runs at a time, a refresh asked for mid-request is
 * replayed once that request ends, and a first-page load asked for while the fragment is inactive
 * waits for onBecomeActive.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.base.BaseListResult;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import java.util.ArrayList;

public abstract class HttpRecyclerViewFragmentBase<T extends BaseListResult> extends RecyclerViewFragmentBase implements HttpRequest.RequestListener<T> {

    /**
     * True from the moment loadData sends a request until onSuccess or onFailed runs; the scroll
     * listener, refresh and loadData all check it so that no second request overlaps the first.
     */
    private boolean mIsLoading = false;
    /**
     * Copied from the last successful response and false until then, so the scroll listener never
     * asks for page 2 before page 1 has arrived.
     */
    private boolean mHasNextPage = false;
    /**
     * One-based page of the latest request; the scroll listener raises it before loading, and
     * onFailed lowers it again for a failed later page.
     */
    private int mCurrentPage = 1;
    /**
     * Set when a first-page load is asked for while the fragment is inactive; onBecomeActive
     * clears it and reloads from page 1.
     */
    private boolean mIsNeedRefresh = false;
    /**
     * Set when refresh is called while a request is running; whichever callback ends that request
     * drops its result and starts again from page 1.
     */
    private boolean mIsRefreshPending = false;

    protected abstract Class<T> getClassType();

    protected abstract String getUrl();

    protected abstract Bundle getParams();

    /**
     * Sent as the "pagesize" parameter of every request.
     */
    protected int getPageSize() {
        return 20;
    }

    @Override
    protected boolean usePullDownRefresh() {
        return false;
    }

    protected boolean displayEmptyView() {
        return true;
    }

    protected boolean loadOnCreate() {
        return true;
    }

    /**
     * Restarts the list from page 1; the old rows stay on screen until the first page's answer
     * clears the adapter in onSuccess.
     */
    protected void refresh() {
        if (mIsLoading) {
            mIsRefreshPending = true;
            return;
        }
        mCurrentPage = 1;
        loadData();
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        mCurrentPage = 1;
        mIsLoading = false;
        mHasNextPage = false;
        mIsNeedRefresh = false;
        mIsRefreshPending = false;
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = getLayoutManager().getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                int pastVisibleItems = 0;
                if (getLayoutManager() instanceof LinearLayoutManager) {
                    pastVisibleItems = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                } else if (getLayoutManager() instanceof GridLayoutManager) {
                    pastVisibleItems = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                } else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    int[] visibleItems = ((StaggeredGridLayoutManager) getLayoutManager()).findFirstVisibleItemPositions(null);
                    if (visibleItems != null && visibleItems.length > 0) {
                        pastVisibleItems = visibleItems[0];
                    }
                } else {
                    // Any other layout manager never triggers paging.
                    return;
                }
                // With 5 children shown from position 15 of 20 items, 15 + 5 >= 20 holds, so the
                // next page is requested, but only if the last response reported one and no
                // request is running.
                if (totalItemCount > 0 && (pastVisibleItems + visibleItemCount) >= totalItemCount
                        && !mIsLoading && mHasNextPage) {
                    mCurrentPage++;
                    loadData();
                }
            }
        });
        // A subclass that returns false here must start the first load itself, through refresh or
        // loadData.
        if (loadOnCreate()) {
            loadData();
        }
    }

    @Override
    protected void onPullDownRefresh() {
        refresh();
    }

    protected void loadData() {
        // Only a first-page load is deferred while inactive; later pages load even then.
        if (!isActive() && mCurrentPage == 1) {
            mIsNeedRefresh = true;
        } else {
            if (!mIsLoading) {
                mIsLoading = true;
                // An empty adapter on page 1 gets the full-screen loading view; any other load
                // keeps the list and shows the smaller progress indicator.
                if (getAdapter().getItemCount() == 0 && mCurrentPage == 1) {
                    showLoadingView();
                } else {
                    setProgressMoreVisible(true);
                }
                LogUtils.log("load http:" + getUrl());
                HttpRequest<T> httpRequest = new HttpRequest<T>(getUrl(), getClassType(), this);
                httpRequest.addParam("page", mCurrentPage);
                httpRequest.addParam("pagesize", getPageSize());
                Bundle params = getParams();
                if (params != null) {
                    // Only String, Integer, Long, Double and Float values are sent; values of any
                    // other type in the bundle are skipped without error.
                    for (String key : params.keySet()) {
                        Object o = params.get(key);
                        if (o instanceof String) {
                            httpRequest.addParam(key, params.getString(key));
                        } else if (o instanceof Integer) {
                            httpRequest.addParam(key, params.getInt(key));
                        } else if (o instanceof Long) {
                            httpRequest.addParam(key, params.getLong(key));
                        } else if (o instanceof Double) {
                            httpRequest.addParam(key, params.getDouble(key));
                        } else if (o instanceof Float) {
                            httpRequest.addParam(key, params.getFloat(key));
                        }
                    }
                }
                httpRequest.get();
            }
        }
    }

    @Override
    protected void onRetryClicked() {
        // Retries the current page, which after a first-page failure is still 1.
        loadData();
    }

    @Override
    protected void onBecomeActive() {
        if (mIsNeedRefresh) {
            mIsNeedRefresh = false;
            refresh();
        }
    }

    @Override
    public void onSuccess(T response) {
        // Cleared even when the fragment is no longer added, so a later load can still start.
        mIsLoading = false;
        if (isAdded()) {
            // A refresh came in while this request was running, so this page is dropped and page 1
            // is asked for instead.
            if (mIsRefreshPending) {
                mIsRefreshPending = false;
                mCurrentPage = 1;
                loadData();
                return;
            }
            if (usePullDownRefresh()) {
                getSwipeRefreshLayout().setRefreshing(false);
            }

            mHasNextPage = response.hasNextPage();
            // Page 1 replaces the rows; later pages append to them.
            if (mCurrentPage == 1) {
                getAdapter().clear();
            }
            if (mCurrentPage == 1 && response.getList().size() == 0 && displayEmptyView()) {
                showEmptyView();
            } else {
                getAdapter().addAll(new ArrayList<>(response.getList()), true);
                showContentView();
            }
            setProgressMoreVisible(false);
        }
    }

    @Override
    public void onFailed() {
        if (isAdded()) {
            if (mIsRefreshPending) {
                mIsRefreshPending = false;
                mIsLoading = false;
                mCurrentPage = 1;
                loadData();
                return;
            }
            if (usePullDownRefresh()) {
                getSwipeRefreshLayout().setRefreshing(false);
            }
            // A failed later page keeps the list and only shows a toast; a failed first page
            // replaces it with the error view. A failed later page steps mCurrentPage back, so the
            // next scroll asks for the same page again.
            if (mCurrentPage != 1) {
                mCurrentPage--;
                showContentView();
                CommonUtils.showToastNetworkError(getActivity());
            } else {
                showErrorView();
            }
            setProgressMoreVisible(false);
        }
        // Cleared after the view updates, whether or not the fragment is still added.
        mIsLoading = false;
    }
}
