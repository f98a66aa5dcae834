/*
 * Subclasses supply only the two callbacks. sendResponseMessage does the reading and parsing and
 * always ends in exactly one of them, posted through a handler bound to the main looper. JsonHttp
 * may also call sendUpdateProgressMessage during uploads.
 */
package com.nortaria.android.controller.jsonhttp;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer side of a JsonHttp request. JsonHttp hands over the raw response on the thread that
 * ran the request; the body is read there, and the result reaches onSuccess or onFailure on the
 * main thread, where the callers touch views and adapters.
 */
public abstract class JsonHttpHandler {

    /**
     * Bound to the main looper when the handler object is built, so the callbacks reach the main
     * thread whatever thread creates the handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A 200 response whose body is a JSON object.
     */
    public abstract void onSuccess(JSONObject root);

    /**
     * No response, a status other than 200, or a body that is no JSON object. The argument is the
     * body when one was read, else null.
     */
    public abstract void onFailure(String response);

    /**
     * Called by JsonHttp with the response, or with null when the request failed. The body is
     * decoded as UTF-8, as JsonHttp.getSync does.
     */
    public void sendResponseMessage(HttpResponse response) {
        JSONObject root = null;
        String body = null;
        // A null response skips the reading, so onFailure receives null.
        if (response != null) {
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // BufferedHttpEntity reads the whole stream into memory first; the body is
                    // read for every status, so an error page still reaches onFailure.
                    body = EntityUtils.toString(new BufferedHttpEntity(entity), "UTF-8");
                }
                // Status 200 with body "[1,2]" fails in the JSONObject constructor and ends in
                // onFailure with "[1,2]". Status 500 with a JSON body also goes to onFailure,
                // because root stays null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && body != null) {
                    root = new JSONObject(body);
                }
            } catch (JSONException e) {
                root = null;
            } catch (Exception e) {
                // A read error leaves body null and a parse error keeps the text; either way root
                // is null and onFailure runs.
                root = null;
            }
        }

        // Final copies for the anonymous Runnable, which runs later on the main thread.
        final JSONObject result = root;
        final String failure = body;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    onSuccess(result);
                } else {
                    onFailure(failure);
                }
            }
        });
    }

    /**
     * Upload progress in thousandths, sent by JsonHttp while a POST body is written. No caller
     * shows it, so it is not passed on.
     */
    public void sendUpdateProgressMessage(int progress) {
    }
}
