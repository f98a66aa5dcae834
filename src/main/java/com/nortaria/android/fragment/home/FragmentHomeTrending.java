/*
 * Shows a trending feed in a recycler list fed by the shared TrendingController singleton. While
 * the page is active this fragment is the controller's listener and the controller runs; when
 * inactive the listener is cleared and the controller stops. The controller reports a load start,
 * a full refresh carrying players plus story, popular-music and new-music lists, single insertions
 * and moves, or a failure. The fragment maps these onto its loading, content and error views and
 * onto adapter edits. Session and device broadcasts force a refresh, and a search menu item opens
 * library search.
 */
package com.nortaria.android.fragment.home;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.home.HomeTrendingAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.trending.TrendingController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.library.FragmentLibrarySearch;
import com.nortaria.android.models.NewMusic;
import com.nortaria.android.models.PopularMusic;
import com.nortaria.android.models.TrendingPlayer;
import com.nortaria.android.models.VideoStory;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;

public class FragmentHomeTrending extends RecyclerViewFragmentBase implements TrendingController.TrendingPlayerListener {

    /**
     * True from onLoading until a refresh is applied while attached. Meanwhile onAdded and onMoved
     * drop their events, because the adapter still holds the old list that the refresh replaces
     * wholesale.
     */
    private boolean mIsLoading = false;

    @Override
    protected Theme getTheme() {
        return Theme.CUSTOM;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the search item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter can be absent before the list is built, so the null check guards the full
        // rebind under the new configuration.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Returning true marks the item as consumed so it goes no further.
                getHomeActivity().addContentFragment(new FragmentLibrarySearch(), "library_search");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new HomeTrendingAdapter(getContext());
    }

    /**
     * Keeps the base spacing and then rewrites the vertical gaps. For example, with space 16 px a
     * normal row gets 4 px above and 4 px below. Adapter positions 0 to 3 get 32 px above and
     * still 4 px below.
     */
    private class TrendingSpaceItemDecoration extends SpaceItemDecoration {
        /**
         * Kept in a field because the override needs the raw value.
         */
        int space;

        public TrendingSpaceItemDecoration(int space) {
            super(space);
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Overwrites whatever top and bottom the base set; left and right stay as the base
            // leaves them.
            outRect.top = space / 4;
            outRect.bottom = space / 4;

            // the leading items get a larger top gap
            if (parent.getChildAdapterPosition(view) <= 3) {
                outRect.top = space * 2;
            }

        }
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // Added here because the recycler view exists only once the content view is built.
        int space = UIUtils.getDimensPixel(getActivity(), R.dimen.list_cell_spacing);
        getRecyclerView().addItemDecoration(new TrendingSpaceItemDecoration(space));
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // These are the two action strings that onBroadcastReceived compares against.
        return new String[] {
                "com.nortaria.android.session.status.changed",
                "com.nortaria.android.device.registered"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {
        if (action.equals("com.nortaria.android.session.status.changed")) {
            // After a session change, refresh only when logged in with a non-empty device ID.
            // Otherwise the shown list is kept. A device registration always refreshes.
            if (User.isLogin() && !User.getDeviceID().equals("")) {
                TrendingController.getInstance().forceRefresh();
            }
        } else if (action.equals("com.nortaria.android.device.registered")) {
            TrendingController.getInstance().forceRefresh();
        }
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // The listener is set before start so callbacks raised by start already reach this
        // fragment.
        TrendingController.getInstance().setListener(this);
        TrendingController.getInstance().start();
        CommonUtils.setLogPageView(getActivity(), "/home/trending");
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onBecomeInActive() {
        super.onBecomeInActive();
        // The listener is cleared before stopping, so the controller keeps no reference to this
        // fragment while it is inactive.
        TrendingController.getInstance().setListener(null);
        TrendingController.getInstance().stop();
    }

    @Override
    public void onLoading() {
        mIsLoading = true;
        showLoadingView();
    }

    @Override
    public void onRefreshed(
            ArrayList<TrendingPlayer> trendingPlayers,
            ArrayList<VideoStory> stories,
            ArrayList<PopularMusic> popularMusics,
            ArrayList<NewMusic> newMusics) {
        // A refresh can arrive after detach. Then nothing is touched and mIsLoading stays true.
        if (isAdded()) {
            showContentView();
            // Emptying first, then handing over the three side sections, then adding the players
            // means the new player rows never mix with the previous ones.
            getAdapter().clear();
            ((HomeTrendingAdapter)getAdapter()).setStories(stories);
            ((HomeTrendingAdapter)getAdapter()).setPopularMusics(popularMusics);
            ((HomeTrendingAdapter)getAdapter()).setNewMusics(newMusics);
            getAdapter().addAll(trendingPlayers, true);
            mIsLoading = false;
        }
    }

    @Override
    public void onAdded(TrendingPlayer player) {
        if (!mIsLoading) {
            // A new player always enters at the top, position 0.
            getAdapter().insert(player, 0, true);
        }
    }

    @Override
    public void onMoved(TrendingPlayer player, int fromPos, int toPos) {
        if (!mIsLoading) {
            // The row's data is updated at its old slot before the move, so the item carries fresh
            // values into its new slot. For example, fromPos 5 and toPos 1 rewrites row 5 and then
            // shifts it to 1.
            getAdapter().update(player, fromPos, true);
            getAdapter().move(fromPos, toPos, true);
        }
    }

    @Override
    public void onLoadFailed() {
        // The error view is shown only when attached; mIsLoading is left as it was.
        if (isAdded()) {
            showErrorView();
        }
    }

    @Override
    protected void onRetryClicked() {
        TrendingController.getInstance().start();
    }
}
