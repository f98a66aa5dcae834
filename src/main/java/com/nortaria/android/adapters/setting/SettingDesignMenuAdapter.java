/*
 * Backs the drag-to-reorder list of home menu entries: each row shows only the menu name, every
 * row can be dragged and taps do nothing. When a row moves, the positions go first to
 * SettingDesignMenuController and then to the base adapter's own move, so both are changed by the
 * same pair of positions.
 */
package com.nortaria.android.adapters.setting;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.setting.SettingDesignMenuController;
import com.nortaria.android.models.HomeMenu;

/**
 * 홈 메뉴 설정 관련 어댑터
 */
public class SettingDesignMenuAdapter extends RecyclerViewAdapterBase<HomeMenu, SettingDesignMenuAdapter.ViewHolder> {

    public SettingDesignMenuAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {

        HomeMenu item = getItem(position);

        holder.mTxtMenu.setText(item.getName());

    }

    @Override
    public int getViewType(int position) {
        // Every row uses one layout, so a single view type of 0 is enough.
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_setting_home_menu;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        // Rows are made unclickable in the holder, so there is nothing to handle here.
        return;
    }

    @Override
    public boolean isItemDragEnabled(RecyclerView.ViewHolder holder) {
        // Returns true for every holder, so any row may be dragged.
        return true;
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The controller is updated with the same from and to positions before the base class
        // moves the item, and the base class result is what gets returned.
        SettingDesignMenuController.getInstance().update(fromPosition, toPosition);
        return super.onItemMove(fromPosition, toPosition);
    }

    public static class ViewHolder extends ViewHolderBase {

        AppCompatImageView mDragHandleImage = null;
        AppCompatTextView mTxtMenu = null;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mDragHandleImage = (AppCompatImageView) view.findViewById(R.id.drag_handle);
            mTxtMenu = (AppCompatTextView) view.findViewById(R.id.txtTitle);

            // The whole row view, not mDragHandleImage, is passed as the drag handle view.
            setDragHandlerView(view);
        }

        @Override
        protected boolean isItemClickable() {
            // Click and long click are both turned off, leaving dragging as the only interaction
            // with a row.
            return false;
        }

        @Override
        protected boolean isItemLongClickable() {
            return false;
        }
    }
}
