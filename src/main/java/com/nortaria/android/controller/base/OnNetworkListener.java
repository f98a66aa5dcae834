/*
 * Callback for a network load that has started, finished with a response, or failed.
 */
package com.nortaria.android.controller.base;

public interface OnNetworkListener<T> {
    void onLoading();

    void onLoaded(T response);

    void onFailed();
}
