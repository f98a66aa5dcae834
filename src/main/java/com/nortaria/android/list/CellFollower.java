/*
 * Binds follower rows of a ListAdapter: each item is a JSONObject whose mem_name and mem_photo
 * fill the row_follower layout. A row click and a photo tap both open a user profile through
 * Lib.showUserInfo. Which id is opened depends on the adapter mode: HTTP_FOLLOWER_LIST uses
 * follower_idx, and any other mode uses mem_idx. The class keeps no section or cached state, so
 * its section and clear hooks are empty.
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

public class CellFollower extends AbsCellWriter {
    final int PROGRESS_MAX = 200;

    Context context;
    ListAdapter adapter;

    public CellFollower(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        return true;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        JSONObject json = adapter.getItem(position);

        try {
            // The mode is read at click time rather than stored, so the id chosen follows the
            // adapter's current mode.
            if (adapter.getMode() == ListAdapter.ListMode.HTTP_FOLLOWER_LIST) {
                long follower_idx = json.getLong("follower_idx");
                Lib.showUserInfo(context, follower_idx);
            } else {

                long mem_idx = json.getLong("mem_idx");
                Lib.showUserInfo(context, mem_idx);
            }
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
        // Every key read below must be present; a missing one throws JSONException, which is
        // printed and leaves the later views of this recycled row unchanged.
        final JSONObject json = (JSONObject) adapter.getItem(position);

        try {
            final long follower_idx = json.getLong("follower_idx");

            String mem_photo = json.getString("mem_photo");
            String mem_name = json.getString("mem_name");
            final long mem_idx = json.getLong("mem_idx");

            wrapper.getLabelView1().setText(mem_name);
            // An empty mem_photo loads the non-rounded default profile photo in place of a URL;
            // otherwise the URL is passed along with ic_default_user_square.
            if (!mem_photo.equals("")) {
                ImageLoader.load(context, mem_photo, R.drawable.ic_default_user_square, wrapper.getPicView());
            } else {
                ImageLoader.load(context, Lib.getUserDefaultProfilePhoto(context, false), wrapper.getPicView());
            }

            // The listener is set on every bind, so it replaces the one left from the row this
            // recycled view showed before and captures this row's ids.
            wrapper.getPicView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (adapter.getMode() == ListAdapter.ListMode.HTTP_FOLLOWER_LIST) {
                        Lib.showUserInfo(context, follower_idx);
                    } else {
                        Lib.showUserInfo(context, mem_idx);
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
