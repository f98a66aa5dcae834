// Stand-in for Google Play services (play-services-analytics, HitBuilders): not served. The builders make the hit
// parameter maps (the measurement-protocol keys "&t", "&ec", "&ea", "&el"). Only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder {
        final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    /** A screen (app) view hit; the screen name comes from Tracker.setScreenName. */
    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }
    }
}
