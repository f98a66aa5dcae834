/*
 * Builds the home screen: a tab pager with a custom toolbar on top. The order and keys of the tabs
 * come from SettingDesignMenuController. getTabFragment turns a position into a new screen, and
 * getTabFragmentPosition turns an existing screen back into its current position, so these two
 * mappings must cover the same keys. The toolbar buttons open the equalizer, the friends list, the
 * inbox or the side menu. Badge counts from BadgeController and the upgrade state from
 * VersionController drive the toolbar indicators. The badge listener is added when the content
 * view is created and removed in onDestroyView. The version check runs only while the screen is
 * resumed with its content showing, and it stops when the screen becomes inactive.
 */
package com.nortaria.android.fragment.home;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.VersionController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.setting.SettingDesignMenuController;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;
import com.nortaria.android.fragment.chat.FragmentHomeInbox;
import com.nortaria.android.fragment.library.FragmentLibraryAlbum;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.fragment.library.FragmentLibraryArtistList;
import com.nortaria.android.fragment.library.FragmentLibraryFolder;
import com.nortaria.android.fragment.library.FragmentLibraryGenre;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylist;
import com.nortaria.android.models.HomeMenu;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

public class FragmentHomeLibrary extends TabLayoutFragmentBase implements View.OnClickListener, VersionController.OnVersionCheckListener, BadgeController.OnBadgeChangeListener, SettingDesignMenuController.OnMenuChangeListener {

    /**
     * Toolbar views. They are looked up in onContentViewCreated and stay null until then, so the
     * badge checks must not run before that method.
     */
    ImageButton mBtnDrawer;
    ImageButton mBtnEqualizer;
    ImageButton mBtnFriendPlay, mBtnInbox;
    Button mBtnNotiNew;
    TextView mTxtInboxBadge, mTxtFriendPlayBadge;

    public static FragmentHomeLibrary newInstance() {
        return new FragmentHomeLibrary();
    }

    /**
     * Asks for permission to read external storage, which the library tabs need to list local
     * media.
     */
    @Override
    protected String[] onGetPermissions() {
        LogUtils.log("test:onGetPermissions");
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected boolean setHomeAsUpIndicator() {
        return false;
    }

    /**
     * Tab titles come from the same controller, in the same order, that getTabFragment indexes by
     * position, so each title lines up with its screen.
     */
    @Override
    protected String[] getTabTitles() {
        return SettingDesignMenuController.getInstance().getTitleArray();
    }

    /**
     * Reads the menu entry at this position and builds a new screen for its key. Only seven keys
     * are checked, so any other key, the genre key included, falls through to
     * FragmentLibraryGenre. For example, if the user has moved the album tab to position 0, then
     * position 0 yields a FragmentLibraryAlbum.
     */
    @Override
    protected FragmentBase getTabFragment(int position) {
        HomeMenu homeMenu = SettingDesignMenuController.getInstance().getArray()[position];
        return homeMenu.getKey().equals(getString(R.string.tabs_home_trending_key))
                ? new FragmentHomeTrending()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_story_key))
                ? new FragmentHomeStory()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_songs_key))
                ? new FragmentLibraryAllSongs()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_playlist_key))
                ? new FragmentLibraryPlaylist()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_folder_key))
                ? new FragmentLibraryFolder()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_artist_key))
                ? new FragmentLibraryArtistList()
                : homeMenu.getKey().equals(getString(R.string.tabs_home_album_key))
                ? new FragmentLibraryAlbum()
                : new FragmentLibraryGenre();
    }

    /**
     * The inverse of getTabFragment: it reports the current menu position of the key that matches
     * the screen's class. After the user reorders the tabs, an existing screen reports its new
     * index. Any object that matches none of these classes is left to the base class.
     */
    @Override
    protected int getTabFragmentPosition(Object object) {
        return object instanceof FragmentHomeTrending
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_trending_key))
                : object instanceof FragmentHomeStory
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_story_key))
                : object instanceof FragmentLibraryAllSongs
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_songs_key))
                : object instanceof FragmentLibraryPlaylist
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_playlist_key))
                : object instanceof FragmentLibraryFolder
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_folder_key))
                : object instanceof FragmentLibraryArtistList
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_artist_key))
                : object instanceof FragmentLibraryAlbum
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_album_key))
                : object instanceof FragmentLibraryGenre
                ? SettingDesignMenuController.getInstance().getMenuPosition(getString(R.string.tabs_home_genre_key))
                : super.getTabFragmentPosition(object);
    }

    /**
     * Tablets keep the base tab mode; phones switch to scrollable tabs so that all the configured
     * tabs fit.
     */
    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        if (!UIUtils.isTablet(getContext())) {
            getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // The toolbar_home layout is added to the toolbar at full width and height. Its content
        // insets are set to zero so the layout reaches both edges.
        View customToolbar = View.inflate(getContext(), R.layout.toolbar_home, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        getToolbar().addView(customToolbar, lp);
        getToolbar().setContentInsetsAbsolute(0, 0);

        mBtnEqualizer = (ImageButton) customToolbar.findViewById(R.id.btnEqualizer);
        mBtnFriendPlay = (ImageButton) customToolbar.findViewById(R.id.btnFriendPlay);
        mBtnInbox = (ImageButton) customToolbar.findViewById(R.id.btnInbox);
        mBtnDrawer = (ImageButton) customToolbar.findViewById(R.id.ic_drawer);
        mBtnNotiNew = (Button) customToolbar.findViewById(R.id.ic_new);
        mTxtInboxBadge = (TextView) customToolbar.findViewById(R.id.txtInboxBadge);
        mTxtFriendPlayBadge = (TextView) customToolbar.findViewById(R.id.txtFriendPlayBadge);

        mBtnEqualizer.setOnClickListener(this);
        mBtnFriendPlay.setOnClickListener(this);
        mBtnInbox.setOnClickListener(this);
        mBtnDrawer.setOnClickListener(this);
        mBtnNotiNew.setOnClickListener(this);
        // The listener is registered before the three checks. The checks then show the current
        // counts straight away, and later changes arrive through the badge callbacks.
        BadgeController.getInstance().addListener(this);
        checkNotiBadge();
        checkInboxBadge();
        checkFriendPlayBadge();
        // Registers this screen to hear about changes to the tab order, which
        // onMenuSequenceChanged handles.
        SettingDesignMenuController.getInstance().setListener(this);
    }

    /**
     * The version check starts only when the content view is visible. The notification indicator
     * is then checked again, since counts or upgrade state may have changed while the screen was
     * away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isContentViewVisible()) {
            VersionController.getInstance().start(this);
            checkNotiBadge();
        }
    }

    /**
     * Clears the app's posted notifications each time the home screen becomes active.
     */
    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        NotificationUtil.cancel(getContext());
    }

    /**
     * The version check is stopped before the base class deactivates the screen, which pairs it
     * with the start in onResume.
     */
    @Override
    protected void onBecomeInActive() {
        VersionController.getInstance().stop(this);
        super.onBecomeInActive();
    }

    /**
     * Removes the badge listener added in onContentViewCreated, so no callback reaches the toolbar
     * views after they are gone.
     */
    @Override
    public void onDestroyView() {
        BadgeController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Views are compared by identity with the stored buttons. The friends list and the inbox are
     * pushed as content screens under their keys, while both the drawer button and the "new"
     * button open the left menu.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mBtnEqualizer)) {
            NaviUtils.showEqualizer(getHomeActivity());
        } else if (v.equals(mBtnFriendPlay)) {
            getHomeActivity().addContentFragment(FragmentHomeFriends.newInstance(), FragmentHomeContent.FRIEND_PLAY);
        } else if (v.equals(mBtnInbox)) {
            getHomeActivity().addContentFragment(FragmentHomeInbox.newInstance(), FragmentHomeContent.INBOX);
        } else if (v.equals(mBtnDrawer) || v.equals(mBtnNotiNew)) {
            getHomeActivity().showLeftMenu();
        }

    }

    /**
     * The three badge callbacks ignore the count they are passed and read the current count from
     * BadgeController again.
     */
    @Override
    public void onFriendsPlayBadgeChanged(int friendsPlay) {
        checkFriendPlayBadge();
    }

    @Override
    public void onNotificationBadgeChanged(int notification) {
        checkNotiBadge();
    }

    @Override
    public void onMessageBadgeChanged(int message) {
        checkInboxBadge();
    }

    /**
     * The "new" button is shown when there are unread notifications or an upgrade is needed. For
     * example, 0 notifications with a pending upgrade still shows it, and it is hidden only when
     * both are absent.
     */
    private void checkNotiBadge() {
        //New Icon
        if (BadgeController.getInstance().getNotificationBadgeCount() > 0 || VersionController.getInstance().isNeedUpgrade()) {
            mBtnNotiNew.setVisibility(View.VISIBLE);
        } else {
            mBtnNotiNew.setVisibility(View.GONE);
        }
    }


    /**
     * A count of 3 shows the text "3". A count of zero or below hides the badge completely instead
     * of showing "0".
     */
    private void checkInboxBadge() {
        int badge = BadgeController.getInstance().getMessageBadgeCount();
        if (badge > 0) {
            mTxtInboxBadge.setText("" + badge);
            mTxtInboxBadge.setVisibility(View.VISIBLE);
        } else {
            mTxtInboxBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Works the same way as the inbox badge, but uses the friends-play count and its own badge
     * view.
     */
    private void checkFriendPlayBadge() {
        int badge = BadgeController.getInstance().getFriendsPlayBadgeCount();
        if (badge > 0) {
            mTxtFriendPlayBadge.setText("" + badge);
            mTxtFriendPlayBadge.setVisibility(View.VISIBLE);
        } else {
            mTxtFriendPlayBadge.setVisibility(View.GONE);
        }

    }


    /**
     * Called when the version check finds a newer version. It re-runs the indicator check, which
     * now sees the upgrade need.
     */
    @Override
    public void onNewVersionAvailable() {
        LogUtils.log("onNewVersionAvailable");
        checkNotiBadge();
    }

    /**
     * When the tab order changes, the base class is asked to update the pager. It then relies on
     * the titles, getTabFragment and getTabFragmentPosition to reflect the new order.
     */
    @Override
    public void onMenuSequenceChanged() {
        notifyDataSetChanged();
    }
}
