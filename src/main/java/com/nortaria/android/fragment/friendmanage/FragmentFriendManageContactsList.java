/*
 * Lists the device's contacts, loaded through FriendContactsLoader, in a dark tab without its own
 * toolbar; login is not required.
 */
package com.nortaria.android.fragment.friendmanage;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;

import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.friendmanage.FriendManageContactListAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.loader.FriendContactsLoader;

public class FragmentFriendManageContactsList extends DataLoaderRecyclerViewFragmentBase<ContactsContract.Contacts> {

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected Loader onGetLoader() {
        return new FriendContactsLoader(getContext());
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new FriendManageContactListAdapter(getContext());
    }

    /**
     * No empty placeholder is shown when the loader finds no contacts.
     */
    @Override
    protected boolean displayEmptyView() {
        return false;
    }

    /**
     * Permission list handed to the base class; reading the contacts provider needs READ_CONTACTS.
     */
    @Override
    protected String[] onGetPermissions() {
        return new String[] {Manifest.permission.READ_CONTACTS};
    }
}
