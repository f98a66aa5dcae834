package com.nortaria.android.models.chat;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.Date;

/**
 * Shary
 * Dummy model class for chat day indicator in list
 */
public class ChatDateItem extends BaseRecyclerViewItemModel {
    Date date;

    /**
     * Date shown by the day separator row; stored as passed, with no null check.
     */
    public ChatDateItem(final Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

}
