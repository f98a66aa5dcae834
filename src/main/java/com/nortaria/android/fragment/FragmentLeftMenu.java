/*
 * Builds the side drawer as a fixed list of thirteen menu rows in a RecyclerView and keeps two of
 * them current. The notifications row shows the unread count from BadgeController, and the
 * settings row is marked when VersionController reports a new version. The POS_ constants are the
 * adapter positions of those rows, and they hold only because loadMenu adds the rows in exactly
 * that order. Member and session broadcasts rebind every row or just the profile row.
 */
package com.nortaria.android.fragment;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.LeftMenuAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.VersionController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.Menu;

public class FragmentLeftMenu extends RecyclerViewFragmentBase implements VersionController.OnVersionCheckListener, BadgeController.OnBadgeChangeListener {
    /**
     * Adapter positions of the rows added in loadMenu; changing the order of the adds there shifts
     * what each constant points at.
     */
    public final static int POS_MY_PROFILE = 0;
    public final static int POS_NOTIFICATIONS = 1;
    public final static int POS_LIBRARY = 2;
    public final static int POS_EQUALIZER = 3;
    public final static int POS_SLEEP_TIMER = 4;
    public final static int POS_RINGTONE_MAKER = 5;
    public final static int POS_METADATA_EDITOR = 6;
    public final static int POS_CONVERTER = 7;
    public final static int POS_FRIENDS = 8;
    public final static int POS_FRIEND_INVITE = 9;
    public final static int POS_SETTINGS = 10;
    public final static int POS_CONTACT_US = 11;
    public final static int POS_RATE_US = 12;

    public synchronized static FragmentLeftMenu newInstance() {
        return new FragmentLeftMenu();
    }

    @Override
    protected Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.CUSTOM;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LeftMenuAdapter(getContext());
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        getView().setBackgroundColor(getResources().getColor(R.color.left_drawer_background));
        loadMenu();
        // Starts the version check with this fragment as listener, so onNewVersionAvailable may
        // later mark the settings row.
        VersionController.getInstance().start(this);
        // Added here and removed in onDestroyView, so each created content view registers once and
        // stops receiving badge updates when its view is destroyed.
        BadgeController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        BadgeController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadMenu() {
        // The string array must have at least 13 entries; menus[i] is the label of row i, matching
        // the POS_ constants.
        String[] menus = getResources().getStringArray(R.array.left_menu);
        // Read once when the list is built; later changes arrive through
        // onNotificationBadgeChanged.
        String notiBadge = getNotificationBadgeString();
        getAdapter().add(new Menu(-1, false, menus[0], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_menu_notification_normal, false, menus[1], false, true, notiBadge, false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_menu_library_normal, false, menus[2], false, true, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_av_equalizer, false, menus[3], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_timer_white_24dp, false, menus[4], false, true, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_phonelink_ring_white_24dp, false, menus[5], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_mode_edit_white_24dp, false, menus[6], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_menu_converter_normal, false, menus[7], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_menu_friends_normal, false, menus[8], false, true, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_social_share, false, menus[9], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_menu_setting_normal, false, menus[10], false, true, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_communication_email, false, menus[11], false, false, "", false, true, false));
        getAdapter().add(new Menu(R.drawable.ic_rate_review_white_24dp, false, menus[12], false, false, "", false, true, false));
    }

    private void updateBadge() {
        String notiBadge = getNotificationBadgeString();
        ((Menu) getAdapter().getItem(POS_NOTIFICATIONS)).setBadge(notiBadge);
        // Only this one row is rebound, not the whole list.
        getAdapter().notifyItemChanged(POS_NOTIFICATIONS);
    }

    private void updateUserSessionView() {
        getAdapter().notifyItemChanged(POS_MY_PROFILE);
    }

    @Override
    public void onNewVersionAvailable() {
        // The settings row gets the letter N as its badge instead of a count.
        String badge = "N";
        ((Menu) getAdapter().getItem(POS_SETTINGS)).setBadge(badge);
        getAdapter().notifyItemChanged(POS_SETTINGS);
    }

    private String getNotificationBadgeString() {
        // A positive count becomes its decimal text, so 3 gives "3"; zero or a negative count
        // gives an empty badge.
        return BadgeController.getInstance().getNotificationBadgeCount() > 0 ? String.valueOf(BadgeController.getInstance().getNotificationBadgeCount()) : "";
    }

    @Override
    public void onFriendsPlayBadgeChanged(int friendsPlay) {

    }

    @Override
    public void onNotificationBadgeChanged(int notification) {
        // The passed count is not used; updateBadge reads the current value from BadgeController
        // again.
        updateBadge();
    }

    @Override
    public void onMessageBadgeChanged(int message) {

    }

    @Override
    protected String[] onSetBroadCastListener() {
        // The two action strings returned here are the only ones onBroadcastReceived acts on.
        return new String[]{"com.nortaria.android.member.updated", "com.nortaria.android.session.status.changed"};
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        if (action.equals("com.nortaria.android.member.updated")) {
            // A member update rebinds every row, not just the profile row.
            getAdapter().notifyDataSetChanged();
        } else if (action.equals("com.nortaria.android.session.status.changed")) {
            // A session change rebinds only the profile row at POS_MY_PROFILE.
            updateUserSessionView();
        }
    }
}
