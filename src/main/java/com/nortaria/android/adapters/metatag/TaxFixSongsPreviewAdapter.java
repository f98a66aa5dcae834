/*
 * Same selectable song list as TagFixSelectSongsAdapter, with identical song rows and click
 * toggling, but its header row inflates a preview header layout instead.
 */
package com.nortaria.android.adapters.metatag;

import android.content.Context;

import com.nortaria.android.R;

/**
 * 태그 수정 미리보기 어댑터
 * <p>
 */
public class TaxFixSongsPreviewAdapter extends TagFixSelectSongsAdapter {
    public TaxFixSongsPreviewAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getViewLayout(int viewType) {
        return viewType == VIEW_TYPE_ITEM ? R.layout.list_item_tagfix : R.layout.header_convertfile_preview;
    }
}
