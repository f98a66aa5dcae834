// Stand-in for the facts a device's equalizer reports, for the tests and the start only:
// Robolectric's Equalizer knows only its five bands and reports a level range of 0 to 0, no centre
// frequencies and no presets. This shadow answers as the Android platform's software equalizer
// does (levels -1500 to 1500 mB, centres 60 Hz to 14 kHz, its ten named presets) and keeps what
// the app sets (band levels, the preset in use) as Robolectric's AudioEffect does. A test that
// wants a device's equalizer names it: @Config(shadows = HostEqualizer.class).
package com.nortaria.android.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {

    /**
     * In milliHertz, the unit of Equalizer.getCenterFreq, so 60000 is 60 Hz; these values are
     * fixed here, whereas a device's effect reports its own.
     */
    static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
            "Hip Hop", "Jazz", "Pop", "Rock"};

    private static final Map<ByteBuffer, ByteBuffer> FACTS = new HashMap<>();

    static {
        FACTS.put(key(Equalizer.PARAM_LEVEL_RANGE), value(AudioEffect.concatArrays(
                AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
        for (int band = 0; band < CENTER_FREQUENCIES.length; band++) {
            FACTS.put(key(Equalizer.PARAM_CENTER_FREQ, band), value(AudioEffect.intToByteArray(CENTER_FREQUENCIES[band])));
            FACTS.put(key(Equalizer.PARAM_BAND_LEVEL, band), value(AudioEffect.shortToByteArray((short) 0)));
        }
        FACTS.put(key(Equalizer.PARAM_GET_NUM_OF_PRESETS), value(AudioEffect.shortToByteArray((short) PRESETS.length)));
        for (int preset = 0; preset < PRESETS.length; preset++) {
            byte[] name = new byte[Equalizer.PARAM_STRING_SIZE_MAX];
            byte[] text = PRESETS[preset].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, name, 0, text.length);
            FACTS.put(key(Equalizer.PARAM_GET_PRESET_NAME, preset), value(name));
        }
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer fact = FACTS.get(parameter);
        // Parameters missing from FACTS, such as a band's frequency range, get Robolectric's
        // default instead.
        return fact != null ? Optional.of(fact.duplicate()) : super.getDefaultParameter(parameter);
    }

    private static ByteBuffer key(int... params) {
        byte[] bytes = new byte[0];
        for (int p : params) {
            bytes = AudioEffect.concatArrays(bytes, AudioEffect.intToByteArray(p));
        }
        return value(bytes);
    }

    private static ByteBuffer value(byte[] bytes) {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }
}
