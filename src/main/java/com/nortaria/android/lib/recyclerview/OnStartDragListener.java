/*
 * Single callback that takes a view holder and its view type.
 */
package com.nortaria.android.lib.recyclerview;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder, int viewType);
}
