/*
 * Shows one of several database-backed lists (main-screen friends, inbox, friend selection or
 * notifications), chosen by a mode stored in the fragment arguments. The factory methods pack the
 * mode and title into arguments, and onCreate reads them back. onActivityCreated builds the
 * adapter and calls start, which picks the query for the mode and hands it to the base class's
 * loadData; onLoadSuccess or onLoadFail then switch between the progress, list and empty panels. A
 * broadcast receiver lives from onViewCreated to onDestroyView and triggers reloads, which are
 * held back in shouldReload while the fragment is hidden and run later by checkRefresh.
 */
package com.nortaria.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.FragmentHolderActivity;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.controller.task.TaskFriendsSongBadgeCount;
import com.nortaria.android.controller.task.TaskNotificationBadgeClear;
import com.nortaria.android.fragment.base.DatabaseListFragment;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

import org.json.JSONObject;

public class FragmentDBList extends DatabaseListFragment {
    // swipe refresh layout
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set true in onDestroyView and false in onViewCreated, so load callbacks that arrive after
     * the view is gone skip touching the panels.
     */
    private boolean isDestroyed = false;
    /**
     * viewList, viewProgress and viewEmpty are switched so that normally one of them is visible.
     */
    private LinearLayout viewList;
    private LinearLayout viewProgress;
    private LinearLayout viewEmpty;
    ListAdapter adapter;
    /**
     * Set in start just before loadData and cleared in both load callbacks; while it is true,
     * start does nothing, so a swipe or broadcast during a load is dropped, not queued.
     */
    private boolean isLoading = false;
    /**
     * Marks a reload that was requested while the fragment was hidden; checkRefresh consumes it.
     */
    private boolean shouldReload = false;

    private String bar_title = "";
    private ListAdapter.ListMode mode;
    /**
     * Only filled in DB_FRIEND_SELECT mode; otherwise it stays null when passed to the adapter.
     */
    Bundle data;
    String keyword = "";

    private OnItemSelectListener listener;

    /**
     * The mode travels as its enum ordinal, and onCreate turns it back into a constant with
     * values()[ordinal].
     */
    public static FragmentDBList newInstance(ListAdapter.ListMode mode, String bar_title) {
        FragmentDBList f = new FragmentDBList();
        Bundle args = new Bundle();
        args.putInt("LAYOUT_RESOURCE", R.layout.listview_pulldown);
        args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
        args.putInt("MODE", mode.ordinal());
        args.putString("TITLE", bar_title);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the two-argument factory, plus an extra bundle under "DATA" that onCreate keeps only
     * for DB_FRIEND_SELECT.
     */
    public static FragmentDBList newInstance(ListAdapter.ListMode mode, String bar_title, Bundle data) {
        FragmentDBList f = new FragmentDBList();
        Bundle args = new Bundle();
        args.putInt("LAYOUT_RESOURCE", R.layout.listview_pulldown);
        args.putInt("LAYOUT_FOOTER_MORE", R.layout.row_more);
        args.putInt("MODE", mode.ordinal());
        args.putString("TITLE", bar_title);
        args.putBundle("DATA", data);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, mode stays null, so none of the mode branches below match.
            mode = ListAdapter.ListMode.values()[bundle.getInt("MODE")];
            bar_title = bundle.getString("TITLE");
            if (mode == ListAdapter.ListMode.DB_FRIEND_SELECT)
                data = bundle.getBundle("DATA");
        }

        if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
            CommonUtils.setLogPageView(getActivity(), "/home/friends");
        } else if (mode == ListAdapter.ListMode.INBOX) {
            CommonUtils.setLogPageView(getActivity(), "/home/chat");
        }

        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // A pull calls start; if a load is already running the pull is ignored, and the spinner
        // stops when that load's callback calls setRefreshing(false).
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                start();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewList = (LinearLayout) view.findViewById(R.id.viewlist);
        viewProgress = (LinearLayout) view.findViewById(R.id.viewprogress);
        viewEmpty = (LinearLayout) view.findViewById(R.id.viewEmpty);
        // Starts with only the progress panel showing until the first load callback.
        viewList.setVisibility(View.GONE);
        viewProgress.setVisibility(View.VISIBLE);
        viewEmpty.setVisibility(View.GONE);

        // Inbox and main-screen friends get 10 dp of horizontal padding, converted to pixels.
        if (mode == ListAdapter.ListMode.INBOX) {
            int padding = UIUtils.getPixelSize(getActivity(), 10);
            getListView().setPadding(padding, 0, padding, 0);
        } else if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
            int padding = UIUtils.getPixelSize(getActivity(), 10);
            getListView().setPadding(padding, 0, padding, 0);
        }

        isDestroyed = false;
        // Paired with unregisterReceiver in onDestroyView, so each view instance has at most one
        // registered receiver.
        registerReceiver();
    }

    @Override
    public void onDestroyView() {
        isDestroyed = true;
        unregisterReceiver();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty title leaves the action bar title as it was.
        if (!bar_title.equals(""))
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(bar_title);

        // The adapter is created, and the first load started, only while the list view has no
        // adapter yet.
        if (getListView().getAdapter() == null) {
            adapter = new ListAdapter(getActivity(), mode, data);
            start();
        }

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long presses go to the adapter's cell controller; without one, false is returned
                // so the event is not consumed.
                return (adapter.getCellController() != null) ?
                        adapter.getCellController().onLongClick(getListView(), view, position) : false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification badge is cleared on every resume in notification mode.
        if (mode == ListAdapter.ListMode.NOTIFICATION) {
            new TaskNotificationBadgeClear(getActivity()).execute();
        }

        // checkRefresh runs first: if a reload was pending it starts a load; only otherwise is the
        // existing data redrawn, and only when visible.
        if (!checkRefresh() && adapter != null && isVisibleToUser)
            adapter.notifyDataSetChanged();
    }

    /**
     * Defaults to true, so a fragment that never receives a visibility hint counts as visible.
     */
    private boolean isVisibleToUser = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        // The hint can arrive before the view exists; then it is only stored, and the reload check
        // waits for onResume.
        if (getView() != null) {
            super.setUserVisibleHint(isVisibleToUser);

            if (!checkRefresh() && adapter != null && isVisibleToUser)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow behaves like the back button; the item still reaches super
            // afterwards.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the keyword and reloads from the first page.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        start();
    }

    /**
     * Each matched mode uses its own query with the current user's id as the single parameter; any
     * other mode sends an empty query with null parameters.
     */
    private void start() {

        if (!isLoading) {
            int pageSize = 15;
            String query = "";
            String[] params = null;

            if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
                query = Database.getQuery(Database.Query.FRIEND_LIST_IN_MAIN_SCREEN);
                params = new String[]{User.getUserIDX() + ""};
            } else if (mode == ListAdapter.ListMode.INBOX) {
                query = Database.getQuery(Database.Query.INBOX_LIST);
                params = new String[]{User.getUserIDX() + ""};
            } else if (mode == ListAdapter.ListMode.DB_FRIEND_SELECT) {
                query = Database.getQuery(Database.Query.FRIEND_SELECT);
                params = new String[]{User.getUserIDX() + ""};
            } else if (mode == ListAdapter.ListMode.NOTIFICATION) {
                query = Database.getQuery(Database.Query.NOTIFICATION);
                params = new String[]{User.getUserIDX() + ""};
            }

            isLoading = true;
            // Requests page 1 with 15 rows into the adapter; the result arrives via onLoadSuccess
            // or onLoadFail.
            loadData(query, params, adapter, 1, pageSize);
        }
    }

    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();

        isLoading = false;
        if (!isDestroyed) {
            viewProgress.setVisibility(View.GONE);
            // An empty result hides the list and hands over to displayEmptyMessage.
            if (adapter.getItemsCount() > 0) {
                viewList.setVisibility(View.VISIBLE);
                viewEmpty.setVisibility(View.GONE);
            } else {
                displayEmptyMessage();
            }
            mSwipeRefreshLayout.setRefreshing(false);

            if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
                // A reload of the main-screen friend list also recalculates the friend song badge.
                BadgeHelper.calcFriendSongBadgeCount(getActivity());
            }
        }

    }

    @Override
    public void onLoadFail() {

        isLoading = false;
        if (!isDestroyed) {
            // Only when the list was never shown (a failed first load) is the progress panel
            // swapped for the list; otherwise the current rows stay on screen.
            if (viewList.getVisibility() == View.GONE) {
                viewList.setVisibility(View.VISIBLE);
                viewProgress.setVisibility(View.GONE);
                viewEmpty.setVisibility(View.GONE);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();

        }

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Clicks are delegated to the adapter's cell controller after the base handling.
        adapter.getCellController().onClick(l, v, position);
    }


    /**
     * Selection callbacks with the selected row as JSON and its status, plus a clear-all signal; a
     * caller sets it through setListener.
     */
    public interface OnItemSelectListener {
        public void onItemSelect(JSONObject json, boolean status);

        public void clearAll();
    }


    /**
     * The flag is reset before start runs, so one pending request gives exactly one reload.
     */
    private boolean checkRefresh() {
        if (shouldReload) {
            shouldReload = false;
            start();
            return true;
        } else
            return false;
    }


    /**
     * Example: the inbox sits in a hidden tab when a new message arrives, so shouldReload becomes
     * true; when the tab becomes visible, setUserVisibleHint(true) calls checkRefresh, which runs
     * start.
     */
    private void refresh() {
        if (isVisibleToUser) {
            start();
        } else {
            shouldReload = true;
        }
    }

    BroadcastReceiver broadcastReceiver;

    private void registerReceiver() {
        // Skips creating a second receiver if one is already registered.
        if (broadcastReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            // The actions depend on the mode; DB_FRIEND_SELECT matches none, so its filter has no
            // actions.
            if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
                theFilter.addAction("com.nortaria.android.friend.updated");
            } else if (mode == ListAdapter.ListMode.INBOX) {
                theFilter.addAction("com.nortaria.android.message.new");
                theFilter.addAction("com.nortaria.android.badge.message.updated");
                theFilter.addAction("com.nortaria.android.friend.updated");
            } else if (mode == ListAdapter.ListMode.NOTIFICATION) {
                theFilter.addAction("com.nortaria.android.notification.new");
            }

            broadcastReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    // A friend update reloads (or defers while hidden) and, on the main friend
                    // list, also runs the friend song badge task.
                    if (intent.getAction().equals("com.nortaria.android.friend.updated")) {
                        refresh();
                        if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN)
                            TaskFriendsSongBadgeCount.getInstance(getActivity()).run();
                    } else if (intent.getAction().equals("com.nortaria.android.message.new") || intent.getAction().equals("com.nortaria.android.badge.message.updated")
                            || intent.getAction().equals("com.nortaria.android.chatroom.badge.updated")) {
                        refresh();
                    } else if (intent.getAction().equals("com.nortaria.android.notification.new")) {
                        // New notifications reload at once, even while hidden, unlike the other
                        // actions.
                        start();
                    }
                }

            };
            // Registers the broadcastReceiver and its intent filters
            getActivity().registerReceiver(broadcastReceiver, theFilter);
        }
    }

    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            // Cleared so that the next registerReceiver call builds and registers a new receiver.
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void displayEmptyMessage() {
        TextView txtEmpty = (TextView) viewEmpty.findViewById(R.id.txtEmpty);
        ImageButton imgEmpty = (ImageButton) viewEmpty.findViewById(R.id.imgEmpty);

        // Only inbox and main-screen friends have an empty message; in other modes nothing is
        // shown after an empty load, because the progress panel has already been hidden.
        if (mode == ListAdapter.ListMode.INBOX || mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
            String message = "empty";
            switch (mode) {
                case INBOX:
                    message = getString(R.string.list_empty_message_inbox);
                    break;
                case FRIEND_LIST_IN_MAIN_SCREEN:
                    message = getString(R.string.list_empty_message_friends);
                    break;
            }
            viewEmpty.setVisibility(View.VISIBLE);
            txtEmpty.setText(message);
            imgEmpty.setImageResource(R.drawable.ic_social_add_person);
            imgEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the friend-management screen in the holder activity, passing the
                    // FRIEND_MANAGE ordinal as its mode, then logs the tap under the page of the
                    // current mode.
                    NaviUtils.startActivity(getActivity(), new Intent(getActivity(), FragmentHolderActivity.class)
                            .putExtra("MODE", ListAdapter.ListMode.FRIEND_MANAGE.ordinal()));
                    if (mode == ListAdapter.ListMode.FRIEND_LIST_IN_MAIN_SCREEN) {
                        CommonUtils.setLogEvent(getActivity(), "/home/friends", "invite friend", "");
                    } else {
                        CommonUtils.setLogEvent(getActivity(), "/home/inbox", "invite friend", "");
                    }
                }
            });
            // Animates the empty panel as it appears.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.list_empty_message);
            viewEmpty.startAnimation(anim);

        }
    }
}
