/*
 * Common response envelope: the result key fills the status code and the data key fills a payload
 * of the subclass-chosen type T.
 */
package com.nortaria.android.models.base;

import com.google.gson.annotations.SerializedName;

public abstract class BaseHttpResponse<T> {
    @SerializedName("result")
    int resultCode;
    @SerializedName("data")
    T payload;

    public T getPayload() {
        return payload;
    }

    public int getResult() {
        return resultCode;
    }
}
