/*
 * Gson-mapped reply envelope holding the JSON "result" code and the "data" payload, plus a payload
 * class token.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

public class BaseHttpResponse<T> {

    @SerializedName("result")
    int resultCode;

    @SerializedName("data")
    T payload;

    /**
     * Fixed by the constructor and returned unchanged by getType.
     */
    private final Class<T> type;
    /**
     * @return The payload
     */
    public T getPayload() {
        return payload;
    }

    /**
     * @return The result
     */
    public int getResult() {
        return resultCode;
    }

    public BaseHttpResponse(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
