/*
 * A DefaultHttpClient over a BasicClientConnectionManager, which serves one connection at a time.
 * Its scheme registry is JsonHttp's https registry plus plain http, and getClient builds a new
 * client on every call.
 */
package com.nortaria.android.controller.jsonhttp;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * The client JsonHttp uses for https addresses: https on port 443 through the default SSL socket
 * factory (JsonHttp.getSSLScheme), which checks the server's certificate and host name as usual,
 * and plain http on port 80 for redirects.
 */
public class SSLHttpClient extends DefaultHttpClient {

    public SSLHttpClient(Context context) {
        super(new BasicClientConnectionManager(createSchemeRegistry()));
    }

    public static DefaultHttpClient getClient() {
        return new SSLHttpClient(null);
    }

    private static SchemeRegistry createSchemeRegistry() {
        // JsonHttp.getSSLScheme supplies a registry that already holds the https scheme; http on
        // port 80 is added to it here.
        SchemeRegistry registry = JsonHttp.getSSLScheme();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        return registry;
    }
}
