/*
 * Lists the signed-in user's notifications in a dark recycler view filled by NotificationsLoader,
 * and shows a fixed message when there are none. TaskSetNotificationRead marks them read when the
 * content view is first created. It runs again each time the fragment becomes active while content
 * is showing. The registered new-notification broadcast triggers refresh, so newly arrived items
 * load without leaving the screen.
 */
package com.nortaria.android.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.android.R;
import com.nortaria.android.adapters.NotificationsAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.task.TaskSetNotificationRead;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.NotificationsLoader;
import com.nortaria.android.models.Notification;
import com.nortaria.library.utils.UIUtils;

public class FragmentNotifications extends DataLoaderRecyclerViewFragmentBase<Notification> {
	
	public static synchronized FragmentNotifications newInstance() {
		return new FragmentNotifications();
	}

	@Override
	protected boolean isNeedLogin() {
		return true;
	}
	
	@Override
	protected String onSetTitle() {
		return getString(R.string.title_notification);
	}
	
	@Override
	protected Loader onGetLoader() {
		return new NotificationsLoader(getContext());
	}
	
	
	
	@Override
	protected RecyclerViewFragmentBase.Theme getTheme() {
		return RecyclerViewFragmentBase.Theme.DARK;
	}

	@Override
	protected RecyclerViewAdapterBase onCreateAdapter() {
		return new NotificationsAdapter(getContext());
	}

	@Override
	protected String emptyMessage() {
		return getString(R.string.empty_no_notifications);
	}
	
	
	@Override
	protected void onContentViewCreated() {
		super.onContentViewCreated();
		
		// Only left and right padding is set, using UIUtils.getPixelSize for 10; top and bottom
		// stay zero.
		int padding = UIUtils.getPixelSize(getActivity(), 10);
		getRecyclerView().setPadding(padding, 0, padding, 0);
		new TaskSetNotificationRead().execute();
	}
	
	@Override
	protected void onBecomeActive() {
		super.onBecomeActive();
		// Nothing is marked read while the content view is not visible.
		if(isContentViewVisible())
			new TaskSetNotificationRead().execute();
	}
	
	@Override
	protected void refresh() {
		super.refresh();
	}
	
	@Override
	protected String[] onSetBroadCastListener() {
		return new String[] {
				"com.nortaria.android.notification.new"
		};
	}
	
	@Override
	protected void onBroadcastReceived(String action, Bundle data) {
		super.onBroadcastReceived(action, data);
		// Each received broadcast runs the base handling first, then reloads the list.
		refresh();
	}

}
