/*
 * Shows a JSON list in reverse: each page's items are inserted at the top of the adapter, so the
 * first page sits at the bottom and later pages arrive above it through a "load previous" header.
 * The caller puts the layouts in the arguments, then calls load with the URL, params, adapter and
 * starting page. loadData sends one GET at a time and routes the answer to onLoadSuccess or the
 * failure path. Transcript mode keeps the list pinned to the bottom only while the user is already
 * there.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nortaria.android.R;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 为了reverse而特别设计的fragment
 *
 */
@Deprecated
public class HttpReverseListFragment extends ListFragment {
    private String url;
    private int layout_resource;
    private int layout_headerview;
    /**
     * page is the one-based page of the latest request; the header button raises it, and a failure
     * or a success that arrives after detach lowers it again.
     */
    private int page = 1, pageSize = 20;
    private ArrayAdapter<JSONObject> adapter;
    /**
     * isLoading blocks a second request while one runs; hasMore holds the last "nextpage" value
     * read from a response.
     */
    private boolean isLoading = false, hasMore = false;
    private Bundle params;
    private View headerView;
    Button btnLoadPrevious;
    ProgressBar progressMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The fragment expects both layout ids in its arguments; without arguments both stay
            // 0.
            layout_resource = bundle.getInt("LAYOUT_RESOURCE");
            layout_headerview = bundle.getInt("LAYOUT_HEADER_MORE");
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
        // The header is inflated only once and kept in the field, so a recreated view reuses the
        // same header, button and listener.
        if (headerView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(layout_headerview, null);
            btnLoadPrevious = (Button) headerView.findViewById(R.id.btnLoadPrevious);
            progressMore = (ProgressBar) headerView.findViewById(R.id.progressMore);
            btnLoadPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the next page, which is shown above the current rows; onLoading
                    // hides this button while the request runs.
                    page++;
                    loadData();
                }
            });
        }
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: first visible row 10, 5 rows visible, 20 in all gives 15 < 20, so new
                // rows do not pull the list down; once the last row is visible, ALWAYS_SCROLL
                // keeps it at the bottom.
                if (firstVisibleItem + visibleItemCount < totalItemCount) {
                    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                } else {
                    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * page and pageSize are unboxed into ints, so a null for either throws NullPointerException;
     * if a request is already running, the new fields are kept but loadData sends nothing.
     */
    public void load(String url, Bundle params, ArrayAdapter<JSONObject> adapter, Integer page, Integer pageSize) {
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
            isLoading = true;
            HttpRequest<JSONObject> http = new HttpRequest<JSONObject>(url, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject root) {
                    onLoadSuccess(root);
                    isLoading = false;
                }

                @Override
                public void onFailed() {
                    // A failed later page steps back so the header button asks for the same page
                    // again.
                    if (page > 1)
                        page--;
                    if (isAdded()) {
                        // The adapter is attached on failure too, so the list view has it even
                        // after a failed first page.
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

    public void onLoadFail() {
        if (isAdded()) {
            btnLoadPrevious.setVisibility(View.VISIBLE);
            progressMore.setVisibility(View.GONE);
        }
    }

    public void onLoading() {
        if (isAdded()) {
            btnLoadPrevious.setVisibility(View.GONE);
            progressMore.setVisibility(View.VISIBLE);
        }
    }

    public void onLoadSuccess(JSONObject root) {
        if (isAdded()) {
            btnLoadPrevious.setVisibility(View.VISIBLE);
            progressMore.setVisibility(View.GONE);
            try {
                // If "nextpage" is missing or not a boolean, hasMore keeps its previous value.
                hasMore = root.getBoolean("nextpage");
            } catch (JSONException e) {
            }
            // The header is removed when nothing more can be loaded and added only with the first
            // page, so later pages never add it a second time.
            if (!hasMore) {
                if (getListView().getHeaderViewsCount() >= 1)
                    getListView().removeHeaderView(headerView);
            } else {
                if (page == 1)
                    getListView().addHeaderView(headerView);
            }
            if (page == 1) {
                adapter.clear();
            }
            try {
                JSONArray datas = root.getJSONArray("list");
                for (int i = 0; i < datas.length(); i++) {
                    // Inserting each item at 0 reverses it: page 1 [a, b, c] gives c, b, a, and
                    // page 2 [d, e] then gives e, d, c, b, a.
                    adapter.insert(datas.getJSONObject(i), 0);
                }
            } catch (JSONException e) {
                // A bad "list" shows the retry state; items inserted before the bad entry stay in
                // the adapter.
                this.onLoadFail();
                return;
            }
            if (page == 1) {
                getListView().setAdapter(adapter);
                // On the first page the list jumps to its last row, which holds the first item of
                // the response.
                getListView().setSelection(adapter.getCount() - 1);
            }
            adapter.notifyDataSetChanged();
        } else {
            // The answer came after the fragment was detached, so the page is stepped back and the
            // same page is asked for next time.
            if (page > 1)
                page--;
        }
    }
}
