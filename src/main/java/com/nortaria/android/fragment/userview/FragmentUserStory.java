/*
 * Lists a user's stories fetched from the user newsfeed URL with mem_idx, parsed as
 * StoryListResponse and shown by UserStoryAdapter. The user id travels from newInstance through
 * the fragment arguments to onCreate. The floating button appears only on the signed-in user's own
 * list. Items are spaced by the pixel size for 10 instead of the default divider. The list reloads
 * whenever the newsfeed-added broadcast arrives.
 */
package com.nortaria.android.fragment.userview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.userview.UserStoryAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.response.StoryListResponse;
import com.nortaria.library.utils.UIUtils;

public class FragmentUserStory extends HttpRecyclerViewFragmentBase<StoryListResponse> {

    private long mUserId;

    private final static String PARAM_NAME = "userid";

    /**
     * Arguments outlive fragment recreation, so the id is restored without extra saving.
     */
    public static synchronized FragmentUserStory newInstance(long idx) {
        FragmentUserStory fragment = new FragmentUserStory();
        Bundle param = new Bundle();
        param.putLong(PARAM_NAME, idx);
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getArguments().getLong(PARAM_NAME);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected boolean useFabButton() {
        // Compares the shown user with the current member's id, so the button shows only on one's
        // own story list.
        return mUserId == User.getUserIDX();
    }

    @Override
    protected Class<StoryListResponse> getClassType() {
        return StoryListResponse.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_user_newsfeed);
    }

    @Override
    protected Bundle getParams() {
        Bundle param = new Bundle();
        param.putLong("mem_idx", mUserId);
        // The request uses the key mem_idx, while the arguments use userid.
        return param;
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.LIGHT;
    }

    @Override
    protected boolean useDefaultDivider() {
        // Turned off because onContentViewCreated sets cell spacing in its place.
        return false;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new UserStoryAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_user_story);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // The true flag is passed to the base class as given.
        setCellSpacing(UIUtils.getPixelSize(getContext(), 10), true);
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // Registers this one action with the base class's broadcast handling.
        return new String[]{"com.nortaria.android.newsfeed.added"};
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        // Any broadcast that is received reloads the whole list after the base class has handled
        // it.
        this.refresh();
    }
}
