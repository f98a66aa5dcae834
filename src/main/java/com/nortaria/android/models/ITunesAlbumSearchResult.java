/*
 * Parses an album search response whose results array becomes Album items, each carrying one
 * artwork URL.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class ITunesAlbumSearchResult{

    @SerializedName("results")
    public Album[] albums;

    public class Album extends BaseRecyclerViewItemModel {
        @SerializedName("artworkUrl100")
        private String thumbUrl;


        public String getThumbUrl() {
            // Replaces every 100x100 in the artwork URL with 200x200, e.g. .../art/100x100.jpg
            // becomes .../art/200x200.jpg; a URL without that text comes back unchanged.
            // getLargeImageUrl does the same with 1024x1024.
            return thumbUrl.replace("100x100", "200x200");
        }

        public String getLargeImageUrl() {
            return thumbUrl.replace("100x100", "1024x1024");
        }
    }
    
	public Album[] getAlbums() {
		return albums;
	}
}
