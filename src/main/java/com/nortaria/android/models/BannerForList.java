/*
 * Marker list item with no data of its own, recognised only by its type.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class BannerForList extends BaseRecyclerViewItemModel {
}
