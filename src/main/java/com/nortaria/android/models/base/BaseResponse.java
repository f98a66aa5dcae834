/*
 * Gson-mapped reply envelope holding a success flag, an integer result and a payload read from the
 * JSON "data" key, exposed through read-only getters.
 */
package com.nortaria.android.models.base;

import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    boolean success;
    int result;

    @SerializedName("data")
    T payload;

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
        return result;
    }

    public boolean isSuccess() {
        return success;
    }
}
