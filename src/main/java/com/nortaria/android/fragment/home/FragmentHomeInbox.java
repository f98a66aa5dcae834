/*
 * Shows the signed-in user's inbox as a dark-themed list that the base fragment fills through
 * HomeInboxLoader under loader id 10, and getInstance always hands back the same fragment. During
 * layout it adds equal side spacing to each row and installs an empty view. The divider margins
 * reuse that spacing, so they read 0 until onContentViewLayout has run. Becoming active logs a
 * page view and redraws the rows. Any of three broadcasts reloads the list, and the floating
 * button opens a friend picker to start a chat.
 */
package com.nortaria.android.fragment.home;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.home.HomeInboxAdapter;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.home.HomeInboxLoader;
import com.nortaria.android.models.Inbox;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class FragmentHomeInbox extends DataLoaderRecyclerViewFragmentBase<Inbox> {
    /**
     * Created lazily inside the class-locked getInstance, so every caller shares one fragment and
     * one loaded state.
     */
    static FragmentHomeInbox sInstance;
    /**
     * Converted by CommonUtils.getPixelSize into mCellSpaceDp, which serves as both the item side
     * inset and the divider margin.
     */
    private final int CELL_SPACE = 10;
    private int mCellSpaceDp;

    public static synchronized FragmentHomeInbox getInstance() {
        if (sInstance == null)
            sInstance = new FragmentHomeInbox();
        return sInstance;
    }

    @Override
    protected int getLoaderId() {
        // Loader ids identify loaders within one LoaderManager, so this value must not collide
        // with another loader on the same manager.
        return 10;
    }

    @Override
    protected boolean isNeedLogin() {
        CommonUtils.log("isNeedLogin:" + "true");
        return true;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_inbox);
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new HomeInboxAdapter(getActivity());
    }

    @Override
    protected Loader onGetLoader() {
        return new HomeInboxLoader(getActivity());
    }

    @Override
    protected void onContentViewLayout() {
        super.onContentViewLayout();
        // The spacing has to be computed before the decoration is built, because
        // SpacesItemDecoration copies the value once and never rereads it.
        mCellSpaceDp = CommonUtils.getPixelSize(getActivity(), CELL_SPACE);
        getRecyclerView().addItemDecoration(new SpacesItemDecoration(mCellSpaceDp));

        // setEmptyView returns the inflated layout, so its labels and image are filled here and
        // not in the layout file.
        View empty_view = setEmptyView(R.layout.view_empty_inbox);
        TextView label1 = (TextView) empty_view.findViewById(R.id.txtLabel1);
        TextView label2 = (TextView) empty_view.findViewById(R.id.txtLabel2);
        label1.setText(R.string.empty_inbox_title);
        label2.setText(R.string.empty_inbox_message);

        ImageView picView = (ImageView) empty_view.findViewById(R.id.picView);
        ImageButton btnPlay = (ImageButton) empty_view.findViewById(R.id.btnPlay);
        // Loads a fixed remote image into picView, and the play button below opens a player for a
        // fixed video id.
        ImageLoadController.load(getContext(), "https://i.ytimg.com/vi/_1Mr4BPXDyM/hqdefault.jpg", picView);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviUtils.showYoutubePlayer(getContext(), "_1Mr4BPXDyM");
            }
        });
    }

    @Override
    protected int onSetDividerLeftMargin() {
        return mCellSpaceDp;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mCellSpaceDp;
    }

    // RecyclerView Cell Decorator
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        /**
         * Gives each item space pixels on the left and right and none at the top or bottom; for
         * example, space 30 leaves each row inset 30 pixels from both sides.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = 0;
            outRect.top = 0;
        }
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/home/chat");
        // The adapter can be null if the fragment turns active before the base class has made it;
        // notifyDataSetChanged only rebinds the existing rows and does not reload.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items other fragments put into the shared menu, so the base class starts from
        // an empty menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean useFabButton() {
        return true;
    }

    @Override
    protected void onFabButtonClicked(FloatingActionButton fab) {
        // The cast needs the host to be HomeActivity; any other host throws ClassCastException
        // here.
        NaviUtils.showFriendSelectorForChat((HomeActivity) getContext());
        CommonUtils.setLogEvent(getActivity(), "/home/inbox", "new>click", "");
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // Registers these three actions, and onBroadcastReceived reloads for every one of them.
        return new String[]{
                "com.nortaria.android.message.new",
                "com.nortaria.android.badge.message.updated",
                "com.nortaria.android.friend.updated"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {
        super.onBroadcastReceived(action, bundle);
        // Reloads no matter which action came or what the bundle holds.
        refresh();
    }
}
