/*
 * Opens Home, plays a song, expands the full player and inspects its visualizer controller through
 * private fields. A Visualizer must be attached to the playing audio session, enabled, with a
 * capture size of 1024. A fake waveform is then fed through Robolectric's ShadowVisualizer, and
 * the view's centre pixel must change. Pausing must then clear the visualizer. Native graphics
 * mode is used so that drawing the view into a bitmap produces real pixels to compare.
 */
package com.nortaria.android.controller.music;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.FragmentPlay;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visualizer of the full player, drawing what the playing session captures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualizerControllerTest {

    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        // The record-audio permission is granted right after Home opens and before any song plays,
        // since Android's Visualizer requires it.
        shadowOf(mScreen.home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void thePlayerDrawsTheWaveformOfThePlayingSession() throws Exception {
        mScreen.tapSong(mScreen.songsList(), "Northern Bells");
        ((SlidingUpPanelLayout) mScreen.home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Launcher.settle(mScreen.home);
        FragmentPlay player = (FragmentPlay) mScreen.home.getSupportFragmentManager().findFragmentById(R.id.player_holder);
        VisualizerController controller = (VisualizerController) field(player, "mVisualizerController");
        Visualizer visualizer = (Visualizer) field(controller, "mVisualizer");
        assertNotNull("no visualizer on the playing session", visualizer);
        // The session id is read as a Number and compared as a long, so the check does not depend
        // on the field's exact numeric type.
        assertEquals((long) MusicUtils.getAudioSessionId(), ((Number) field(controller, "currentAudioSessionId")).longValue());
        assertTrue(visualizer.getEnabled());
        assertEquals(1024, visualizer.getCaptureSize());

        View view = mScreen.home.findViewById(R.id.player_holder).findViewById(R.id.visualizer);
        // The centre colour before any capture is the baseline for the change check below.
        int before = centre(view);
        ShadowVisualizer capture = Shadow.extract(visualizer);
        capture.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Every sample of the captured waveform is the same byte, 16, and SUCCESS reports
                // that the read worked.
                Arrays.fill(waveform, (byte) 16);
                return Visualizer.SUCCESS;
            }
        });
        // triggerDataCapture hands that waveform to the registered capture listener; settling lets
        // the view redraw before it is sampled again.
        capture.triggerDataCapture();
        Launcher.settle(mScreen.home);
        assertNotEquals(before, centre(view));

        // paused, the visualizer stops
        mScreen.home.findViewById(R.id.player_holder).findViewById(R.id.btnPlayStop).performClick();
        Launcher.settle(mScreen.home);
        // After the pause, the controller's mVisualizer field reads null, so the visualizer was
        // released along with playback.
        assertEquals(null, field(controller, "mVisualizer"));
    }

    /** The colour the view draws at its centre. */
    private static int centre(View view) {
        // A zero width would make createBitmap throw, so the view must already be laid out. The
        // black fill is what any pixel the view leaves undrawn reads as.
        assertTrue(view.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        view.draw(new Canvas(bitmap));
        // Integer halves give the sampled point: for a 401 by 200 view it is pixel (200, 100).
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
