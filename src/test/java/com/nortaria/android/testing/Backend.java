/*
 * Starts the backend replacement once per JVM, using a system property as the flag because each
 * Robolectric sandbox reloads this class with fresh statics.
 */
package com.nortaria.android.testing;

import java.io.IOException;
import java.net.BindException;

import nortaria.backend.BackendServer;

/**
 * Starts the backend replacement (stubs/server) once per JVM on the port the app's url_* strings
 * name. Robolectric loads test classes once per sandbox, so the flag is a system property, which
 * all sandboxes of the JVM share.
 */
public final class Backend {

    /**
     * The property name; any non-null value means the server is already up.
     */
    private static final String STARTED = "nortaria.test.backend.started";

    private Backend() {
    }

    /**
     * synchronized serialises starts within one class loading; a BindException from a start in
     * another sandbox counts as already running, and any other IOException fails the test.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            BackendServer.start(8090, 8080);
        } catch (BindException e) {
            // already listening: started by another sandbox of this JVM
        } catch (IOException e) {
            throw new AssertionError("backend did not start", e);
        }
        System.setProperty(STARTED, "yes");
    }
}
