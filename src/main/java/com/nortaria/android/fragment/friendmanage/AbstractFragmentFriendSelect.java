/*
 * Base for a deprecated friend picker. It loads the user's friends through FriendLoader into a
 * dark list that requires login. Each pick reported by the adapter listener is passed to the
 * subclass hook onFriendSelected. When there are no friends, a no-friend layout is shown, and its
 * button leads to friend management.
 */
package com.nortaria.android.fragment.friendmanage;

import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.FriendSelectAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.loader.FriendLoader;
import com.nortaria.android.models.Friend;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

/**
 * Subclasses supply onFriendSelected and the listener's onShareWithOtherApp; everything else about
 * loading and display is fixed here.
 */
@Deprecated
public abstract class AbstractFragmentFriendSelect extends DataLoaderRecyclerViewFragmentBase<Friend> implements FriendSelectAdapter.OnFriendSelectListener {
    @Override
    protected String onSetTitle() {
        return getString(R.string.title_select_friend);
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected Loader onGetLoader() {
        return new FriendLoader(getContext());
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return null;
    }


    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_nofriend;
    }

    /**
     * Fills the no-friend layout's two labels and button. The button opens friend management and
     * logs an invite event. getActivity is cast to HomeActivity, so the screen has to be hosted by
     * that activity.
     */
    @Override
    protected void onEmptyViewCreated(View view) {
        Button btnEmpty = (Button) view.findViewById(R.id.button1);
        TextView txtEmpty1 = (TextView) view.findViewById(R.id.txtLabel1);
        TextView txtEmpty2 = (TextView) view.findViewById(R.id.txtLabel2);
        txtEmpty1.setText(R.string.empty_inbox_title);
        txtEmpty2.setText(R.string.empty_inbox_message);
        btnEmpty.setText(R.string.empty_homefriends_button);
        btnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviUtils.showFriendManage((HomeActivity) getActivity());
                CommonUtils.setLogEvent(getActivity(), "/friendselect", "invite friend", "");
            }
        });
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

    }

    /**
     * Adapter callback that hands the tapped friend to the subclass, so each concrete screen
     * decides what a pick means.
     */
    @Override
    public void onSelected(Friend target) {
        onFriendSelected(target);
    }

    abstract protected void onFriendSelected(Friend target);
}
