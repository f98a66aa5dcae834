/*
 * Deprecated picker created from a song's id, title and artist passed as arguments. Its
 * share-with-other-app action replaces this screen with the share-link screen for that song id.
 */
package com.nortaria.android.fragment.friendmanage;

import android.os.Bundle;

import com.nortaria.android.fragment.FragmentMusicShareOtherApp;
import com.nortaria.android.models.Friend;

@Deprecated
public class FragmentFriendSelectToShare extends AbstractFragmentFriendSelect {
    private static final String PARAM_SONGID = "SONGID";
    private static final String PARAM_TITLE = "TITLE";
    private static final String PARAM_ARTIST = "ARTIST";
    private long mSongId;
    private String mTitle;
    private String mArtist;

    public static FragmentFriendSelectToShare newInstance(long songId, String title, String artist) {
        FragmentFriendSelectToShare f = new FragmentFriendSelectToShare();
        Bundle bundle = new Bundle();
        bundle.putLong(PARAM_SONGID, songId);
        bundle.putString(PARAM_TITLE, title);
        bundle.putString(PARAM_ARTIST, artist);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, so the fragment has to be created through newInstance;
        // otherwise getArguments returns null.
        mSongId = getArguments().getLong(PARAM_SONGID);
        mTitle = getArguments().getString(PARAM_TITLE);
        mArtist = getArguments().getString(PARAM_ARTIST);
    }

    @Override
    protected boolean displayEmptyView() {
        return false;
    }

    @Override
    protected void onFriendSelected(Friend target) {
    }

    @Override
    public void onShareWithOtherApp() {
        // Closes this picker first, then adds the share screen for the song under the tag
        // share_link.
        getSupportActivity().closeTopContentFragment();
        getSupportActivity().addContentFragment(FragmentMusicShareOtherApp.newInstance(mSongId), "share_link");
    }
}
