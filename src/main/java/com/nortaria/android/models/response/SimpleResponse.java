/*
 * Gson model of a reply that carries only its result code. The code is 0 when the key is absent.
 */
package com.nortaria.android.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * A reply that only carries its result code: {"result": n}.
 */
public class SimpleResponse {
    @SerializedName("result")
    int result;

    public int getResult() {
        return result;
    }
}
