/*
 * Shows rows of a database query as JSON objects in a paged list that loads the next page when the
 * user scrolls to the bottom. A subclass calls loadData with a query, bind parameters, adapter and
 * page size, and load starts a worker thread running loadDatabase. loadDatabase reads one page
 * into datas and posts a message to DBHandler. On the main thread, the handler calls onLoadSuccess
 * to fill the adapter and show or hide the "more" footer; on failure it rolls back the page and
 * calls onLoadFail. isLoading allows one load at a time, and isDestroyed makes results that arrive
 * after the view is gone roll back the page instead of touching the list.
 */
package com.nortaria.android.base.fragment;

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

import com.nortaria.android.lib.fragment.OnScrollObserverListener;
import com.nortaria.android.task.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseListFragment extends ListFragment {
    /**
     * 1-based page number; loadDatabase turns it into a row offset.
     */
    private int page = 1;
    private int pageSize = 10;
    private String[] params;

    private String query = "";
    private ArrayAdapter<JSONObject> adapter;
    private OnScrollObserverListener onScrollDirectionListener;
    /**
     * Set by load and cleared only on the main thread, in onLoadSuccess or the handler's failure
     * branch, so scroll events cannot start a second load in between.
     */
    private boolean isLoading = false;
    private int layout_resource;
    private int layout_footerView;
    private View footerView;
    /**
     * True when the last query returned more than pageSize rows; it lets scrolling load another
     * page and keeps the footer shown.
     */
    private boolean isMore = false;
    private int mOffset;
    /**
     * Set in onDestroyView and reset in onViewCreated; a result handled in between rolls back the
     * page instead of touching the list.
     */
    private boolean isDestroyed = false;
    /**
     * Rows of the page being loaded; the worker thread fills it, and onLoadSuccess reads it on the
     * main thread before the next load clears it.
     */
    private ArrayList<JSONObject> datas = new ArrayList<JSONObject>();

    Thread thread = null;
    /**
     * Created in onCreate on the main thread, so its messages are handled on that thread.
     */
    DBHandler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // Both layout ids are inflated later, the list layout in onCreateView and the footer
            // in onViewCreated; without arguments both stay 0.
            layout_resource = bundle.getInt("LAYOUT_RESOURCE");
            layout_footerView = bundle.getInt("LAYOUT_FOOTER_MORE");
        }

        mHandler = new DBHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout has to hold the ListView that ListFragment's getListView finds, since every
        // list step here goes through getListView.
        View v = inflater.inflate(layout_resource, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isDestroyed = false;

        // The footer is inflated once and kept across view recreation, so onLoadSuccess always
        // adds and removes the same View.
        if(footerView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(layout_footerView, null);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int lastInScreen = firstVisibleItem + visibleItemCount;
                // Fires when the last visible row is the last row. For example, with first 5,
                // visible 5 and total 10, 10 equals 10, so the next page loads if none is loading
                // and isMore is set.
                if((totalItemCount > 0) && (lastInScreen == totalItemCount)
                        && !isLoading && isMore) {
                    // The page is advanced before loading; the failure and destroyed paths step it
                    // back.
                    page ++;
                    load();
                }
            }
        });
    }

    // stop the loading thread when the view is destroyed
    @Override
    public void onDestroyView() {
        isDestroyed = true;
        if(thread != null){
            // Interrupting does not stop the query in loadDatabase, which never checks the flag; a
            // result it posts later goes through the isDestroyed branch of onLoadSuccess.
            thread.interrupt();
            thread = null;
        }
        super.onDestroyView();
    }

    public void setScrollDirectionListener(OnScrollObserverListener l) {
        this.onScrollDirectionListener = l;
    }

    public void onLoadFail(){}

    public void onLoading(){}

    /**
     * Entry point for a subclass: it stores the query state, then loads. If a load is already
     * running, the values are stored but no new load starts. Passing page 1 makes onLoadSuccess
     * clear the adapter first.
     */
    protected void loadData(String query, String[] params,  ArrayAdapter<JSONObject> adptr, Integer pge, Integer pgSize){
        this.page = pge;
        this.query = query;
        this.params = params;
        this.adapter = adptr;
        this.pageSize = pgSize;
        load();
    }

    private void load(){
        if(!isLoading) {
            isLoading = true;

            // datas is emptied on the main thread before the worker starts, so it holds only the
            // new page.
            datas.clear();
            thread = new Thread() {
                public void run() {
                    try {
                        loadDatabase();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        };
                    } catch (Exception e) {
                        // Any exception from loadDatabase ends in a posted message with what 1,
                        // which DBHandler treats as a failure.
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
     * Runs on the worker thread. It opens the Database, runs the paged query, turns each row into
     * a JSONObject keyed by column name, and, once the cursor and database are closed, posts the
     * success message itself.
     */
    private synchronized void loadDatabase() {
        Database db = Database.getInstance(getActivity());
        db.open();

        try {
            // fetch one row more than the page size to know whether another page exists
            String query_limit = query + " limit " + (((page - 1) * pageSize)) + "," + (pageSize + 1);
            Cursor c = db.getList(query_limit, params);

            // With 11 rows returned, isMore is true; with 10 or fewer, it is false.
            if(c.getCount() > pageSize) {
                isMore = true;
            } else {
                isMore = false;
            }

            if(c.moveToFirst()){
                JSONObject js;
                // count stops the loop once pageSize rows are converted, so the extra row from the
                // limit is never added.
                int count = 1;
                do{
                    js = new JSONObject();

                    for(int i = 0; i < c.getColumnCount(); i++) {
                        try {
                            // Every column is read as a string, and a SQL NULL becomes an empty
                            // string.
                            if (c.getString(i) != null) {
                                js.put(c.getColumnName(i), c.getString(i));
                            } else{
                                js.put(c.getColumnName(i), "");
                            }
                        } catch (JSONException e) {
                            // On a JSON error, the rest of that row's columns are skipped, but the
                            // partial row is still added below.
                            e.printStackTrace();
                            onLoadFail();
                            break;
                        }
                    }

                    datas.add(js);
                    count ++;
                }while(c.moveToNext() && count <= pageSize);
            }
            c.close();
        } finally {
            // The database is closed even when the query throws; the exception then reaches the
            // thread's catch, and no success message is posted.
            db.close();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the main thread. When no more pages exist, it removes the footer; when a first page
     * has more, it adds the footer. Page 1 replaces the adapter's contents, and later pages append
     * to them. On a first load the footer is added before setAdapter, the order older Android
     * versions require for addFooterView.
     */
    public void onLoadSuccess() {
        isLoading = false;

        if(!isDestroyed) {
            if (!isMore) {
                if(getListView().getFooterViewsCount() >= 1) {
                    getListView().removeFooterView(footerView);
                }
            } else if (page == 1 && getListView().getFooterViewsCount() < 1) {
                if(isMore) {
                    getListView().addFooterView(footerView);
                }
            }

            if(page == 1) {
                adapter.clear();
            }

            // Change notifications are off while rows are added, so the list refreshes once at
            // notifyDataSetChanged.
            adapter.setNotifyOnChange(false);

            for(int i = 0; i < datas.size(); i++) {
                adapter.add(datas.get(i));
            }

            if (getListView().getAdapter() == null) {
                getListView().setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();

        } else {
            // The view is gone, so the page advanced for this load is stepped back and will be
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
     * Adds an empty full-width header of the given pixel height; each call adds another header,
     * and the list view must already exist.
     */
    public void setHeaderViewHeight(int height){
        FrameLayout headerView = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        headerView.setLayoutParams(layoutparams);
        getListView().addHeaderView(headerView);
   }

    /**
     * Static and holding a WeakReference, so pending messages do not keep a dead fragment alive;
     * what 0 means success and any other value means failure.
     */
    static class DBHandler extends Handler {
        WeakReference<DatabaseListFragment> mFrag;

        DBHandler(DatabaseListFragment aFragment) {
            mFrag = new WeakReference<DatabaseListFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message message) {
            DatabaseListFragment theFrag = mFrag.get();
            if (theFrag != null) {
                if(message.what == 0) {
                    theFrag.onLoadSuccess();
                }else {
                    theFrag.isLoading = false;
                    // A failure rolls back the page that the scroll listener advanced.
                    if(theFrag.page > 1) theFrag.page--;
                    theFrag.onLoadFail();
                }
            }
        }
    }

}
