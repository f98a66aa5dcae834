/*
 * Gson envelope of the version check. The inherited base type supplies result and data, and
 * AppVersion maps the version code inside data.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;
import com.nortaria.android.models.base.BaseHttpResponse;

/**
 * {"result": n, "data": {"version": versionCode}}: the newest app version on the market.
 */
public class AppVersionResponse extends BaseHttpResponse<AppVersionResponse.AppVersion> {

    /**
     * Public field. It reads as 0 when "version" is absent.
     */
    public static class AppVersion {
        @SerializedName("version")
        public int version;
    }
}
