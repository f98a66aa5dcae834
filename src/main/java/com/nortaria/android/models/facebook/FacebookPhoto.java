/*
 * Gson model of one Facebook photo. It holds only the full-size image URL, read from the "source"
 * key.
 */
package com.nortaria.android.models.facebook;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A photo of the user's Facebook uploads (Graph API, fields=source).
 */
public class FacebookPhoto extends BaseRecyclerViewItemModel {
    /**
     * URL of the full-size image.
     */
    @SerializedName("source")
    String source;

    public String getSource() {
        return source;
    }
}
