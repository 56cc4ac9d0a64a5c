/*
 * Controls playback from outside the app through three entry points: MediaReceiver broadcasts,
 * MediaButtonReceiver key intents and the MediaSession's binder callbacks. Each test plays a
 * three-song playlist and checks the player's state and current track after every step. Every test
 * calls start first, which writes the songs and playlist and prepares the host before taking the
 * PlaybackManager singleton. Each delivery is followed by Host.settle, so posted work and started
 * service intents finish before the assertions. The session is reached by reflection through the
 * service's remote controller.
 */
package callenia.music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback controlled from outside the app: its broadcasts, media keys and the media session.
 */
public class ControlsTest extends AppTestCase {

    /**
     * Set by start; the same singleton the service uses, since prepare cleared the old instance.
     */
    private PlaybackManager player;
    private File a;
    private File b;
    private File c;

    /**
     * Songs are written and stored before Host.prepare, which reads the playlist with index 0, so
     * a is the current track.
     */
    private void start() throws Exception {
        a = song("a.mp3", "Alpha", "Band A");
        b = song("b.mp3", "Beta", "Band B");
        c = song("c.mp3", "Gamma", "Band C");
        storePlaylist(a, b, c);
        Host.prepare(music());
        player = PlaybackManager.getInstance(Host.app());
    }

    /**
     * The check compares track paths, not titles.
     */
    private void assertPlaying(boolean playing, File track) {
        assertEquals(playing, player.isPlaying());
        assertEquals(track.getPath(), player.getCurrentTrack().getPath());
    }

    private void broadcast(String action, String... flags) {
        final Intent intent = new Intent(action);
        for (String flag : flags) {
            // Each named flag becomes a boolean extra set to true.
            intent.putExtra(flag, true);
        }
        // The receiver is called directly, so only its onReceive runs, with no ordered-broadcast
        // result attached.
        new MediaReceiver().onReceive(Host.app(), intent);
        Host.settle();
    }

    private void press(int code, int... actions) {
        for (int action : actions) {
            // Each action becomes its own intent carrying KeyEvent(action, code), delivered in the
            // given order.
            new MediaButtonReceiver().onReceive(Host.app(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        Host.settle();
    }

    private static MediaSession session() {
        // The private field names here and on the delegate must match the app's fields, or these
        // lookups fail at run time.
        final MediaControl remote = ReflectionHelpers.getField(Host.service(), "remoteController");
        return ReflectionHelpers.getField(remote.delegate, "mediaSession");
    }

    @Test
    public void broadcastsPlayPauseStepAndStop() throws Exception {
        // With rewind on, prev well into a track restarts it instead of stepping back, as the
        // steps below check.
        prefs().edit().putBoolean(key(R.string.pref_rewind), true).commit();
        start();
        broadcast("callenia.music.play");
        assertPlaying(true, a);
        broadcast("callenia.music.next");
        broadcast("callenia.music.next");
        assertPlaying(true, c);
        // 3.5 s into c, prev restarts c, so the position falls under 1000 ms. An immediate second
        // prev then goes back to b.
        passTime(3500);
        broadcast("callenia.music.prev");
        assertPlaying(true, c);
        assertTrue(Host.service().getCurrentPosition() < 1000);
        broadcast("callenia.music.prev");
        assertPlaying(true, b);

        // One second into b before the pause, so a position of at least 1000 ms after play shows a
        // resume, not a restart.
        passTime(1000);
        broadcast("callenia.music.pause");
        assertPlaying(false, b);
        assertTrue(player.getPosition() >= 1000);
        broadcast("callenia.music.play");
        assertPlaying(true, b);
        assertTrue(Host.service().getCurrentPosition() >= 1000);

        // The notification's pause is a stop that keeps the notification.
        broadcast("callenia.music.stop", "callenia.music.flags.keep_notification");
        assertPlaying(false, b);
        assertFalse(shadowOf(Host.service()).getNotificationShouldRemoved());
        broadcast("callenia.music.play");
        // A plain stop, unlike the flagged one above, removes the notification.
        broadcast("callenia.music.stop");
        assertPlaying(false, b);
        assertTrue(shadowOf(Host.service()).getNotificationShouldRemoved());
    }

    @Test
    public void mediaKeysActOnKeyDown() throws Exception {
        start();
        // A key up alone does nothing, so a stays paused.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        assertPlaying(false, a);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        assertPlaying(true, a);
        // The headset hook toggles playback on key down, pausing here.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertPlaying(false, a);
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertPlaying(true, a);
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        assertPlaying(true, b);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
        assertPlaying(true, a);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
        assertPlaying(false, a);
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        // Stop right after play ends paused and keeps a as the current track.
        press(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN);
        assertPlaying(false, a);
    }

    @Test
    public void mediaSessionCallbacksControlPlayback() throws Exception {
        start();
        final MediaSession session = session();
        // The session's binder stub, through which the system hands it transport controls.
        final MediaSession.CallbackStub controls = ReflectionHelpers.getField(session, "mCbStub");
        // The caller's package name is passed with zero ids to each callback.
        final String caller = "com.android.systemui";
        controls.onPlay(caller, 0, 0);
        Host.settle();
        assertPlaying(true, a);
        controls.onNext(caller, 0, 0);
        Host.settle();
        assertPlaying(true, b);
        controls.onPrevious(caller, 0, 0);
        Host.settle();
        assertPlaying(true, a);
        controls.onPause(caller, 0, 0);
        Host.settle();
        assertPlaying(false, a);
        controls.onPlay(caller, 0, 0);
        // Play and stop are queued without a settle in between, and stop wins.
        controls.onStop(caller, 0, 0);
        Host.settle();
        assertPlaying(false, a);

        // After a focus-loss pause the session reports paused, so its play/pause key resumes.
        controls.onPlay(caller, 0, 0);
        Host.settle();
        final AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener of the last focus request, made by the play above, gets a transient loss,
        // which pauses playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle();
        assertEquals(PlaybackState.STATE_PAUSED, ReflectionHelpers.<PlaybackState>getField(session, "mPlaybackState").getState());
        controls.onMediaButton(caller, 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), 0, null);
        // The session holds back a single play/pause press until the double-tap timeout passes
        // with no second press, so that much time must pass before it acts.
        passTime(ViewConfiguration.getDoubleTapTimeout());
        assertPlaying(true, a);
    }
}
