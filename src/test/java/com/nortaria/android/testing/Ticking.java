/*
 * Polls a condition while moving Robolectric's paused clock forward 50 ms per round, for up to 15
 * s of real time.
 */
package com.nortaria.android.testing;

import android.os.Looper;

import java.time.Duration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Like Wait, but lets Robolectric's clock run too: work that posts delayed messages (Picasso
 * batches its deliveries 200 ms on its dispatcher thread) only comes when the clock passes them.
 */
public final class Ticking {

    private Ticking() {
    }

    public static void until(String what, Wait.Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // A 200 ms delayed delivery is run by the fourth round.
                if (condition.holds()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which catch (Exception) does not wrap; only
                    // exceptions from the condition or the sleep get the label.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }
}
