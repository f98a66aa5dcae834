/*
 * Maps a paged search response whose payload sits under the field d, which holds an array of
 * results and a __next link to the following page. The outer helpers read through d and tolerate a
 * missing d or results array, returning null or 0 instead of throwing. Gson binds Result fields
 * from the capitalized keys named in their annotations, while __metadata, uri and type bind by
 * field name.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class BingSearchResult {
	public ResultsContent d;

    public Result[] getResults() {
        // Returns null, not an empty array, when d is absent; an empty array from the response
        // passes through unchanged.
        return d == null ? null : d.results;
    }

    public String getNextUrl() {
        return d == null ? null : d.__next;
    }

    public boolean isEmpty() {
        // True for a missing d, a missing array or zero results, which keeps it consistent with
        // size() returning 0 in those cases.
        return d == null || d.results == null || d.results.length == 0;
    }

    public int size() {
        return d != null && d.results != null ? d.results.length : 0;
    }

	public static class ResultsContent {
        public Result[] results;
        public String __next;
    }

    public static class Result extends BaseRecyclerViewItemModel {
        @SerializedName("ID")
        public String id;
		
		@SerializedName("Title")
        public String title;
		
		@SerializedName("Description")
        public String description;
		
		@SerializedName("DisplayUrl")
        public String displayUrl;
		
		@SerializedName("Width")
        public int width;
		
		@SerializedName("Height")
        public int height;
		
		@SerializedName("Thumbnail")
        public Thumbnail thumbnail;
		
		@SerializedName("MediaUrl")
        public String mediaUrl;
		
		@SerializedName("Url")
        public String url;
		
		public Metadata __metadata;
    }

    public static class Thumbnail {
        @SerializedName("MediaUrl")
        public String url;
    }

    public static class Metadata {

        public String uri;
        public String type;
    }
}
