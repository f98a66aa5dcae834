/*
 * Binds rows of a ListAdapter of JSONObjects into the row_follower layout, showing a name and a
 * photo. A row click opens the profile for the item's follower_idx, while a tap on the photo opens
 * the profile for its mem_idx, so the row and its photo can lead to different profiles.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendsList extends AbsCellWriter {
    final int PROGRESS_MAX = 200;

    Context context;
    ListAdapter adapter;

    public CellFriendsList(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        return true;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        final JSONObject json = adapter.getItem(position);

        try {
            // The item must carry follower_idx; without it, the JSONException is printed and the
            // click does nothing.
            long follower_idx = json.getLong("follower_idx");

            Lib.showUserInfo(context, follower_idx);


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
        final JSONObject json = (JSONObject) adapter.getItem(position);

        try {
            final long mem_idx = json.getLong("mem_idx");

            String mem_photo = json.getString("mem_photo");
            String mem_name = json.getString("mem_name");


            wrapper.getLabelView1().setText(mem_name);
            // The non-rounded default profile photo is passed along with the URL, which goes to
            // ImageLoader even when empty.
            ImageLoader.load(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, false), wrapper.getPicView());

            // The listener is set on every bind, so a recycled view's photo opens this row's
            // mem_idx and not the one it showed before.
            wrapper.getPicView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Lib.showUserInfo(context, mem_idx);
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
        return R.layout.row_follower;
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
