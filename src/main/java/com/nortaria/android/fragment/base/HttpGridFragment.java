/*
 * Loads paged JSON from a URL into a caller-supplied ArrayAdapter shown in an SHGridView (id
 * gridview), and fetches the next page when the grid is scrolled to its end. load() stores the
 * URL, params, adapter and starting page and calls loadData. loadData sends a GET with page,
 * pagesize and the bundle params, and guards with isLoading so only one request runs.
 * onLoadSuccess reads "nextpage" to manage the footer and further paging, and reads "list" to
 * append rows, or to replace them on page 1. The layouts come from the LAYOUT_RESOURCE and
 * LAYOUT_FOOTER_MORE arguments.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.nortaria.android.R;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.widget.SHGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

@Deprecated
public class HttpGridFragment extends Fragment {


    /**
     * One-based page number: the scroll listener increments it and a failed request undoes the
     * increment.
     */
    private int page = 1;
    private int pageSize = 20;
    private String url;
    private Bundle params;
    private ArrayAdapter<JSONObject> adapter;

    private int mOffset;

    private int layout_resource;
    private int layout_footerView;

    private boolean isLoading = false;
    private View footerView;
    /**
     * Set in onDestroyView and cleared in onViewCreated, so a response that arrives without a view
     * skips all view work.
     */
    private boolean isDestroyed = false;

    /**
     * Stays false until a response reports "nextpage", so scrolling cannot fetch beyond page 1
     * before the first success.
     */
    private boolean mHasMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        if (arg != null) {
            // Missing argument keys read as 0.
            layout_resource = arg.getInt("LAYOUT_RESOURCE");
            layout_footerView = arg.getInt("LAYOUT_FOOTER_MORE");
        }
    }

    protected SHGridView getGridView() {
        // Works only while the fragment has a view.
        return (SHGridView) getView().findViewById(R.id.gridview);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(layout_resource, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroyed = false;
        getGridView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With firstVisibleItem 10, visibleItemCount 8 and totalItemCount 18, the last
                // cell is on screen and page 2 is requested unless a load is running or no more
                // pages exist.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (totalItemCount > 0 && (lastInScreen == totalItemCount)
                        && !isLoading && mHasMore) {
                    page++;
                    loadData();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        this.isDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * If a request is already running, the fields are replaced but no new request starts, and the
     * pending response goes to the new adapter.
     */
    public void load(String url, Bundle params,
                     ArrayAdapter<JSONObject> adapter, Integer page, Integer pageSize) {
        this.url = url;
        this.params = params;
        this.page = page;
        this.adapter = adapter;
        this.pageSize = pageSize;

        loadData();
    }

    private void loadData() {
        if (!isLoading) {
            onLoading();
            // Set before sending, so scroll callbacks during the request cannot start a second
            // fetch.
            isLoading = true;
            HttpRequest http = new HttpRequest<JSONObject>(url,
                    JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject root) {
                    onLoadSuccess(root);
                    // Cleared after onLoadSuccess, including when it returns early on a bad
                    // "list".
                    isLoading = false;
                }

                @Override
                public void onFailed() {
                    if (!isDestroyed) {
                        onLoadFail();
                    }
                    // Undoing the increment makes the next end-of-list scroll retry the same page;
                    // page 1 is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    isLoading = false;
                }
            });

            http.addParam("page", page);
            http.addParam("pagesize", pageSize);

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
     * Hook for subclasses: runs after a failed request, or when "list" cannot be read, but not
     * once the view is destroyed.
     */
    public void onLoadFail() {
    }

    /**
     * Hook for subclasses, run before each request is sent.
     */
    public void onLoading() {
    }

    public void onLoadSuccess(JSONObject root) {
        if (!isDestroyed) {
            try {
                // A missing or non-boolean "nextpage" keeps the previous value.
                mHasMore = root.getBoolean("nextpage");
            } catch (JSONException e) {
            }

            if (!mHasMore) {
                if (getGridView().getFooterViewCount() >= 1) {
                    // On the last page the footer is removed and forgotten, so a later page-1
                    // response with more pages inflates a new one.
                    getGridView().removeFooterView(footerView);
                }
                footerView = null;
            } else if (page == 1 && footerView == null) {
                if (getGridView().getAdapter() != null) {
                    // On page 1 with more pages, the adapter is detached before the footer is
                    // added and is reattached below.
                    getGridView().setAdapter(null);
                }
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footerView = inflater.inflate(layout_footerView, null);
                getGridView().addFooterView(footerView);
            }


            if (page == 1) {
                // Page 1 replaces the rows; later pages append.
                adapter.clear();
            }

            JSONArray datas;
            try {
                // Turns off the per-add notification so the loop ends in one notifyDataSetChanged
                // below.
                adapter.setNotifyOnChange(false);
                datas = root.getJSONArray("list");
                for (int i = 0; i < datas.length(); i++) {
                    adapter.add(datas.getJSONObject(i));
                }
            } catch (JSONException e) {
                // Rows added before the parse error stay in the adapter without a notification.
                onLoadFail();
                return;
            }

            if (getGridView().getAdapter() == null) {
                getGridView().setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        } else {
            // With no view, the page increment is undone so a later load asks for the same page.
            if (page > 1) {
                page--;
            }
        }
    }

    /**
     * Estimates the scroll offset as rows above multiplied by the first child's height, plus the
     * hidden part of the first child; with firstVisiblePosition 3, top -20 and height 100 it gives
     * 20 + 300 = 320. An empty view gives 0.
     */
    public int getScrollY(AbsListView view) {
        int scrollY = 0;
        View c = view.getChildAt(0);
        if (c != null) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = c.getTop();
            scrollY = -top + firstVisiblePosition * c.getHeight();
        }
        return scrollY;
    }

    public void setHeaderViewHeight(int height) {
        FrameLayout headerView = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutparams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        headerView.setLayoutParams(layoutparams);
    }
}
