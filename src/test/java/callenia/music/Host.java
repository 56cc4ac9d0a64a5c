package callenia.music;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import device.MediaInfoStandIn;
import device.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done as Android does it, for the start and the tests alike: the storage
 * permission granted, the music folder as external storage, the device stand-ins registered, and
 * MediaService created, bound and handed every intent started for it.
 */
public class Host {

    /**
     * The service from the latest prepare, kept static so settle can deliver intents to it.
     */
    private static MediaService service;
    /**
     * Grows across the whole run, so each onStartCommand call gets a new id.
     */
    private static int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next, unlike a new process.
     */
    private static void forgetAppState() {
        // The singleton is cleared by reflection so the next getInstance builds a new one from the
        // current preferences.
        ReflectionHelpers.setStaticField(PlaybackManager.class, "instance", null);
        RatingDatabase.closeInstance();
        CodepageConverter.reset();
    }

    public static MediaService prepare(File musicFolder) {
        forgetAppState();
        // Granted on every prepare; a test that needs it denied does so afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(musicFolder.toPath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(new MediaInfoStandIn());

        final Intent intent = new Intent(app(), MediaService.class);
        service = Robolectric.buildService(MediaService.class, intent).create().get();
        // Binding to MediaService then receives this instance's binder instead of creating another
        // service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaService.class), service.onBind(intent));
        return service;
    }

    public static MediaService service() {
        return service;
    }

    /**
     * Runs the posted work and hands MediaService each intent started for it, until none is left.
     */
    public static void settle() {
        Intent intent;
        do {
            // idle runs the tasks already due without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app()).getNextStartedService();
            // Intents for other components are taken off the queue and dropped. The loop runs
            // until the queue is empty, so starts made while handling an intent are delivered too.
            if (intent != null && MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /**
     * Lets time pass as a device does: a frame of the activity's window is drawn every 16 ms, which
     * moves animations such as the drawer's slide.
     */
    public static void frames(Activity activity, int millis) {
        final View window = activity.getWindow().getDecorView();
        // end is on the looper's virtual clock, which idleFor advances. For 1000 ms the loop runs
        // 63 times, since 62 × 16 = 992 is still short of 1000.
        final long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            settle();
            // Drawing the decor view onto a throwaway bitmap moves its animations one frame.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Delivers the work posted by the last frame.
        settle();
    }

    /**
     * Launches Main and lets its first second pass.
     */
    public static Main launchMain() {
        // setup takes the activity through create, start, resume and visible.
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        frames(main, 1000);
        return main;
    }
}
