/*
 * Volley request that sends form params and reads the reply as a JSONObject. Volley calls
 * parseNetworkResponse on its worker thread, turning the raw bytes into either a success carrying
 * cache metadata or a ParseError. On success deliverResponse passes the object to the listener,
 * and failures go to the error listener given to the constructor. getHeaders adds the locale and
 * app version to every send.
 */
package com.nortaria.android.lib.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Volley request whose reply is read as a plain JSONObject. The params go out as the form body
 * (Volley writes a body only for POST-like methods), with the same locale and app version headers
 * as GsonRequest.
 */
public class JsonRequest extends Request<JSONObject> {

    private final Map<String, String> mParams;
    private final Response.Listener<JSONObject> mListener;

    public JsonRequest(int method, String url, Map<String, String> params,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returned as given, and Volley form-encodes this map into the body. A null or empty map
        // means no body is sent.
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, falling back to UTF-8
            // when none is given. An unknown charset name throws UnsupportedEncodingException,
            // which becomes a ParseError below.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogUtils.log(json);
            // parseCacheHeaders builds the cache entry from the reply's caching headers, so
            // Volley's usual cache rules apply to this reply.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The listener may be null, in which case a successful reply is parsed and then dropped.
        if (mListener != null)
            mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on every call, so the values follow the default locale at send time.
        Map<String, String> headers = new HashMap<>();
        headers.put("lang", Locale.getDefault().getLanguage());
        headers.put("country", Locale.getDefault().getCountry());
        headers.put("versionCode", String.valueOf(CommonUtils.getVersion(SharyApplication.getContext())));
        headers.put("versionName", String.valueOf(CommonUtils.getVersionName(SharyApplication.getContext())));
        return headers;
    }
}
