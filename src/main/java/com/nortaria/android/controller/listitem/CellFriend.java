/*
 * Binds friend rows from JSON objects and routes taps to a member profile. A row with a positive
 * mem_idx counts as a member. It is clickable, opens that member's profile on tap and shows a
 * country/state/city line. Other rows show the phone number instead and are not clickable. display
 * also loads a rounded photo and hands the row's button to FriendButtonHelper with mem_idx, phone
 * and status. The helper's status callback either drops the row from the adapter or writes the new
 * status back into the same JSON object, so later redraws reflect it.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.FriendButtonHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriend extends AbsCellWriter {

    Context context;
    ListAdapter adapter;

    public CellFriend(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public boolean isClickable(int position) {
        // A missing or non-numeric mem_idx lands in the catch and leaves this false, so such rows
        // are not clickable.
        boolean isVisible = false;
        JSONObject json = adapter.getItem(position);
        try {
            if (json.getLong("mem_idx") > 0)
                isVisible = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isVisible;
    }

    @Override
    public void onClick(AdapterView<?> parent, View view, int position) {

        // The tapped position counts the list's header views, so the header count is subtracted to
        // get the adapter index; for example, with one header, tap position 3 reads item 2.
        JSONObject json = adapter.getItem(position
                - ((ListView) parent).getHeaderViewsCount());
        try {
            Long mem_idx = json.getLong("mem_idx");
            // The mem_idx check is repeated here, so a tap that still arrives for a non-member row
            // opens nothing.
            if (mem_idx > 0) {
                NaviUtils.showUserInfo(context, mem_idx);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(AdapterView<?> parent, View view, int position) {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public void refreshSection() {
    }

    @Override
    public void clearSection() {

    }

    @Override
    public int getLayoutResource(int position) {
        return R.layout.row_friend;
    }

    @Override
    public void display(AdapterView<?> parent, int position, View convertView) {
        final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
        final JSONObject json = adapter.getItem(position);
        // Every key read below must be present. One missing key throws and skips the rest of the
        // binding, including the button handler.
        try {
            Long mem_idx = json.getLong("mem_idx");
            String mem_name = json.getString("mem_name");
            String mem_photo = json.getString("mem_photo");
            String mem_phone = json.getString("mem_phone");

            String mem_country = json.getString("mem_country");
            String mem_state = json.getString("mem_state");
            String mem_city = json.getString("mem_city");

            String status = json.getString("status");

            wrapper.getTitleView().setText(mem_name);

            // An empty mem_photo skips the remote load and shows only the default profile image.
            if (!mem_photo.equals("")) {
                ImageLoadController.loadRounded(context, mem_photo,
                        CommonUtils.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            } else {
                ImageLoadController.loadRounded(context,
                        CommonUtils.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            }

            // Members get a location line built from country, state and city, while non-members,
            // who have no profile, are identified by phone number.
            if (mem_idx > 0) {
                wrapper.getSubTitleView().setText(
                        CommonUtils.getDisplayAddr(context, mem_country, mem_state, mem_city));
            } else {
                wrapper.getSubTitleView().setText(mem_phone);
            }

            FriendButtonHelper.setFriendButtonHandler(adapter.getContext(),
                    wrapper.getButton1(), mem_idx, mem_phone, status,
                    new FriendButtonHelper.FriendListener() {

                        @Override
                        public void onStatusChanged(String status) {
                            // Status "N" removes this row's own JSON object from the adapter and
                            // refreshes the list. Any other status is stored on the object the
                            // callback captured, so the next display passes it back to the helper.
                            if (status.equals("N")) {
                                // remove item
                                adapter.remove(json);
                                adapter.notifyDataSetChanged();
                            } else {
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

    @Override
    public int getSectionCount() {
        return 0;
    }

}
