/*
 * Describes one HTTP call to be run later: its URL, method, parameter bundle, result class, expiry
 * time and retry flag. startJob turns the job into an HttpRequest and runs it. A "file" entry is
 * sent as an image attachment and every other entry as a text parameter, then the request is sent
 * by GET, form POST or multipart POST.
 */
package com.nortaria.android.lib.http;

import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

import org.json.JSONObject;

public class HttpJob {

    public enum HttpMethod {GET, POST, MULTIPART}

    private String url;
    private HttpMethod method;
    private HttpRequest.RequestListener handler;
    private Bundle params;
    private Date expire;
    /**
     * With the default JSONObject class, HttpRequest sends the job through its JsonRequest path
     * rather than through GsonRequest.
     */
    private Class clazz = JSONObject.class;
    private boolean retry;

    public HttpJob(String url, HttpMethod method, HttpRequest.RequestListener handler, Bundle params, long expireMin, boolean retry) {
        this.url = url;
        this.method = method;
        this.handler = handler;
        this.params = params;
        // The expiry is counted from construction time. For example, expireMin = 5 gives now +
        // 1000 × 5 × 60 = now + 300000 ms, and the long arithmetic keeps large values from
        // overflowing.
        this.expire = new Date(new Date().getTime() + 1000 * expireMin * 60);
        this.retry = retry;
    }

    public HttpJob(String url, HttpMethod method, Class clazz, HttpRequest.RequestListener handler, Bundle params, long expireMin, boolean retry) {
        this(url, method, handler, params, expireMin, retry);
        this.clazz = clazz;
    }

    public void addParam(String key, String val) {
        // The params bundle must not be null; this method does not create one.
        params.putString(key, val);
    }


    public boolean isExpire() {
        Date now = new Date();
        // The check is strict, so a job is not yet expired at the exact expiry millisecond.
        if (now.getTime() > expire.getTime()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRetryJob() {
        return retry;
    }

    public void startJob(HttpRequest.RequestListener handler) {

        // The listener passed in is used rather than the stored one. SerializedHttpPool passes in
        // a wrapper that calls the stored handler itself.
        HttpRequest http = new HttpRequest(url, clazz, handler);
        if (null != params) {
            for (String key : params.keySet()) {
                // Only the key "file" is read as a URI string and attached with compression turned
                // on.
                if (key.equals("file")) {
                    http.attachImage(key, Uri.parse(params.getString(key)), true);
                } else {
                    // String.valueOf turns non-string bundle values into text, and a null value
                    // becomes "null".
                    http.addParam(key, String.valueOf(params.get(key)));
                }
            }
        }
        if (method == HttpMethod.GET) http.get();
        else {
            http.post(method == HttpMethod.MULTIPART ? true : false);
        }
    }

    public HttpRequest.RequestListener getHandler() {
        return handler;
    }


}
