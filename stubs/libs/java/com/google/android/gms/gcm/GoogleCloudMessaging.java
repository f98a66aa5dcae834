// Stand-in for Google Play services (play-services-gcm, GoogleCloudMessaging): not served, and the push service
// behind it can't be had. Registration hands out a registration id made here: the sender id and a random UUID
// that is drawn once per app install and kept in the app's own preferences, so the same install registering
// again gets the same id, as with the service. No pushes arrive through it. Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "com.google.android.gms.gcm.standin";
    private static final String KEY_INSTALL_ID = "install_id";

    private static GoogleCloudMessaging instance;

    private Context mContext;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        instance.mContext = context.getApplicationContext();
        return instance;
    }

    /**
     * Blocking, like the SDK's. The id names the sender and this install.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (mContext == null) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        // The service issues an opaque id; here it is built: sender ids joined by commas, each
        // character other than a letter, digit, '_', ',' or '-' made '_', then ':' and the install
        // id, so senders "12" and "a.b" give "12,a_b:" followed by the UUID.
        return senders.toString().replaceAll("[^A-Za-z0-9_,-]", "_") + ":" + installId();
    }

    private synchronized String installId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    /**
     * The type a push intent carries in its "message_type" extra; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
