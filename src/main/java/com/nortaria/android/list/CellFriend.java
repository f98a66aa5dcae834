/*
 * Binds friend rows from a ListAdapter of JSONObjects into row_friend: a name, a rounded photo, a
 * subtitle and a friend button whose behaviour FriendButtonHelper supplies. Only rows with mem_idx
 * above zero are clickable, and clicking one opens that member's profile; the other rows show
 * mem_phone in place of an address. When the button reports a status change, the row's JSONObject
 * is updated in place or removed from the adapter, so the next bind reflects the change.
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

public class CellFriend extends AbsCellWriter {

    Context context;
    ListAdapter adapter;

    public CellFriend(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        // A missing mem_idx is caught, and the row is then treated as not clickable.
        final JSONObject json = adapter.getItem(position);
        try {
            long mem_idx = json.getLong("mem_idx");
            // 회원 번호가 0보다 크면 클릭
            if (mem_idx > 0) return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        // The click position counts ListView header views but adapter items do not, so the headers
        // are subtracted; with one header, list position 3 reads adapter item 2. The parent must
        // be a ListView for this cast.
        JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());

        try {
            long mem_idx = json.getLong("mem_idx");
            if (mem_idx > 0) Lib.showUserInfo(context, mem_idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean onLongClick(AdapterView<?> parent, View convertView,
                               int position) {
        return false;
    }

    public void display(AdapterView<?> parent, int position, View convertView) {
        ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
        // Here position is already an adapter index, unlike in onClick.
        final JSONObject json = adapter.getItem(position);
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

            // Both branches use the rounded default profile photo, either alongside the URL or as
            // the image itself when mem_photo is empty.
            if (!mem_photo.equals("")) {
                ImageLoader.loadRounded(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
            } else {
                ImageLoader.loadRounded(context, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
            }

            if (mem_idx > 0) {
                wrapper.getSubTitleView().setText(Lib.getDisplayAddr(context, mem_country, mem_state, mem_city));

            } else {
                wrapper.getSubTitleView().setText(mem_phone);
            }

            // The mem_idx, mem_phone and status passed here are those of this bind. The JSONObject
            // is captured so the callback can change the item behind the row.
            FriendButtonHelper.setFriendButtonHandler(adapter.getContext(), wrapper.getButton1(), mem_idx, mem_phone, status, new FriendButtonHelper.FriendListener() {

                @Override
                public void onStatusChanged(String status) {
                    // Status N removes the item and refreshes the list. Any other status is
                    // written back into the JSONObject, so a later display passes the new status
                    // to the button.
                    if (status.equals("N")) {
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
