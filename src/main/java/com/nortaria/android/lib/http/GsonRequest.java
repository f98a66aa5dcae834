/*
 * Sends a Volley request and decodes the response body into an instance of the given class using
 * GsonParser, then hands that instance to a success listener. The form parameters are returned as
 * given, so Volley can build a POST body from them. Each request carries the device locale and the
 * app version as headers, and caller headers are applied over those defaults. A body that is
 * decoded as null, a charset that cannot be read, or JSON with bad syntax is reported to the error
 * listener rather than the success listener.
 */
package com.nortaria.android.lib.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private Class<T> cls;
    private Map<String, String> mParams;
    private Map<String, String> mHeaders;
    private Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> cls,
                       Map<String, String> params, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorLister) {
        super(method, url, errorLister);
        this.cls = cls;
        this.mParams = params;
        this.mHeaders = headers;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley builds a form body only when this map is non-null and not empty, so a null or
        // empty map sends no body.
        return mParams;
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed result is dropped without notice. Errors still reach the
        // error listener given to the constructor.
        if (listener != null)
            listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> requestResponse;
        try {
            // The charset comes from the response's Content-Type header and falls back to UTF-8
            // when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogUtils.log(json);
            T result = GsonParser.getInstance().fromJson(json, cls);
            // A null parse result is turned into an error here, so the success listener is never
            // called with null.
            if (result != null) {
                requestResponse = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                requestResponse = Response.error(new VolleyError("Unknown error"));
            }
        } catch (UnsupportedEncodingException e) {
            requestResponse = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            requestResponse = Response.error(new ParseError(e));
        }
        return requestResponse;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("lang", Locale.getDefault().getLanguage());
        headers.put("country", Locale.getDefault().getCountry());
        headers.put("versionCode",String.valueOf( CommonUtils.getVersion(SharyApplication.getContext())));
        headers.put("versionName", String.valueOf(CommonUtils.getVersionName(SharyApplication.getContext())));

        // Caller headers are put in last, so a caller value for a key such as "lang" replaces the
        // default value.
        if (null != mHeaders) {
            headers.putAll(mHeaders);
        }
        return headers;
    }
}
