/*
 * Shows the signed-in user's friends in a dark list. A HomeFriendsLoader fetches the items and a
 * HomeFriendsAdapter binds them, and both are created by the loader-backed list base class. When
 * there are no friends, an empty view offers a button that opens friend management. The list
 * reloads on any of its two broadcast actions, and it only rebinds existing rows each time it
 * becomes active. A horizontal inset is added to every cell once the content view exists.
 */
package com.nortaria.android.fragment.home;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.home.HomeFriendsAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.home.HomeFriendsLoader;
import com.nortaria.android.models.HomeFriend;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.List;

public class FragmentHomeFriends extends DataLoaderRecyclerViewFragmentBase<HomeFriend> {

    /**
     * Cell inset in dp. It is converted to pixels for the current screen before use, so the gap
     * looks the same on every display density.
     */
    private final int CELL_SPACE = 10;          //dp
    /**
     * Holds the value UIUtils.getPixelSize returns for CELL_SPACE. It is set in
     * onContentViewCreated and passed to the item decoration.
     */
    private int mCellSpaceDp;

    public static synchronized FragmentHomeFriends newInstance() {
        FragmentHomeFriends fragment = new FragmentHomeFriends();
        return fragment;
    }

    /**
     * Returns true, so the base class treats this list as one that needs a signed-in user.
     */
    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_friends);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected Loader onGetLoader() {
        return new HomeFriendsLoader(getActivity());
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new HomeFriendsAdapter(getActivity());
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_dark;
    }

    /**
     * Fills the shared dark empty layout with the friends-specific title, message and button
     * label. The button opens friend management through the hosting HomeActivity and logs an
     * "invite friend" event under the "/home/friends" page path.
     */
    @Override
    protected void onEmptyViewCreated(View view) {
        Button btnEmpty = (Button) view.findViewById(R.id.button1);
        ((TextView) view.findViewById(R.id.txtLabel1)).setText(R.string.empty_homefriends_title);
        ((TextView) view.findViewById(R.id.txtLabel2)).setText(R.string.empty_homefriends_message);
        btnEmpty.setText(R.string.empty_homefriends_button);
        btnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviUtils.showFriendManage((HomeActivity) getActivity());
                CommonUtils.setLogEvent(getActivity(), "/home/friends", "invite friend", "");
            }
        });
    }

    /**
     * Runs after the base class has built the list, because the decoration is attached to the
     * recycler view that the base class exposes.
     */
    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        mCellSpaceDp = UIUtils.getPixelSize(getActivity(), CELL_SPACE);
        getRecyclerView().addItemDecoration(new SpacesItemDecoration(mCellSpaceDp));
    }

    /**
     * Rebinding with notifyDataSetChanged redraws the rows already loaded, without fetching again.
     * The null check covers activation before an adapter exists.
     */
    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
        CommonUtils.setLogPageView(getActivity(), "/home/friends");
    }

    /**
     * Puts the given pixel space on the left and right of every cell and nothing above or below.
     * All spacing is therefore horizontal.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = 0;
            outRect.top = 0;

        }
    }

    /**
     * Adds nothing to the base class; it only passes the loaded list through to the base handling.
     */
    @Override
    public void onLoadFinished(Loader<List<HomeFriend>> loader, List<HomeFriend> data) {
        super.onLoadFinished(loader, data);
    }

    /**
     * Either action, a friend update or a change of the current song, leads to a full refresh.
     */
    @Override
    protected String[] onSetBroadCastListener() {
        return new String[]{"com.nortaria.android.friend.updated", "com.nortaria.android.music.current"};
    }

    /**
     * Ignores which action arrived and reloads the whole list after the base handling has run.
     */
    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        refresh();
    }
}
