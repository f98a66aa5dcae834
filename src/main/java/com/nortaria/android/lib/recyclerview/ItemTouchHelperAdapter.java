/*
 * Contract for an adapter that handles item moves and removals by position, and allows swipe or
 * drag per view holder.
 */
package com.nortaria.android.lib.recyclerview;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder);
    boolean isItemDragEnabled(RecyclerView.ViewHolder viewHolder);
}
