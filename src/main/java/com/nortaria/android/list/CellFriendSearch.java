/*
 * Binds friend-search result rows into the row_friend layout: a name, a photo, an address built by
 * Lib.getDisplayAddr and a friend button from FriendButtonHelper. Every row is clickable and opens
 * the profile for its mem_idx. A status change from the button is stored in the item's JSONObject
 * unless it is N. For N, both the item and its stored status are left as they were, and the row
 * stays in the list.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.FriendButtonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendSearch extends AbsCellWriter {

    Context context;
    ListAdapter adapter;

    public CellFriendSearch(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        return true;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        // Header views are subtracted because the click position counts them and adapter items do
        // not. The parent must be a ListView.
        final JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());

        try {
            long mem_idx = json.getLong("mem_idx");

            Lib.showUserInfo(context, mem_idx);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean onLongClick(AdapterView<?> parent, View convertView,
                               int position) {
        return false;
    }

    public void display(AdapterView<?> parent, int position, View convertView) {
        final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
        final JSONObject json = adapter.getItem(position);

        try {
            final long mem_idx = json.getLong("mem_idx");
            String mem_name = json.getString("mem_name");
            String mem_photo = json.getString("mem_photo");
            String mem_country = json.getString("mem_country");
            String mem_state = json.getString("mem_state");
            String mem_city = json.getString("mem_city");
            String status = json.getString("status");


            wrapper.getTitleView().setText(mem_name);
            // The URL goes to ImageLoader.load even when it is empty, with the rounded default
            // profile photo as the other argument.
            ImageLoader.load(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
            wrapper.getSubTitleView().setText(Lib.getDisplayAddr(context, mem_country, mem_state, mem_city));


            // An empty string is passed for the phone, so only mem_idx and status identify the row
            // here.
            FriendButtonHelper.setFriendButtonHandler(adapter.getContext(), wrapper.getButton1(), mem_idx, "", status, new FriendButtonHelper.FriendListener() {

                @Override
                public void onStatusChanged(String status) {
                    // Writing the new status back keeps it for the next bind of this row; the list
                    // itself is not refreshed here.
                    if (!status.equals("N")) {
                        try {
                            json.put("status", status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public int getLayoutResource(int position) {
        return R.layout.row_friend;
    }


    @Override
    public void refreshSection() {
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearSection() {
    }
}
