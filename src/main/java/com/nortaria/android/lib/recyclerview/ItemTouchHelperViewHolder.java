/*
 * Two no-argument callbacks a view holder implements for selection and clearing.
 */
package com.nortaria.android.lib.recyclerview;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
