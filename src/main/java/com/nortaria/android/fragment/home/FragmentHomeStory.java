/*
 * Shows the story feed: a dark list loaded over HTTP and parsed as a StoryListResponse, with the
 * device language sent as a parameter. The layout is a staggered grid when the column-count
 * resource is above one, and otherwise it is the base class's layout. The floating button opens
 * the story composer for signed-in users, and the search menu item opens library search.
 * lastUpdateTime records the last successful load. When the screen becomes active it is compared
 * with the current time, so a stale list reloads itself. A newsfeed-added broadcast also reloads
 * the list.
 */
package com.nortaria.android.fragment.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.home.HomeStoryAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.Story;
import com.nortaria.android.models.base.BaseListResult;
import com.nortaria.android.models.response.StoryListResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;
import com.nortaria.library.utils.DateUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.Locale;

/**
 * 커뮤니티 게시판 Fragment
 */
public class FragmentHomeStory extends HttpRecyclerViewFragmentBase<BaseListResult<Story>> {

    /**
     * Set in onCreateLayoutManager and read in onGetSpaceItemDecoration. The decoration therefore
     * only gets the real count if the layout manager was created first; before that the value is
     * 0.
     */
    private int mGridColumnCnt;
    /**
     * Starts at construction time, so a fresh screen is not treated as stale. It is moved forward
     * on each successful load and each time checkRefresh triggers a reload.
     */
    private long lastUpdateTime = DateUtils.getUTCTime();

    /**
     * Turning on the options menu makes onCreateOptionsMenu add the search item.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The feed can be viewed without signing in. Only posting checks for login, in
     * onFabButtonClicked.
     */
    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Class getClassType() {
        return StoryListResponse.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_newsfeed_list);
    }

    /**
     * Sends the device's default language code under "lang", for example "en" or "ko".
     */
    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("lang", Locale.getDefault().getLanguage());
        return params;
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected boolean useDefaultDivider(){
        return false;
    }

    @Override
    protected boolean useFabButton(){
        return true;
    }

    @Override
    protected Drawable onGetFabButtonIcon(Context context){
        return ContextCompat.getDrawable(context, R.drawable.ic_add_white_24dp);
    }
    /**
     * The column count comes from a resource, so it can differ by screen configuration. With 2
     * columns this returns a vertical two-column staggered grid; with 1 it returns the base
     * class's layout manager.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        mGridColumnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_big);
        if (mGridColumnCnt > 1){
            return new StaggeredGridLayoutManager(mGridColumnCnt, StaggeredGridLayoutManager.VERTICAL);
        } else {
            return super.onCreateLayoutManager();
        }
    }

    /**
     * The space is a pixel size read from a dimension resource, and the column count from
     * onCreateLayoutManager lets the decoration space each column. Tablets also get an offset
     * above the first row.
     */
    @Override
    protected SpaceItemDecoration onGetSpaceItemDecoration(){
        int mCellSpaceDp = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(mCellSpaceDp, mGridColumnCnt);
        itemDecoration.applyFirstTopOffset(UIUtils.isTablet(getContext()));
        return itemDecoration;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Only the search item is handled here, and it returns true to mark the event as consumed.
     * Every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_search:
                NaviUtils.showLibrarySearch(getHomeActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new HomeStoryAdapter(getActivity());
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
    }

    /**
     * The time is recorded after the base class has handled the response, so checkRefresh measures
     * from the last load that succeeded.
     */
    @Override
    public void onSuccess(BaseListResult<Story> response) {
        super.onSuccess(response);
        lastUpdateTime = DateUtils.getUTCTime();
    }

    /**
     * The visible rows are always rebound. A reload is only considered once an adapter exists.
     */
    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/home/newsfeed");

        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            checkRefresh();
        }
    }

    /**
     * Nothing happens if User.checkLogin returns false; the composer opens only for a signed-in
     * user.
     */
    @Override
    protected void onFabButtonClicked(FloatingActionButton fabButton) {
        if (User.checkLogin(getSupportActivity())){
            NaviUtils.showNewsfeedComposer(getHomeActivity());
        }
    }

    @Override
    protected String[] onSetBroadCastListener() {
        return new String[]{"com.nortaria.android.newsfeed.added"};
    }

    /**
     * The action is not inspected; any registered broadcast reloads the feed.
     */
    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        refresh();
    }

    // Reload when the list is older than 30 minutes
    private void checkRefresh() {
        // Example: with the last update at time T, activation at T plus 1,800,001 ms reloads the
        // list, but at exactly T plus 1,800,000 ms it does not, because the comparison is strict.
        if (DateUtils.getUTCTime() - lastUpdateTime > 1800000L) {
            // The timestamp is reset before the reload starts. Further activations then skip
            // reloading until another 30 minutes pass, even if this load fails.
            lastUpdateTime = DateUtils.getUTCTime();
            refresh();
        }
    }
}
