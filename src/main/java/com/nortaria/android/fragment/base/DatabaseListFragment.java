/*
 * Loads database rows page by page on a background thread and appends them as JSONObjects to a
 * caller-supplied ArrayAdapter. A subclass calls loadData with the query, parameters, adapter and
 * page, and load starts a thread that runs loadDatabase. loadDatabase fills datas and signals
 * DBHandler; message 0 runs onLoadSuccess on the handler's thread, and any other message rolls
 * back the page and calls onLoadFail. Scrolling to the last row requests the next page while
 * isMore is set, and a footer view stays attached while more pages exist. The page and footer
 * layouts come from the LAYOUT_RESOURCE and LAYOUT_FOOTER_MORE arguments.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.nortaria.android.controller.task.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class DatabaseListFragment extends ListFragment {

    private String query = "";
    /**
     * One-based page number; it sets the offset used in the limit clause.
     */
    private int page = 1;
    private int pageSize = 10;
    private int layout_resource, layout_footerView;
    private ArrayAdapter<JSONObject> adapter;
    private View footerView;
    private boolean isLoading = false;
    /**
     * Set by loadDatabase when the query returned more rows than pageSize.
     */
    private boolean isMore = false;
    /**
     * Stops onLoadSuccess from touching the list after onDestroyView.
     */
    private boolean isDestroyed = false;
    /**
     * Rows of the page being loaded; cleared when each load starts and copied into the adapter by
     * onLoadSuccess.
     */
    private ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
    Thread thread;
    DBHandler mHandler;
    private String[] params;
    private int mOffset;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Both layout ids have to be supplied, since onCreateView and onViewCreated inflate
            // them without checking.
            layout_resource = b.getInt("LAYOUT_RESOURCE");
            layout_footerView = b.getInt("LAYOUT_FOOTER_MORE");
        }
        mHandler = new DBHandler(this);
    }

    public void onLoading() {
    }

    public void onLoadFail() {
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

        // The footer is inflated once and kept, so it survives a recreated view.
        if (footerView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(layout_footerView, null);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first 15, visible 5 and total 20 give 20, so the last row is on
                // screen and the next page loads if isMore is set and no load is running.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((totalItemCount > 0) && (lastInScreen == totalItemCount) && !isLoading) {

                    if (isMore) {
                        page++;
                        load();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the interrupt so that a load finishing afterwards rolls back its
        // page instead of updating the list.
        isDestroyed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        super.onDestroyView();
    }

    /**
     * Passing page 1 starts a fresh list, because onLoadSuccess clears the adapter only for page
     * 1.
     */
    protected void loadData(String q, String[] arg, ArrayAdapter<JSONObject> adapter, Integer page, Integer pagesize) {
        this.page = page;
        this.query = q;
        this.params = arg;
        this.adapter = adapter;
        this.pageSize = pagesize;
        load();
    }

    private void load() {
        // isLoading blocks overlapping loads. It is cleared when a load succeeds or fails.
        if (!isLoading) {
            isLoading = true;
            // Clearing here, before the thread starts, keeps rows of the previous page out of this
            // one.
            datas.clear();

            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        loadDatabase();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        };
                    } catch (Exception e) {
                        e.printStackTrace();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                mHandler.sendEmptyMessage(1);
                            }
                        };
                        mHandler.post(runnable);
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * synchronized keeps two loader threads from filling datas and isMore at the same time.
     */
    private synchronized void loadDatabase() {
        Database db = Database.getInstance(getActivity());
        db.open();
        try {
            // One extra row is fetched to tell whether another page exists
            Cursor c = db.getList(query + " limit " + ((page - 1) * pageSize) + "," + (pageSize + 1), params);
            // For page 3 with pageSize 10 the clause is "limit 20,11", and 11 returned rows set
            // isMore. The query text must not carry its own limit clause, because one is appended
            // here.
            if (c.getCount() > pageSize) {
                isMore = true;
            } else {
                isMore = false;
            }
            // count stops the loop after pageSize rows, so the extra look-ahead row is never
            // added; after the 10th row count is 11 and the loop ends.
            int count = 1;
            if (c.moveToFirst()) {
                do {
                    JSONObject js = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        try {
                            // Every column is stored as a string, and SQL nulls become empty
                            // strings.
                            if (c.getString(i) != null) {
                                js.put(c.getColumnName(i), c.getString(i));
                            } else {
                                js.put(c.getColumnName(i), "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onLoadFail();
                            break;
                        }
                    }

                    datas.add(js);
                    count++;
                } while (c.moveToNext() && count <= pageSize);
            }
            c.close();
        } finally {
            db.close();
        }
        // The handler was created in onCreate, so message 0 is handled on the thread that created
        // the fragment, where views may be touched.
        mHandler.post(new Runnable() {
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    public void onLoadSuccess() {
        isLoading = false;

        if (!isDestroyed) {
            // The footer is removed once no pages remain, and it is added only on page 1 while
            // more rows exist.
            if (!isMore) {
                if (getListView().getFooterViewsCount() >= 1) getListView().removeFooterView(footerView);
            } else {
                if (page == 1 && getListView().getFooterViewsCount() < 1 && isMore) {
                    getListView().addFooterView(footerView);
                }

            }

            if (page == 1) adapter.clear();
            // Notifications stay off during the adds, so the list refreshes once at
            // notifyDataSetChanged.
            adapter.setNotifyOnChange(false);

            for (int i = 0; i < datas.size(); i++) {
                adapter.add(datas.get(i));
            }

            if (getListView().getAdapter() == null) {
                getListView().setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        } else {
            // After the view is gone the page is rolled back, so the same page is requested again
            // next time.
            if (page > 1) page--;
        }
    }

    /**
     * Assumes every row is as tall as the first visible child; position 3, height 100 and top -40
     * give 340.
     */
    public int getScrollY(AbsListView listView) {
        View c = listView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = c.getTop();

        return -top + firstVisiblePosition * c.getHeight();
    }

    /**
     * Adds an empty header of the given height to push the rows down.
     */
    public void setHeaderViewHeight(int height) {
        FrameLayout layout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        layout.setLayoutParams(parms);
        getListView().addHeaderView(layout);
    }

    /**
     * Static handler holding a weak reference so the fragment is not leaked
     */
    static class DBHandler extends Handler {
        /**
         * A weak reference, so a message still queued does not keep a destroyed fragment in
         * memory.
         */
        WeakReference<DatabaseListFragment> mFrag;

        DBHandler(DatabaseListFragment aFragment) {
            mFrag = new WeakReference<DatabaseListFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DatabaseListFragment theFrag = mFrag.get();
            if (theFrag != null) {
                // What 0 means success; any other value clears isLoading and rolls back a page
                // above 1 so that scrolling can retry it.
                if (msg.what == 0) {
                    theFrag.onLoadSuccess();
                } else {
                    theFrag.isLoading = false;
                    if (theFrag.page > 1) theFrag.page--;
                    theFrag.onLoadFail();
                }
            }
        }
    }

}
