/*
 * Hands out process-wide increasing ids starting at 1; AtomicInteger gives concurrent callers
 * distinct values.
 */
package com.nortaria.android.controller.gcm;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationId {
    private final static AtomicInteger counter = new AtomicInteger(0);
    public static int getID() {
        return counter.incrementAndGet();
    }
}
