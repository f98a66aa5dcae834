/*
 * Creates and signs in backend members through the app's own HttpRequest, sending the same
 * parameters as the app's dialogs. Each call blocks on a Reply until the backend answers. The
 * session cookie set by the backend stays in the app's cookie handler, so later requests run as
 * the member signed in last.
 */
package com.nortaria.android.testing;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.UserSignInResponse;

import org.json.JSONObject;

/**
 * Members on the backend, made and signed in with the app's own requests the way DialogRegister
 * (multipart POST to url_register) and DialogLogin (GET to url_signin) send them. Each sign-up or
 * sign-in leaves that member's session cookie in the app's cookie handler.
 */
public final class Accounts {

    /**
     * Every test member shares one password, so signIn calls can pass it back.
     */
    public static final String PASSWORD = "secret12";

    private Accounts() {
    }

    /**
     * Lower-cases the name and adds nanoTime, so two calls with the same name still give distinct
     * addresses.
     */
    public static String newEmail(String name) {
        return name.toLowerCase() + "." + System.nanoTime() + "@mail.example";
    }

    /** Signs up a new member and returns its reply (result 105 and mem_idx on success). */
    public static UserSignInResponse register(String name, String email) {
        // Sends a multipart POST with empty status and Facebook id and type "E", then blocks until
        // the reply arrives or Reply gives up.
        Reply<UserSignInResponse> reply = new Reply<>();
        new HttpRequest<UserSignInResponse>(url(R.string.url_register), UserSignInResponse.class, reply)
                .addParam("mem_name", name).addParam("mem_email", email).addParam("mem_pwd", PASSWORD)
                .addParam("mem_status", "").addParam("mem_type", "E").addParam("mem_facebook_id", "")
                .post(true);
        return reply.await("register " + email);
    }

    /** Signs in by e-mail; returns the reply (result 100 or 101). */
    public static JSONObject signIn(String email, String password) {
        // A GET with type "E", and the reply is returned raw as JSON so callers can check the
        // result code themselves.
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(url(R.string.url_signin), JSONObject.class, reply)
                .addParam("type", "E").addParam("id", email).addParam("password", password).get();
        return reply.await("sign-in " + email);
    }

    /**
     * The URLs come from the app's string resources, so the tests reach whatever host and port the
     * app is built for.
     */
    public static String url(int res) {
        return SharyApplication.getContext().getString(res);
    }
}
