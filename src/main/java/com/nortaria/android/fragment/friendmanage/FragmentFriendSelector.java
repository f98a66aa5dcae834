/*
 * Lets the user pick a friend for a song, loading friends through FriendLoader into a
 * FriendSelectAdapter configured with a CHAT or SHARE mode. newInstance stores the mode and song
 * id in the arguments and attaches the caller's listener directly. onCreate restores both values
 * before the adapter is built. A pick, or the share-with-other-app action, closes this screen and
 * reports to the listener the friend, or null in the other-app case, together with the song id.
 */
package com.nortaria.android.fragment.friendmanage;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class FragmentFriendSelector extends DataLoaderRecyclerViewFragmentBase<Friend> implements FriendSelectAdapter.OnFriendSelectListener {
    private static final String PARAM_SONG_ID = "songId";
    private static final String PARAM_MODE = "mode";

    private long mSongId;
    private FriendSelectMode mMode;
    /**
     * Set only by newInstance and not kept in the arguments, so it is null in an instance rebuilt
     * from saved state. The callbacks check for null before using it.
     */
    private OnFriendSelectListener mListener;

    public static FragmentFriendSelector newInstance(FriendSelectMode mode, long songId, OnFriendSelectListener friendSelectListener) {
        FragmentFriendSelector f = new FragmentFriendSelector();
        Bundle bundle = new Bundle();
        // The mode is stored as its ordinal, and onCreate maps it back through values(). With the
        // current order 0 is CHAT and 1 is SHARE, so reordering the constants changes what stored
        // values mean.
        bundle.putInt(PARAM_MODE, mode.ordinal());
        bundle.putLong(PARAM_SONG_ID, songId);
        f.setArguments(bundle);
        f.setListener(friendSelectListener);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = FriendSelectMode.values()[getArguments().getInt(PARAM_MODE)];
        mSongId = getArguments().getLong(PARAM_SONG_ID);
    }

    private void setListener(OnFriendSelectListener listener) {
        mListener = listener;
    }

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

    /**
     * Relies on mMode already being set in onCreate. This fragment receives the adapter's pick and
     * share callbacks.
     */
    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        FriendSelectAdapter adapter = new FriendSelectAdapter(getContext(), mMode);
        adapter.setOnFriendSelectListener(this);
        return adapter;
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_nofriend;
    }

    /**
     * No-friend prompt whose button opens friend management, with the host cast to HomeActivity,
     * and logs an invite event.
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

    /**
     * The picker closes before the listener is told, so the listener acts from the screen
     * underneath.
     */
    @Override
    public void onSelected(Friend target) {
        getSupportActivity().closeTopContentFragment();
        if (mListener != null) {
            mListener.onFriendSelected(target, mSongId);
        }
    }

    /**
     * Passing a null friend tells the listener to share the song with another app instead of with
     * a friend.
     */
    @Override
    public void onShareWithOtherApp() {
        getSupportActivity().closeTopContentFragment();
        if (mListener != null) {
            mListener.onFriendSelected(null, mSongId);
        }
    }

    public enum FriendSelectMode {
        CHAT, SHARE
    }

    /**
     * Receives the outcome; friend is null when sharing with another app was chosen.
     */
    public interface OnFriendSelectListener {
        void onFriendSelected(@Nullable Friend friend, long songId);
    }
}
