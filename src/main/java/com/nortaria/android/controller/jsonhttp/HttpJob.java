/*
 * Holds one HTTP request waiting in a queue: its URL, GET or POST, the parameters, the caller's
 * handler, an expiry time and a retry flag. startJob copies the parameters into a new JsonHttp
 * with a UTF-8 charset and sends it. The handler passed to startJob receives the response, and the
 * handler given at construction is only returned by getHandler, so a queue can pass results on to
 * it.
 */
package com.nortaria.android.controller.jsonhttp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

public class HttpJob {

    String               url       = null;
    JsonHttpHandler      handler   = null;
    HttpMethod           method;
    Bundle               params    = null;
    Context              mContext  = null;
    Date                 expire    = null;

    boolean              retry     = true;

    public enum HttpMethod {
        GET, POST
    }

    public HttpJob(Context context, String url, HttpMethod method, JsonHttpHandler handler, Bundle params, long maxJobLifeTime, boolean retry) {
        this.mContext = context;
        this.url = url;
        this.method = method;
        this.handler = handler;
        this.params = params;
        // maxJobLifeTime counts minutes: 5 gives 1000 * 5 * 60 = 300000 ms after the moment of
        // construction, and the product is computed as a long because maxJobLifeTime is long.
        this.expire = new Date(new Date().getTime() + 1000 * maxJobLifeTime * 60);
        this.retry = retry;
    }

    public void addParam(String key, String value){
        // params must be non-null here, because a job built with a null Bundle has nothing to put
        // into.
        params.putString(key, value);
    }

    public boolean isExpire() {
        return new Date().getTime() > expire.getTime();
    }

    public boolean isRetryJob() {
        return retry;
    }

    public void startJob(JsonHttpHandler handler) {
        JsonHttp http = new JsonHttp(this.mContext, this.url, "utf-8", handler);

        if (params != null) {
            for (String key : params.keySet()) {
                // Only the key "file" becomes an upload: its string is parsed as a Uri and sent as
                // a multipart part. Every other value goes through the Object overload and is sent
                // as a text field.
                if (key.equals("file")) {
                    http.addParam(key, Uri.parse(params.getString(key)));
                } else {
                    http.addParam(key, params.get(key));
                }
            }
        }

        if (method == HttpMethod.GET) {
            http.get();
        } else {
            http.post();
        }
    }

    public JsonHttpHandler getHandler(){
        return handler;
    }
}
