/*
 * Base for loaders that read JSON over HTTP: load asks the subclass for its URL and parameters
 * through the abstract hooks, keeps them in fields, and builds a JsonHttp whose handler turns
 * success into onSuccess and failure into onFailed. Subclasses must implement onSuccess; onFailed
 * does nothing by default.
 */
package com.nortaria.android.dataloader.base;

import android.content.Context;

import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class DataLoaderHttpListBase implements DataLoaderInterface {
    String mUrl;
    HashMap mParams;

    protected abstract String onSetUrl();
    protected abstract HashMap onSetParameters();
    protected abstract HttpMethod onSetMethod();

    public void load(Context context) {
        mUrl = onSetUrl();
        mParams = onSetParameters();

        new JsonHttp(context, mUrl, "UTF-8", new JsonHttpHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                DataLoaderHttpListBase.this.onSuccess();
            }

            @Override
            public void onFailure(String response) {
                DataLoaderHttpListBase.this.onFailed();
            }
        });
    }

    public static enum HttpMethod {
        GET, POST
    }

    @Override
    public void onFailed() {

    }
}
