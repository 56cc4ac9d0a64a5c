package device;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stand-ins for the device's audio effects, registered as Robolectric shadows in
 * robolectric.properties. Robolectric's own report an equalizer with a 0..0 level range and no
 * presets, and no strength support; these report a five-band equalizer with a -1500..1500 mB range
 * and three named presets that set the band levels, and bass boost and virtualizer strengths. What
 * the app sets is kept by ShadowAudioEffect's parameter store.
 */
public class AudioEffectStandIns {

    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Rock", "Jazz"};
    private static final short[][] PRESET_LEVELS = {
            {0, 0, 0, 0, 0},
            {500, 300, -100, 300, 500},
            {400, 200, 0, 200, 300}
    };

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private static ByteBuffer shorts(short... values) {
        final ByteBuffer result = buffer(values.length * 2);
        for (short value : values) {
            result.putShort(value);
        }
        result.rewind();
        return result;
    }

    private static byte[] parameter(int... values) {
        final ByteBuffer result = buffer(values.length * 4);
        for (int value : values) {
            result.putInt(value);
        }
        return result.array();
    }

    @Implements(Equalizer.class)
    public static class EqualizerStandIn extends ShadowEqualizer {

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            final ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            // No range check is made on the index: a band past the fifth or a preset past the
            // third throws ArrayIndexOutOfBoundsException, and a key of one int, with no index
            // after it, reads entry 0.
            final int band = key.remaining() >= 8 ? key.getInt(4) : 0;
            switch (key.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(shorts((short) CENTER_FREQUENCIES.length));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(shorts((short) 0));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts((short) -1500, (short) 1500));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of((ByteBuffer) buffer(4).putInt(CENTER_FREQUENCIES[band]).rewind());
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts((short) PRESET_NAMES.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    final byte[] name = PRESET_NAMES[band].getBytes();
                    return Optional.of(ByteBuffer.wrap(java.util.Arrays.copyOf(name, name.length + 1)));
            }
            return super.getDefaultParameter(parameter);
        }

        /**
         * Choosing a preset sets every band to that preset's level.
         */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            final ByteBuffer key = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
            if (key.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                final short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
                for (int band = 0; band < levels.length; band++) {
                    super.native_setParameter(8, parameter(Equalizer.PARAM_BAND_LEVEL, band), 2, shorts(levels[band]).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /**
     * Parameter 0 is strength support for both bass boost and virtualizer.
     */
    private static Optional<ByteBuffer> strengthSupported(ByteBuffer parameter) {
        return parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED
                ? Optional.of((ByteBuffer) buffer(4).putInt(1).rewind()) : Optional.<ByteBuffer>empty();
    }

    @Implements(BassBoost.class)
    public static class BassBoostStandIn extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }

    @Implements(Virtualizer.class)
    public static class VirtualizerStandIn extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }
}
