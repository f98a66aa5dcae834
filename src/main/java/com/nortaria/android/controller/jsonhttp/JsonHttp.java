/*
 * Builds and sends one HTTP GET or POST and passes the response to a JsonHttpHandler, or parses it
 * into a JSONObject in the synchronous variants. Callers add text fields to params and uploads to
 * files through the addParam overloads, then call get or post to run in the background, or getSync
 * or postSync to run on the current thread. GET appends params to the URL as a query string. POST
 * sends a form body, or a multipart body once any file has been added, and reports upload progress
 * on a 0 to 1000 scale through the handler. When a Context is given, requests carry the
 * PersistentCookieStore in an HttpContext.
 */
package com.nortaria.android.controller.jsonhttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.nortaria.android.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonHttp {

    /**
     * totalSent adds up the byte counts reported by the body's progress listener, and totalByte
     * holds the body length; calcSendProgress divides the first by the second.
     */
    long totalSent;
    long totalByte;
    long totalRead;
    long totalContentLength = 0;

    /**
     * One upload part: the form name plus either a Uri or a Bitmap. Each constructor sets only one
     * of the two, and postHttpData uses the Bitmap when it is non-null and the Uri otherwise.
     */
    private class FileParam {
        private String name = null;
        private Uri uri = null;
        private Bitmap bitmap = null;

        public FileParam(String name, Bitmap bitmap) {
            this.name = name;
            this.bitmap = bitmap;
        }

        public FileParam(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }

        public String getName() {
            return this.name;
        }

        public Uri getUri() {
            return this.uri;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }
    }

    /**
     * Text fields kept in insertion order; a repeated key is stored again and sent as a repeated
     * field.
     */
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    List<FileParam> files = new ArrayList<FileParam>();

    /**
     * cookieStore and httpContext stay null when no Context is supplied.
     */
    PersistentCookieStore cookieStore;
    private JsonHttpHandler handler;
    private String url = "";
    private String charset = "UTF-8";
    private Context context;
    private HttpContext httpContext;

    public JsonHttp(String url) {
        super();
        this.url = url;
    }

    /**
     * Puts the store from PersistentCookieStore.getInstance into a fresh HttpContext, and both
     * request paths pass that context to execute, so cookies go with each request.
     */
    public JsonHttp(Context context, String url) {
        this(url);
        this.context = context;
        if (this.context != null) {
            this.cookieStore = PersistentCookieStore.getInstance(this.context);
            this.httpContext = new BasicHttpContext();
            this.httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
        }
    }

    /**
     * A null charset keeps the UTF-8 default. The charset encodes the GET query and the POST form
     * and text parts, but getSync and postSync decode responses as UTF-8 whatever it is.
     */
    public JsonHttp(Context context, String url, String charset, JsonHttpHandler handler) {
        this(url);
        this.context = context;
        this.handler = handler;
        if (charset != null) {
            this.charset = charset;
        }

        if (this.context != null) {
            this.cookieStore = PersistentCookieStore.getInstance(this.context);
            this.httpContext = new BasicHttpContext();
            this.httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
        }
    }

    /**
     * Returns a registry that maps https on port 443 to the default SSLSocketFactory.
     */
    public static SchemeRegistry getSSLScheme() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
                443));
        return schemeRegistry;
    }

    /**
     * Builds and runs the POST on the calling thread and returns the response, or null when
     * execute throws. Progress is reported as 0 before the body is built.
     */
    private HttpResponse postHttpData(String urlAddress) {
        HttpResponse res = null;

        // An unsupported charset name throws here, outside any try, so the exception reaches the
        // caller's catch in post or postSync.
        Charset chars = Charset.forName(charset);

        if (handler != null) {
            handler.sendUpdateProgressMessage(0);
        }

        HttpClient client = null;

        // https 지원을 위해 ssl 예외처리
        if (urlAddress.startsWith("https://")) {
            client = new SSLHttpClient(context);
        } else {
            client = new DefaultHttpClient();
        }

        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // 연결시간제한 10
                                                                      // second 설정
        HttpConnectionParams.setSoTimeout(httpParams, 30000); // 응답 시간제한 30 second 설정


        HttpPost httppost = new HttpPost(urlAddress);

        // Any file switches the body to multipart: file parts are added first, then each text
        // field as a StringBody in the chosen charset.
        if (files.size() > 0) {
            MultipartEntityProgress mEntity = new MultipartEntityProgress(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    new MultipartEntityProgress.ProgressListener() {

                        @Override
                        public void transferred(long num) {
                            Log.d("mylog", num + "");
                            // Each callback's num is added to totalSent, so the reported progress
                            // reaches 1000 once the callbacks add up to the body length.
                            totalSent += num;
                            if (handler != null) {
                                handler.sendUpdateProgressMessage(calcSendProgress());
                            }
                        }
                    });
            try {
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getBitmap() != null) {
                        // Each bitmap is written as a JPEG at quality 80 under a name based on its
                        // position, e.g. attach_1.jpg for the first, in a directory of its own
                        // for each request.
                        File dir = new File(context.getCacheDir(), "attach_" + UUID.randomUUID());
                        dir.mkdirs();
                        File file = new File(dir, "attach_" + (i + 1) + ".jpg");
                        try {
                            FileOutputStream out = new FileOutputStream(file);

                            files.get(i)
                                    .getBitmap()
                                    .compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ContentBody cbFile = new FileBody(file);
                        mEntity.addPart(files.get(i).getName(), cbFile);
                    } else {
                        // new File(URI) needs an absolute file: URI. A URISyntaxException caught
                        // below ends this loop, so the files after the bad one are not attached.
                        ContentBody cbFile = new FileBody(new File(new URI(files.get(i).getUri()
                                .toString())));
                        mEntity.addPart(files.get(i).getName(), cbFile);
                    }
                }
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }

            try {
                for (NameValuePair val : params) {
                    mEntity.addPart(val.getName(), new StringBody(val.getValue(), chars));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Read after all parts are added so the total covers the whole body; if the length is
            // not positive, calcSendProgress reports 1000 throughout.
            totalByte = mEntity.getContentLength();

            httppost.setEntity(mEntity);
        } else {
            try {
                // Without files, the body is the form entity built from params in charset, with
                // the same progress accounting as the multipart branch.
                UrlEncodedFormEntityProgress ent = new UrlEncodedFormEntityProgress(params,
                        charset, new UrlEncodedFormEntityProgress.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                totalSent += num;
                                if (handler != null) {
                                    handler.sendUpdateProgressMessage(calcSendProgress());
                                }
                            }
                        });

                totalByte = ent.getContentLength();
                httppost.setEntity(ent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Every exception is printed and swallowed, which leaves res null, so callers treat null
        // as a failed request.
        try {
            res = client.execute(httppost, httpContext);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Builds the query URL, runs the GET on the calling thread, and returns the response, or null
     * on any exception. url is the parameter here, so the field keeps its plain value and a second
     * call does not append the query twice.
     */
    private HttpResponse getHttpData(String url) {
        HttpResponse res = null;
        try {
            if (params.size() > 0) {
                // Picks the separator: "a" becomes "a?x=1", "a?b=2" becomes "a?b=2&x=1", and a URL
                // that already ends in ? or & gets no extra separator.
                if (!url.contains("?")) {
                    url += "?";
                } else if (!url.endsWith("?") && !url.endsWith("&")) {
                    url += "&";
                }

                String paramString = URLEncodedUtils.format(params, charset);
                url += paramString;

            }
            Log.d("MyErr", url);
            DefaultHttpClient client = null;

            // https 지원을 위해 ssl 예외처리
            if (url.startsWith("https://")) {
                client = SSLHttpClient.getClient();
            } else {
                client = new DefaultHttpClient();
            }

            client.setCookieStore(this.cookieStore);
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // 연결시간제한 10
                                                                          // second 설정
            HttpConnectionParams.setSoTimeout(httpParams, 30000); // 응답 시간제한 30 second 설정

            HttpGet request = new HttpGet(url);
            res = client.execute(request, this.httpContext);

            LogUtils.log(res.getStatusLine().getStatusCode() + "");
        } catch (Exception ex) {
            res = null;
        }
        return res;
    }

    /**
     * A null string is sent as an empty value rather than the text "null".
     */
    public JsonHttp addParam(String key, String value) {
        if (value != null) {
            params.add(new BasicNameValuePair(key, value));
        } else {
            params.add(new BasicNameValuePair(key, ""));
        }
        return this;
    }

    /**
     * A null Integer becomes the text "null" through string concatenation, and the Long and Object
     * overloads behave the same way.
     */
    public JsonHttp addParam(String key, Integer value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    public JsonHttp addParam(String key, int value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    public JsonHttp addParam(String key, long value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    public JsonHttp addParam(String key, Long value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }


    public JsonHttp addParam(String key, double value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    /**
     * A null Uri is dropped, and no part is added for it.
     */
    public JsonHttp addParam(String key, Uri uri) {
        if (uri != null) {
            files.add(new FileParam(key, uri));
        }
        return this;
    }

    public JsonHttp addParam(String key, Bitmap bitmap) {
        files.add(new FileParam(key, bitmap));
        return this;
    }

    public JsonHttp addParam(String key, boolean value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    /**
     * Catch-all overload that sends the value's toString, or "null". Bundle.get in
     * HttpJob.startJob returns Object, so its values resolve to this overload at compile time.
     */
    public JsonHttp addParam(String key, Object value) {
        params.add(new BasicNameValuePair(key, value + ""));
        return this;
    }

    /**
     * Runs getHttpData off the main thread and passes the response, or null on failure, to the
     * handler. The argument passed to execute is ignored, and the url field is used.
     */
    private class HttpGetTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpResponse response = getHttpData(url);

                if (handler != null) {
                    if (response != null) {
                        handler.sendResponseMessage(response);
                    } else {
                        handler.sendResponseMessage(null);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }
    }


    public void get() {
        // An AsyncTask instance can be executed only once, so each call creates a new task.
        new HttpGetTask().execute(url);
    }

    /**
     * Blocks the calling thread. Returns the parsed body only for a 200 response that has an
     * entity, and null for any other status, for a null response (the NullPointerException is
     * caught), or for a body that is not a JSON object.
     */
    public JSONObject getSync() {
        JSONObject res = null;
        try {
            HttpResponse resp = getHttpData(url);
            StatusLine status = resp.getStatusLine();
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity temp = resp.getEntity();
                if (temp != null) {
                    String strResult = EntityUtils.toString(new BufferedHttpEntity(temp), "UTF-8");
                    res = new JSONObject(strResult);
                }
            }

        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    /**
     * Replaces the handler for this call and for later calls on the same object.
     */
    public void get(JsonHttpHandler handler) {
        this.handler = handler;
        get();
    }

    /**
     * Changes the url field, so later get or post calls on this object also use targetUrl.
     */
    public JSONObject getSync(String targetUrl) {
        url = targetUrl;
        return getSync();
    }

    /**
     * Runs postHttpData on a new plain thread. The handler receives the response, which is null
     * when execute failed, or null when anything in the thread throws, including an exception from
     * the handler itself.
     */
    public void post() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpResponse response = postHttpData(url);

                        if (handler != null) {
                            handler.sendResponseMessage(response);
                        }
                    } catch (Exception ex) {
                        if (handler != null) {
                            handler.sendResponseMessage(null);
                        }
                    }
                }
            }.start();
        } catch (Exception ex) {
            if (handler != null) {
                handler.sendResponseMessage(null);
            }
        }
    }

    public void post(JsonHttpHandler handler) {
        this.handler = handler;
        post();
    }

    /**
     * Same rules as getSync, but for the POST built by postHttpData: a JSONObject only for a 200
     * response with a JSON object body, and null otherwise.
     */
    public JSONObject postSync() {
        JSONObject res = null;
        try {

            HttpResponse resp = postHttpData(url);
            StatusLine status = resp.getStatusLine();
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity temp = resp.getEntity();
                if (temp != null) {
                    String strResult = EntityUtils.toString(new BufferedHttpEntity(temp), "UTF-8");
                    res = new JSONObject(strResult);
                }
            }


        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    /**
     * Progress in thousandths, truncated: 250 of 1000 bytes sent gives 250, and 1 of 3 gives 333.
     * When totalByte is 0 or negative it reports 1000.
     */
    private int calcSendProgress() {

        if (totalByte > 0) {
            return (int) (((float) totalSent / (float) totalByte) * 1000);
        } else {
            return 1000;
        }
    }
}
