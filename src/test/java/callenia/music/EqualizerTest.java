/*
 * Drives EqualizerActivity with touches and clicks and checks that each change reaches the
 * PlaybackManager's stored equalizer settings. It then prepares a new service to see that it
 * applies the stored bands, strengths and power state to its Equalizer, BassBoost and Virtualizer.
 * Bands start from the comma-separated "Eq.Bands" preference, and the screen shows each level
 * divided by 100 with a sign. For example, -300 shows as "-3", 1500 as "+15" and -100 as "-1".
 */
package callenia.music;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The equalizer screen and the effects the service applies from its stored settings.
 */
public class EqualizerTest extends AppTestCase {

    /**
     * The five band levels the Rock preset is expected to store, in the units getBands returns.
     */
    private static final short[] ROCK = {500, 300, -100, 300, 500};

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A touch at the top of a vertical bar, which moves it to its maximum.
     */
    private static void touchTop(View bar) {
        // y = 0 is the bar's top edge; down and up land at the same middle point, so the bar jumps
        // to its maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0, 0));
        Host.settle();
    }

    /**
     * Read from the service's live effect objects, not from the stored settings.
     */
    private static boolean[] enabled(MediaService service) {
        return new boolean[] {service.getEqualizer().getEnabled(), service.getBassBoost().getEnabled(), service.getVirtualizer().getEnabled()};
    }

    @Test
    public void controlsAreStoredAndReappliedByTheService() throws Exception {
        // Band 1 starts at -300, which shows as "-3".
        prefs().edit().putString("Eq.Bands", "0,-300,0,0,0").commit();
        Host.prepare(music());
        final Activity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // The screen looks for the bound service every 100 ms.
        passTime(200);
        // The settings object is shared by the screen and the service, so it shows each change at
        // once.
        final PlaybackManager.EqualizerSettings stored = PlaybackManager.getInstance(Host.app()).equalizer;

        final ViewGroup bands = (ViewGroup) activity.findViewById(R.id.bands);
        assertEquals(5, bands.getChildCount());
        final String[] frequencies = new String[5];
        for (int band = 0; band < 5; band++) {
            frequencies[band] = text(bands.getChildAt(band), R.id.frequency);
        }
        assertEquals(Arrays.asList("60Hz", "230Hz", "910Hz", "3.6kHz", "14.0kHz"), Arrays.asList(frequencies));
        assertEquals("-3", text(bands.getChildAt(1), R.id.number));

        // Touching the top sets band 1 to 1500 and leaves the other bands unchanged.
        touchTop(bands.getChildAt(1).findViewById(R.id.seekbar));
        assertArrayEquals(new short[] {0, 1500, 0, 0, 0}, stored.getBands());
        assertEquals("+15", text(bands.getChildAt(1), R.id.number));

        final TextView preset = (TextView) activity.findViewById(R.id.preset);
        preset.performClick();
        // Row 1 of the preset dialog is Rock.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Host.settle();
        assertEquals("Rock", preset.getText().toString());
        assertArrayEquals(ROCK, stored.getBands());
        // Band 2 of Rock is -100, shown as "-1".
        assertEquals("-1", text(bands.getChildAt(2), R.id.number));

        touchTop(activity.findViewById(R.id.bassboost));
        touchTop(activity.findViewById(R.id.virtualizer));
        // Both sliders at their maximum store 1000.
        assertEquals(1000, stored.getBassBoost());
        assertEquals(1000, stored.getVirtualizer());

        final View power = activity.findViewById(R.id.btn_power);
        // Three clicks switch all effects on, off and on again, so the service prepared next finds
        // them enabled.
        power.performClick();
        assertArrayEquals(new boolean[] {true, true, true}, enabled(Host.service()));
        assertTrue(stored.isEnabled());
        power.performClick();
        assertArrayEquals(new boolean[] {false, false, false}, enabled(Host.service()));
        assertFalse(stored.isEnabled());
        power.performClick();

        // A second prepare clears the PlaybackManager instance and creates a new service, so these
        // values come from what was stored.
        final MediaService service = Host.prepare(music());
        final Equalizer equalizer = service.getEqualizer();
        for (short band = 0; band < 5; band++) {
            assertEquals(ROCK[band], equalizer.getBandLevel(band));
        }
        assertEquals(1000, service.getBassBoost().getRoundedStrength());
        assertEquals(1000, service.getVirtualizer().getRoundedStrength());
        assertArrayEquals(new boolean[] {true, true, true}, enabled(service));
    }
}
