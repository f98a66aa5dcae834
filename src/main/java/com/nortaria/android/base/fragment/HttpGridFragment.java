/*
 * Shows JSON objects fetched over HTTP in a paged SHGridView that requests the next page when the
 * user scrolls to the bottom. A subclass calls load with a URL, extra params, adapter, page and
 * page size. loadData sends a GET carrying page, pagesize and each supported Bundle value, and the
 * JsonHttpHandler callbacks either pass the response to onLoadSuccess or roll back the page.
 * onLoadSuccess reads "nextpage" to decide whether more pages exist, manages the footer, and
 * appends the "list" array to the adapter, clearing it first for page 1. isLoading allows one
 * request at a time, and isDestroyed stops late responses from touching the grid.
 */
package com.nortaria.android.base.fragment;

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
import com.nortaria.android.lib.fragment.OnScrollObserverListener;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.lib.view.SHGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGridFragment extends Fragment{
    /**
     * 1-based page number, sent as the "page" parameter.
     */
    private int page = 1;
    private int pageSize = 20;
    private Bundle params;
    private String url;
    private ArrayAdapter<JSONObject> adapter;
    private OnScrollObserverListener onScrollDirectionListener;
    private boolean isLoading = false;
    private int layout_resource;
    private int layout_footerView;
    private View footerView;
    /**
     * Taken from the response's "nextpage"; it keeps its last value when that key is missing or
     * not a boolean.
     */
    private boolean mHasMore = false;
    private int mOffset;
    private boolean isDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null) {
            layout_resource = bundle.getInt("LAYOUT_RESOURCE");
            layout_footerView = bundle.getInt("LAYOUT_FOOTER_MORE");
        }
    }

    /**
     * Looks the grid up through getView on each call, so it works only while the view exists.
     */
    protected SHGridView getGridView(){
        return ((SHGridView)this.getView().findViewById(R.id.gridview));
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

            getGridView().setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    final int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Fires when the last visible cell is the last item, no request is running and
                    // the server reported another page.
                    if ((totalItemCount > 0) && (lastInScreen == totalItemCount)
                            && !isLoading && mHasMore) {
                        page++;
                        loadData();
                    }
                }
            });
    }

    // mark the view as gone so late responses are ignored
    @Override
    public void onDestroyView() {
        // Requests are not cancelled; their callbacks check this flag instead.
        isDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void setScrollDirectionListener(OnScrollObserverListener onScrollDirectionListener) {
        this.onScrollDirectionListener = onScrollDirectionListener;
    }

    /**
     * Entry point for a subclass: it stores the request state, then requests. If a request is
     * already running, the values are stored but no new request starts.
     */
    public void load(String url, Bundle params, ArrayAdapter<JSONObject> adptr, Integer pge, Integer pgSize){
        this.url = url;
        this.params = params;
        this.page = pge;
        this.adapter = adptr;
        this.pageSize = pgSize;
        loadData();
    }

    private void loadData(){
        if(!isLoading) {
            onLoading();
            isLoading = true;

            JsonHttp http = new JsonHttp(getActivity(), url, "UTF-8", new JsonHttpHandler() {
                public void onSuccess(JSONObject root) {
                    onLoadSuccess(root);
                    // isLoading is cleared after onLoadSuccess returns, including when it stopped
                    // early on a JSON error.
                    isLoading = false;
                }
                public void onFailure(String s) {
                    if(!isDestroyed){
                        // The adapter is attached on failure, so the grid shows whatever the
                        // adapter already holds, even when the first page fails.
                        getGridView().setAdapter(adapter);
                        onLoadFail();
                    }
                    // The failed page is rolled back so the next scroll requests it again.
                    if(page > 1) page--;
                    isLoading = false;
                }
            });
            http.addParam("page", page);
            http.addParam("pagesize", pageSize);

            if(params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // Only String, Integer, Long, Double and Float values are sent; a Bundle value
                    // of any other type is skipped.
                    if (value instanceof String) {
                        http.addParam(key, params.getString(key));
                    } else if (value instanceof Integer) {
                        http.addParam(key, params.getInt(key));
                    } else if (value instanceof Long) {
                        http.addParam(key, params.getLong(key));
                    } else if (value instanceof Double) {
                        http.addParam(key, params.getDouble(key));
                    } else if (value instanceof Float) {
                        http.addParam(key, params.getFloat(key));
                    }
                }
            }

            http.get();
        }
    }

    // subclass methods
    public void onLoadFail(){}

    public void onLoading(){}

    public void onLoadSuccess(JSONObject root) {
        if(!isDestroyed) {
            JSONArray datas = null;

            try {
                mHasMore = root.getBoolean("nextpage");
            } catch (JSONException e) {
            }

            // With no more pages, the footer is removed and dropped, so a later first page
            // inflates a fresh one.
            if (!mHasMore) {
                if (getGridView().getFooterViewCount() >= 1) {
                    getGridView().removeFooterView(footerView);
                }
                footerView = null;
            } else if (page == 1 && footerView == null) {
                // The adapter is detached before the footer is added; the null-adapter check below
                // attaches it again.
                if (getGridView().getAdapter() != null) {
                    getGridView().setAdapter(null);
                }

                // add the footer view while more pages exist; it is removed when no more pages exist
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footerView = inflater.inflate(layout_footerView, null);
                getGridView().addFooterView(footerView);
            }

            if (page == 1) {
                // Page 1 replaces the adapter's contents; later pages append to them.
                adapter.clear();
            }

            // retrieve json objects from the root objects and add to adapter
            try {
                // Change notifications are off while items are added, so the grid refreshes once
                // at notifyDataSetChanged.
                adapter.setNotifyOnChange(false);
                datas = root.getJSONArray("list");
                for (int i = 0; i < datas.length(); i++) {
                    adapter.add(datas.getJSONObject(i));
                }

            } catch (JSONException e) {
                // When "list" is missing or malformed, onLoadFail runs and this method returns
                // without attaching or notifying the adapter.
                onLoadFail();
                return;
            }

            if (getGridView().getAdapter() == null) {
                getGridView().setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        } else {
            // The view is gone, so the page advanced for this request is stepped back and will be
            // requested again.
            if(page > 1) page--;
        }
    }

    // scroll offset estimated from the first visible child's position and height
    public int getScrollY(AbsListView view) {
        int scrolledY = 0;
        View c = view.getChildAt(0);
        if (c != null) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = c.getTop();

            scrolledY = -top + firstVisiblePosition * c.getHeight();
        }
        return scrolledY;
    }

    /**
     * Builds a full-width FrameLayout of the given pixel height.
     */
    public void setHeaderViewHeight(int height){
        FrameLayout headerView = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        headerView.setLayoutParams(layoutparams);
    }
}
