/*
 * Holds one home screen tab entry. The key is fixed at construction while the name has a setter,
 * so the shown name can change without changing which tab the key points to.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * One tab of the home screen: a fixed key and the name shown for it. The user's tab order is kept
 * as a JSON list of these in the preferences.
 */
public class HomeMenu extends BaseRecyclerViewItemModel {
    String key;
    String name;

    public HomeMenu(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
