/*
 * Binds a single-choice list of friends into row_default_light, showing a name, a rounded photo
 * and a radio button while hiding the subtitle and the button. Choosing a row, by a row click or
 * through its radio button, records it as the adapter's selected index and redraws the list. It
 * then opens a chat with that friend and finishes the hosting activity. If the adapter carries a
 * Bundle whose ACTION is SHARE, the song named by SONG_ID is first shared with the friend through
 * MusicShareHelper, and that same Bundle is passed on to Lib.showChat.
 */
package com.nortaria.android.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.common.Music;
import com.nortaria.android.helper.MusicShareHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendSelect extends AbsCellWriter {

    Context context;
    ListAdapter adapter;

    public CellFriendSelect(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        return true;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        // The selected index is stored as an adapter position, the same index that display
        // compares against, so header views are subtracted first.
        adapter.setSelectedIndex(position - ((ListView)parent).getHeaderViewsCount());
        adapter.notifyDataSetChanged();
        JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());

        try {
            Long fri_id = json.getLong("fri_id");
            final String fri_name = json.getString("fri_name");

            // adapter.getData() must be a Bundle whenever it is not null.
            if (adapter.getData() != null) {
                // SHARE
                Bundle bundle = (Bundle) adapter.getData();
                String action = bundle.getString("ACTION");
                // Bundle.getLong returns 0 when SONG_ID is absent.
                long song_id = bundle.getLong("SONG_ID");

                if (action.equals("SHARE")) {
                    Music music = Music.getInstance(context, song_id);
                    MusicShareHelper.getInstance(context).share(fri_id, song_id, music.getTitle(), music.getArtist(), false);
                }

            }
            // The chat opens even without data, with a null Bundle. The context must be an
            // Activity for the finish call.
            Lib.showChat(context, fri_id, fri_name, (Bundle) adapter.getData());
            ((Activity)context).finish();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean onLongClick(AdapterView<?> parent, View convertView,
                               int position) {
        return false;
    }

    public void display(final AdapterView<?> parent, final int position, final View convertView) {
        final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
        final JSONObject json = adapter.getItem(position);

        try {
            String fri_name = json.getString("fri_name");
            String fri_photo = json.getString("fri_photo");


            wrapper.getTitleView().setText(fri_name);
            ImageLoader.loadRounded(context, fri_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());

                // Only the item at the stored selected index is checked, so the
                // notifyDataSetChanged call in onClick unchecks every other row.
                wrapper.getRadioButton().setChecked(adapter.getSelectedIndex() == position);
                wrapper.getRadioButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // display receives an adapter position, so the header count is added back
                        // for onClick to subtract; with one header, item 3 is sent as 4 and read
                        // back as 3.
                        CellFriendSelect.this.onClick(parent, convertView, ((ListView)parent).getHeaderViewsCount() + position);
                    }

                });

                wrapper.getRadioButton().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setVisibility(View.GONE);
                wrapper.getButton1().setVisibility(View.GONE);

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
        return R.layout.row_default_light;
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
