/*
 * Builds a list of device contacts that have mobile numbers. makeCursor lists contact IDs sorted
 * by display name, and loadInBackground runs a second phone query for each contact, keeping one
 * Contact per mobile-typed number. The returned list is the loader's own field, cleared and
 * refilled on every load, so callers receive the same instance each time.
 */
package com.nortaria.android.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Contact;
import com.nortaria.android.models.Lists;

import java.util.ArrayList;
import java.util.List;

public class FriendContactsLoader extends BaseLoader<List<Contact>> {
    private final ArrayList<Contact> mList;

    public FriendContactsLoader(final Context c)  {
        super(c);
        mList = Lists.newArrayList();
    }
    /* Generates the data set */
    @Override
    protected Cursor makeCursor() {
        // Run query
        final String[] projection = new String[] {
                ContactsContract.Contacts._ID
        };

        // Only the _ID column is fetched; names and numbers come from the per-contact phone query.
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        return cur;
    }

    @Override
    public List<Contact> loadInBackground() {
        mList.clear();
        Contact contact;
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = makeCursor();
        try{
            String contactId,name,phoneNo;
            // A null cursor counts as zero rows, which leaves the list empty.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur.moveToNext()) {
                    contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                    // The contact ID is concatenated into the selection, and the query returns
                    // every column of every phone row for that contact.
                    Cursor phones= cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "+ contactId,null, null);
                    try{
                        while (phones.moveToNext()) {
                            name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // Only TYPE_MOBILE rows are kept: a contact with two mobile numbers
                            // yields two entries, and one with only home or work numbers yields
                            // none.
                            switch (phoneType) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                    contact = new Contact(contactId, name, phoneNo);
                                    mList.add(contact);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } finally {
                        // Closing in finally releases each per-contact cursor even if reading a
                        // column throws.
                        if (phones != null) {
                            phones.close();
                        }
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return mList;
    }
}
