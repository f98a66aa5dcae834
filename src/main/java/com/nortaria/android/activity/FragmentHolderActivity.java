/*
 * Shows one list fragment in R.id.frame, chosen by the integer "MODE" extra, which is read as an
 * ordinal of ListAdapter.ListMode; the action bar's up arrow is enabled.
 */
package com.nortaria.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.fragment.FragmentDBList;
import com.nortaria.android.fragment.FragmentHttpList;

/**
 * Activity to hold one fragment.
 */
public class FragmentHolderActivity extends SubActivityBase {
    ListAdapter.ListMode mode;
    Bundle data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        // Get mode from intent.
        mode = ListAdapter.ListMode.values()[getIntent().getExtras().getInt("MODE")];

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment f = null;
        // Only four modes add a fragment. The two friend modes use FragmentHttpList, and
        // friend-select and notification use FragmentDBList, with the "DATA" bundle passed only
        // for friend-select. Any other mode leaves the frame empty.
        if (mode == ListAdapter.ListMode.FRIEND_MANAGE) {
            f = FragmentHttpList.newInstance(ListAdapter.ListMode.FRIEND_MANAGE.ordinal(), 0, true);
            t.replace(R.id.frame, f);
        } else if (mode == ListAdapter.ListMode.FRIEND_SEARCH) {
            f = FragmentHttpList.newInstance(ListAdapter.ListMode.FRIEND_SEARCH.ordinal(), 0, true);
            t.replace(R.id.frame, f);
        } else if (mode == ListAdapter.ListMode.DB_FRIEND_SELECT) {
            data = getIntent().getExtras().getBundle("DATA");
            f = FragmentDBList.newInstance(ListAdapter.ListMode.DB_FRIEND_SELECT, getString(R.string.title_select_friend), data);
            t.replace(R.id.frame, f);
        } else if (mode == ListAdapter.ListMode.NOTIFICATION) {
            t.replace(R.id.frame, FragmentDBList.newInstance(ListAdapter.ListMode.NOTIFICATION, getString(R.string.title_notification)));
        }

        // After recreation the fragment manager restores the existing fragment, so the new
        // transaction is committed only on a first start.
        if (savedInstanceState == null) {
            t.commit();
        }
    }
}
