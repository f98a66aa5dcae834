/*
 * Sends a POST whose body is a multipart form built from a parameter map and a list of files by
 * MultipartBuilder. The response is decoded into the given class through GsonParser. The body
 * content type and the body bytes both come from one builder, so the header describes the body
 * that is sent. Each request carries the device locale and app version as headers, and no caller
 * headers are merged in.
 */
package com.nortaria.android.lib.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultipartRequest<T> extends Request<T> {
    private final Response.Listener<T> mListener;
    private final HashMap<String, String> params;
    private final List<FileParam> files;
    private final Class<T> cls;

    private MultipartBuilder mMultipartBuilder;

    public MultipartRequest(String url, HashMap<String, String> params, Class<T> cls, List<FileParam> files, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        this.params = params;
        this.files = files;
        this.cls = cls;
        // A new builder is made for each request, and getBody writes every form field and file
        // part into it.
        mMultipartBuilder = new MultipartBuilder("utf-8");
    }

    @Override
    public String getBodyContentType() {
        return mMultipartBuilder.getContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        byte[] result = null;
        try {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String val = params.get(key);

                mMultipartBuilder.addFormField(key, val);
            }

            // Only bitmap parts use and advance this counter. For the list [bitmap, uri, bitmap],
            // the names are attach_1.jpg, the URI's own file, then attach_2.jpg.
            int fileCount = 1;
            for (FileParam fileParam : files) {
                if (fileParam.getBitmap() != null) {
                    // Every file part is sent under the form field "file". The FileParam key is
                    // not passed to the builder.
                    mMultipartBuilder.addBitmap("attach_" + fileCount + ".jpg", "file", fileParam.getBitmap(), fileParam.isCompress());
                    fileCount++;
                } else {
                    mMultipartBuilder.addFileUri("file", fileParam.getUri());
                }
            }
            // If building fails with IOException, the request fails with an error.
            result = mMultipartBuilder.build();
        } catch (IOException e) {
            e.printStackTrace();
            // getBody can declare only AuthFailureError, so the IOException is wrapped in it to
            // reach Volley.
            throw new AuthFailureError("Failed to build multipart body", e);
        }

        return result;
    }


    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> requestResponse;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogUtils.log(json);
            // Unlike GsonRequest, a null parse result is passed to the success listener rather
            // than turned into an error.
            requestResponse = Response.success(GsonParser.getInstance().fromJson(json, cls), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            requestResponse = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            requestResponse = Response.error(new ParseError(e));
        }
        return requestResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener must be non-null, because nothing is checked here. HttpRequest.upload
        // always supplies one.
        mListener.onResponse(response);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // These are the same defaults GsonRequest builds.
        Map<String, String> headers = new HashMap<>();
        headers.put("lang", Locale.getDefault().getLanguage());
        headers.put("country", Locale.getDefault().getCountry());
        headers.put("versionCode",String.valueOf( CommonUtils.getVersion(SharyApplication.getContext())));
        headers.put("versionName", String.valueOf(CommonUtils.getVersionName(SharyApplication.getContext())));
        return headers;
    }

}
