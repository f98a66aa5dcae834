/*
 * Keeps cookies in a map and mirrors every change into a private SharedPreferences file, one JSON
 * string per cookie under the same key. The constructor rebuilds the map from the file and drops
 * what has expired since. addCookie, clearExpired and clear change the map and the file together,
 * and every public method is synchronized, so request threads share one consistent set.
 */
package com.nortaria.android.controller.jsonhttp;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies of the JsonHttp requests (the backend session among them). One store serves the
 * whole app, and every cookie is also written to the app's preferences, so a session outlives the
 * process. Cookies without an expiry are kept as well, until the server replaces or clears them.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "jsonhttp_cookies";

    private static PersistentCookieStore sInstance;

    private final SharedPreferences mPrefs;
    /**
     * Keyed by keyOf, so a cookie from the server with the same name, domain and path replaces the
     * stored one; LinkedHashMap keeps first-insertion order, and a replaced cookie keeps its
     * place.
     */
    private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

    public static synchronized PersistentCookieStore getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept because the singleton outlives any activity; the
            // passed context is only a fallback when it has none.
            Context appContext = context.getApplicationContext();
            sInstance = new PersistentCookieStore(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    private PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // Entries that do not decode are skipped in memory but stay in the file.
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null) {
                mCookies.put(entry.getKey(), cookie);
            }
        }
        // Removes cookies that expired while the app was not running, from both the map and the
        // file.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null) {
            return;
        }
        // Name "sid", domain "d" and path "/" give the key "sid|d|/"; a null domain or path is
        // written as "null".
        String key = keyOf(cookie);
        // A cookie that has already expired is the server's way of deleting it.
        if (cookie.isExpired(new Date())) {
            mCookies.remove(key);
            mPrefs.edit().remove(key).apply();
        } else {
            mCookies.put(key, cookie);
            mPrefs.edit().putString(key, encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // A copy, so callers can iterate while another thread adds cookies.
        return new ArrayList<Cookie>(mCookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        SharedPreferences.Editor editor = mPrefs.edit();
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        for (String key : new ArrayList<String>(mCookies.keySet())) {
            if (mCookies.get(key).isExpired(date)) {
                mCookies.remove(key);
                editor.remove(key);
                cleared = true;
            }
        }
        // Nothing is written when no cookie had expired.
        if (cleared) {
            editor.apply();
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
        // Empties the whole preferences file, including entries that never decoded.
        mPrefs.edit().clear().apply();
    }

    private static String keyOf(Cookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    /**
     * Fields are stored by name. The expiry is left out for a cookie without one, and decode then
     * reads it back as a cookie without expiry. A JSONException keeps the fields written so far.
     */
    private static String encode(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.isSecure());
            json.put("version", cookie.getVersion());
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing name makes getString throw, so the entry decodes to null and is skipped; a
            // null value is kept as null.
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"),
                    json.isNull("value") ? null : json.getString("value"));
            if (!json.isNull("domain")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (!json.isNull("path")) {
                cookie.setPath(json.getString("path"));
            }
            // Missing flags read as false and version 0.
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            return cookie;
        } catch (JSONException e) {
            return null;
        }
    }
}
