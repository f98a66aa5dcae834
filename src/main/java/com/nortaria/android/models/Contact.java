/*
 * Immutable holder for one contact number row: all three fields are final and set by the
 * constructor, and only the name and phone have getters.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A mobile number of a device contact, listed so the user can invite it by SMS.
 */
public class Contact extends BaseRecyclerViewItemModel {
    private final String id;
    private final String name;
    private final String phone;

    public Contact(String id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
