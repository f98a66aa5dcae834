/*
 * Wraps ArrayAdapter with one remembered selected position, which starts at -1 for no selection
 * and is only stored and returned here, never checked against the item count.
 */
package com.nortaria.android.adapters.base;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * BaseArrayAdapter
 * ArrayAdapterクラスを拡張したArrayAdapterのベースクラス
 */
public class BaseArrayAdapter extends ArrayAdapter {

    // 現在選択しているアイテムのposition
    private int mSelectedIndex = -1;

    public BaseArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void setSelectedIndex(int position) {
        mSelectedIndex = position;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
}
