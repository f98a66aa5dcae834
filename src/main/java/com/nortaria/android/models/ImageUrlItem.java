/*
 * Wraps a single image URL for a list item; the URL is fixed at construction and only readable
 * afterwards.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class ImageUrlItem extends BaseRecyclerViewItemModel {

    String url;

    public ImageUrlItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
