/*
 * Builds one request from a URL, a parameter map, attached files and a result class, then queues
 * it on the shared Volley queue. A GET puts the parameters in the URL's query string. A POST sends
 * them as a form body, and an upload sends them with the files as multipart. The JSONObject class
 * takes the JsonRequest path, while any other class is parsed by GsonRequest. A Fragment or
 * Activity listener is held through a weak reference, and any other listener is held directly.
 * getSync blocks for a single GET result.
 */
package com.nortaria.android.lib.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HttpRequest<T> {

    private RequestListener mListener;
    /**
     * Used only for Fragment or Activity listeners. Once such a listener has been collected, its
     * callbacks are skipped.
     */
    private WeakReference<RequestListener> mListenerRef;
    /**
     * Because this is a HashMap, parameters appear in the query string in hash order, not in the
     * order they were added.
     */
    private HashMap<String, String> mParams = new HashMap<String, String>();
    private String mUrl;
    private List<FileParam> files = new ArrayList<FileParam>();
    private Class<T> clazz;

    /**
     * Initial socket timeouts in milliseconds, passed to DefaultRetryPolicy.
     */
    private final int GET_TIMEOUT = 10000;
    private final int POST_TIMEOUT = 15000;
    private final int POST_FILEUPLOAD_TIMEOUT = 20000;

    public HttpRequest(String url, Class<T> clazz, RequestListener listener) {
        mUrl = url;
        this.clazz = clazz;
        this.clazz.getGenericSuperclass();
        setListener(listener);
    }

    public HttpRequest(Context context, int urlRes, Class<T> clazz, RequestListener listener) {
        this(context.getString(urlRes), clazz, listener);
    }

    public HttpRequest addParam(String key, String val) {
        if (val != null) {
            mParams.put(key, val);
        } else {
            // A null value is stored as "" so that buildUrlWithParameters can call toString on
            // every value.
            mParams.put(key, "");
        }
        return this;
    }

    /**
     * A null Integer goes to String.valueOf(Object) and is stored as the text "null". The same
     * happens for a null Long.
     */
    public HttpRequest addParam(String key, Integer val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    public HttpRequest addParam(String key, int val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    public HttpRequest addParam(String key, long val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    public HttpRequest addParam(String key, Long val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    public HttpRequest addParam(String key, double val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    public HttpRequest addParam(String key, boolean val) {
        mParams.put(key, String.valueOf(val));
        return this;
    }

    /**
     * A null URI is ignored here, but the Bitmap overload adds its argument without checking it.
     */
    public HttpRequest attachImage(String key, Uri u, boolean compress) {
        if (u != null) {
            files.add(new FileParam(key, u, compress));
        }
        return this;
    }

    public HttpRequest attachImage(String key, Bitmap bitmap, boolean compress) {
        files.add(new FileParam(key, bitmap, compress));
        return this;
    }


    private String buildUrlWithParameters() {

        String url = mUrl;
        String paramString = "";
        try {
            StringBuilder sb = new StringBuilder();
            Iterator<HashMap.Entry<String, String>> it = mParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = it.next();

                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8") + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
            }

            paramString = sb.toString();

        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // The "?" is added only when there are parameters, and not when the URL already ends with
        // "?". With no parameters the URL is returned unchanged.
        if (!url.endsWith("?") && !TextUtils.isEmpty(paramString)) {
            url += "?";
        }
        url += paramString;

        return url;
    }

    public void get() {
        request(Request.Method.GET);
    }

    /**
     * Attached files are sent only when upload is true. A plain POST leaves them out.
     */
    public void post(boolean upload) {
        if (!upload) {
            request(Request.Method.POST);
        } else {
            upload();
        }
    }


    public void post() {
        request(Request.Method.POST);
    }

    /**
     * Always takes the GsonRequest path, even for JSONObject, so that the caller's headers are
     * sent over the defaults.
     */
    public void get(Map<String, String> headers) {
        String url = buildUrlWithParameters();

        Request<T> request = new GsonRequest<T>(Request.Method.GET, url, clazz, mParams, headers,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (getListener() != null)
                            getListener().onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (getListener() != null)
                    getListener().onFailed();
            }
        }
        );
        // Volley's DefaultRetryPolicy with one retry and a multiplier of 1.0 grows the timeout by
        // its own size, so the retry waits 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(GET_TIMEOUT, 1, 1.0f));
        getRequestQueue().add(request);

    }

    private void request(int method) {
        Request request;
        String url = mUrl;
        // Only GET places the parameters in the URL. POST keeps mUrl and sends the parameters
        // through GsonRequest's getParams.
        if (method == Request.Method.GET) {
            url = buildUrlWithParameters();
        }

        // The match is exact, so a subclass of JSONObject goes to the Gson path.
        if (clazz.equals(JSONObject.class)) {
            request = new JsonRequest(method, url, mParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (getListener() != null)
                        getListener().onSuccess(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getListener() != null)
                        getListener().onFailed();
                }

            });
        } else {
            request = new GsonRequest<T>(method, url, clazz, mParams, null,
                    new Response.Listener<T>() {
                        @Override
                        public void onResponse(T response) {
                            if (getListener() != null)
                                getListener().onSuccess(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (getListener() != null)
                        getListener().onFailed();
                }
            }
            );
        }

        // GET allows one retry at 10 s, while POST allows none at 15 s.
        if (method == Request.Method.GET)
            request.setRetryPolicy(new DefaultRetryPolicy(GET_TIMEOUT, 1, 1.0f));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(POST_TIMEOUT, 0, 1.0f));
        getRequestQueue().add(request);
    }


    private void upload() {
        // Uses mUrl with no query string. The parameters become multipart form fields instead.
        Request request = new MultipartRequest<T>(mUrl, mParams, clazz, files,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (getListener() != null)
                            getListener().onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getListener() != null)
                    getListener().onFailed();
            }

        });
        request.setRetryPolicy(new DefaultRetryPolicy(POST_FILEUPLOAD_TIMEOUT, 0, 1.0f));
        getRequestQueue().add(request);
    }

    // sync to get data
    public T getSync() {

        String url = buildUrlWithParameters();
        T result = null;


        // The future serves as both the success listener and the error listener, so a result or an
        // error completes it.
        RequestFuture<T> future = RequestFuture.newFuture();
        GsonRequest<T> request = new GsonRequest<T>(Request.Method.GET, url, clazz, mParams, null, future, future);
        getRequestQueue().add(request);

        try {
            // Must run off the main thread. Volley delivers results through the main thread by
            // default, so a wait there cannot complete before the 10 s timeout.
            result = future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        // Returns null on interrupt, on a request failure or on timeout. All three only print
        // their stack trace.
        return result;
    }


    /**
     * Every HttpRequest uses this one process-wide queue.
     */
    private RequestQueue getRequestQueue() {
        return VolleyRequestQueue.getInstance().getQueue();
    }

    public interface RequestListener<T> {
        void onSuccess(T root);
        void onFailed();
    }

    private void setListener(RequestListener listener) {
        if (null != listener) {
            if (listener instanceof Fragment || listener instanceof Activity) {
                mListenerRef = new WeakReference<RequestListener>(listener);
            } else
                mListener = listener;
        }
    }

    private RequestListener getListener() {
        // Returns the strong listener first, then the weakly held one if it is still alive, and
        // otherwise null. This is why every callback checks for null.
        return mListener != null ? mListener : (mListenerRef != null ? mListenerRef.get() : null);
    }
}
