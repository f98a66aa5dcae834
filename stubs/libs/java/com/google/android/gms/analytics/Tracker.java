// Stand-in for Google Play services (play-services-analytics, Tracker): not served; no collection service is reachable
// here, so sent hits are kept in memory (the most recent ones) instead of being dispatched.
// Only the members the app calls.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final int MAX_KEPT_HITS = 500;

    private final Map<String, String> trackerParams = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        trackerParams.put("&tid", trackingId);
    }

    /**
     * Sets the screen name that goes with every later hit.
     */
    public void setScreenName(String screenName) {
        trackerParams.put("&cd", screenName);
    }

    /**
     * Merges the tracker's own parameters under the hit's and keeps the result.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(trackerParams);
        if (params != null) {
            hit.putAll(params);
        }
        hit.put("&ht", String.valueOf(System.currentTimeMillis()));
        // With 500 hits kept, the oldest is dropped first, so at most 500 stay; the library queues
        // hits for dispatch instead.
        if (hits.size() == MAX_KEPT_HITS) {
            hits.remove(0);
        }
        hits.add(hit);
    }
}
