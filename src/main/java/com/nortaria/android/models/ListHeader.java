/*
 * Wraps a heading title for a list item, fixed at construction, so a list can show section
 * headings among its other items.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class ListHeader extends BaseRecyclerViewItemModel {
    String title;

    public ListHeader(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
