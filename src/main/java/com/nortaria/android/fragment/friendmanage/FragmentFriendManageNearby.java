/*
 * Lists nearby users, fetched over HTTP with the current latitude and longitude. Nothing loads on
 * create; instead onContentViewCreated chooses between loading, a location-disabled prompt and a
 * location-not-found prompt. Both prompts reuse the dark empty layout by rewriting its two labels
 * and its button. Their buttons start a forced update on the shared AddressController with this
 * fragment as listener. The listener callbacks show loading, fall back to the not-found prompt, or
 * refresh the list once a position is found.
 */
package com.nortaria.android.fragment.friendmanage;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.friendmanage.FriendManageNearbyAdapter;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.response.UserNearbyListResponse;

public class FragmentFriendManageNearby extends HttpRecyclerViewFragmentBase<UserNearbyListResponse> implements AddressController.OnAddressUpdateListener {

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected boolean loadOnCreate() {
        return false;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new FriendManageNearbyAdapter(getContext());
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_friend_nearby);
    }

    /**
     * Coordinates are read when the request is built, so a refresh after onSuccess sends whatever
     * position AddressController then reports.
     */
    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putDouble("lat", AddressController.getCurrentLat(getContext()));
        params.putDouble("lng", AddressController.getCurrentLng(getContext()));
        return params;
    }

    @Override
    protected Class<UserNearbyListResponse> getClassType() {
        return UserNearbyListResponse.class;
    }

    /**
     * The user's location setting is checked first, then whether a position is already known. Data
     * loads only when both hold; otherwise the prompt for the failing check is shown.
     */
    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        boolean locationEnabled = SettingController.getLocationSetting(getContext());
        if (locationEnabled) {
            if (AddressController.getInstance().hasCurrentLocation(getContext())) {
                loadData();
            } else {
                showLocationNotFound();
            }
        } else {
            showUpdateSetting();
        }
    }

    @Override
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_dark;
    }

    /**
     * Left empty because showUpdateSetting or showLocationNotFound fills the labels and button,
     * depending on why the list is empty.
     */
    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // do nothing
    }

    /**
     * Prompt shown when location is turned off in settings. With fine location permission granted,
     * its button turns the setting on and starts a forced update; without the permission it only
     * requests it.
     */
    private void showUpdateSetting() {
        showEmptyView();
        View emptyView = getEmptyView();
        TextView txtLabel1 = (TextView) emptyView.findViewById(R.id.txtLabel1);
        TextView txtLabel2 = (TextView) emptyView.findViewById(R.id.txtLabel2);
        Button button1 = (Button) emptyView.findViewById(R.id.button1);

        txtLabel1.setText(R.string.empty_location_disabled_title);
        txtLabel2.setText(R.string.empty_location_disabled_message);
        button1.setText(R.string.empty_location_disabled_button);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    SettingController.setLocationSetting(getContext(), true);
                    AddressController.getInstance().setListener(FragmentFriendManageNearby.this).update(true);
                } else {
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });
    }

    /**
     * Prompt shown when no position is known, or when a lookup fails or lacks permission. Its
     * retry button starts another forced update with this fragment as listener.
     */
    private void showLocationNotFound() {
        View emptyView = getEmptyView();
        TextView txtLabel1 = (TextView) emptyView.findViewById(R.id.txtLabel1);
        TextView txtLabel2 = (TextView) emptyView.findViewById(R.id.txtLabel2);
        Button button1 = (Button) emptyView.findViewById(R.id.button1);

        txtLabel1.setText(R.string.empty_location_not_found_title);
        txtLabel2.setText(R.string.empty_location_not_found_message);
        button1.setText(R.string.button_retry);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressController.getInstance().setListener(FragmentFriendManageNearby.this).update(true);
            }
        });
    }

    /**
     * Every location callback checks isAdded, so a result that arrives after the fragment is
     * detached does not touch its views.
     */
    @Override
    public void onFailed() {
        if (isAdded()) {
            showLocationNotFound();
        }
    }

    @Override
    public void onSearching() {
        if (isAdded()) {
            showLoadingView();
        }
    }

    @Override
    public void onNoPermission() {
        if (isAdded()) {
            showLocationNotFound();
        }
    }

    /**
     * A position was found, so the list reloads and getParams picks up the new coordinates.
     */
    @Override
    public void onSuccess() {
        if (isAdded()) {
            refresh();
        }
    }
}
