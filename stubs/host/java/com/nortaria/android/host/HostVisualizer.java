// Stand-in for the host's audio visualizer facts, for the tests and the start only: Robolectric's
// Visualizer keeps the captured data but has no answer for the static getCaptureSizeRange and
// getMaxCaptureRate, which a device's audio framework gives. This shadow gives the values of the
// Android audio framework (capture sizes 128 to 1024 bytes, at most 20 captures a second) and
// keeps the rest of Robolectric's Visualizer. It is registered in src/test/resources/robolectric.properties.
package com.nortaria.android.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class HostVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        // 20000 is in milliHertz, the unit the platform's getMaxCaptureRate uses.
        return 20000;
    }
}
