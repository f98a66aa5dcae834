// Stand-in for the YouTube Android Player API (YouTubeInitializationResult): not served. Only the value the
// stand-in reports.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** The YouTube service (the YouTube app) is not on the device. */
    SERVICE_MISSING
}
