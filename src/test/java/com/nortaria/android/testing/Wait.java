/*
 * Polls a condition while running the main looper. until idles the looper, checks the condition
 * and sleeps 10 ms, repeating until the condition holds or the real-time limit passes. idleFor
 * keeps the looper running for a fixed stretch of real time. Both run only messages already due
 * and never advance the paused clock.
 */
package com.nortaria.android.testing;

import android.os.Looper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's main looper is paused: Volley and AsyncTask deliver on it, so a test waiting for
 * network or background work runs it until the condition holds.
 */
public final class Wait {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Wait() {
    }

    public static void until(String what, Condition condition) {
        // The default limit is 15 s of real time.
        until(what, 15000, condition);
    }

    public static void until(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.holds()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // The AssertionError from fail is not an Exception, so it escapes the catch
                    // unwrapped.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }

    /** Runs the main looper for a while with nothing to wait for, e.g. to see that something does not come. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pass runs what came in during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
