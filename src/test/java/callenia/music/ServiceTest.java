/*
 * Tests MediaService as PlaybackManager drives it. It covers effects set from preferences, the
 * notification and its buttons, the wake lock, keeping the position across a pause, a file that
 * cannot be opened, audio focus, phone calls and noisy output, completion under each repeat mode,
 * stopping itself after an idle delay, and scrobbler broadcasts. start() stores two six-second
 * tagged songs as the playlist, prepares the host and takes the PlaybackManager, so it must run
 * before play() or any helper that uses player. The notification helpers inflate the big content
 * view into a FrameLayout so its views can be read and clicked.
 */
package callenia.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service as the app drives it through PlaybackManager.
 */
public class ServiceTest extends AppTestCase {

    private PlaybackManager player;
    private File a;
    private File b;

    private void start() throws Exception {
        a = song("a.mp3", "Alpha", "Band A");
        b = song("b.mp3", "Beta", "Band B");
        storePlaylist(a, b);
        Host.prepare(music());
        player = PlaybackManager.getInstance(Host.app());
    }

    private void play() {
        player.play();
        Host.settle();
    }

    private View notification() {
        // Looks up the notification posted under id 1.
        final Notification notification = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification.bigContentView.apply(Host.app(), new FrameLayout(Host.app()));
    }

    private String title() {
        return ((TextView) notification().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Clicks a notification button, whose broadcast MediaReceiver gets.
     */
    private void click(int id) {
        notification().findViewById(id).performClick();
        Host.settle();
    }

    private List<Integer> scrobbles() {
        final List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            // Only this action is counted. Its "state" extras are kept in send order, with -1 when
            // the extra is missing.
            if ("com.adam.aslfms.notify.playstatechanged".equals(intent.getAction())) {
                states.add(intent.getIntExtra("state", -1));
            }
        }
        return states;
    }

    @Test
    public void playsWithNotificationWakeLockEffectsAndKeptPosition() throws Exception {
        // Eq.Bands gives one level per band, comma-separated: band 0 gets 300 and band 4 gets
        // -600. Eq.BassBoost sets the strength to 500.
        prefs().edit().putBoolean("Eq.On", true).putString("Eq.Bands", "300,0,0,0,-600").putInt("Eq.BassBoost", 500).commit();
        start();
        play();
        assertEquals(300, Host.service().getEqualizer().getBandLevel((short) 0));
        assertEquals(-600, Host.service().getEqualizer().getBandLevel((short) 4));
        assertEquals(500, Host.service().getBassBoost().getRoundedStrength());
        assertTrue(Host.service().getEqualizer().getEnabled());

        assertEquals("Alpha", title());
        // A wake lock is held while playing, and the pause below releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        passTime(2000);
        click(R.id.btn_playpause);
        assertFalse(player.isPlaying());
        // Pausing from the notification keeps the position reached.
        assertTrue(player.getPosition() >= 2000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        passTime(2000);
        click(R.id.btn_playpause);
        // Play resumes from the kept position. The upper bound of 2500 shows that the two seconds
        // spent paused were not counted.
        assertTrue(Host.service().getCurrentPosition() >= 2000 && Host.service().getCurrentPosition() < 2500);
        click(R.id.btn_next);
        assertEquals("Beta", title());
        passTime(1000);
        player.pause();
        Host.settle();
        // A pause through PlaybackManager also keeps the position, and the play() after it resumes
        // from there.
        assertTrue(player.getPosition() >= 1000);
        play();
        assertTrue(Host.service().getCurrentPosition() >= 1000);

        player.stopPlayback();
        Host.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Stopping releases the wake lock and asks for the notification to be removed.
        assertTrue(shadowOf(Host.service()).getNotificationShouldRemoved());
    }

    @Test
    public void anUnreadableTrackStopsInsteadOfPlaying() throws Exception {
        start();
        // The shadow player throws when it opens a.mp3, the first track. Playback then stays off
        // and no foreground notification is posted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a.getPath()), new IOException("unreadable"));
        play();
        assertFalse(player.isPlaying());
        assertNull(shadowOf(Host.service()).getLastForegroundNotification());
    }

    @Test
    public void focusAndCallsPauseAndResumeAndNoiseStops() throws Exception {
        start();
        play();
        final AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        final TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A transient focus loss pauses playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle();
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle();
        assertTrue(player.isPlaying());

        // A ringing call pauses playback, and the idle state resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.settle();
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        assertTrue(player.isPlaying());

        // Resuming needs both the focus back and the call over.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Focus is fully lost while the call is ringing. Once the call ends, focus is still
        // missing, so playback stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Focus comes back while a call rings, and only the end of that call resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle();
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        assertTrue(player.isPlaying());

        play();
        // The noisy-output broadcast stops playback, and no later event resumes it.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        start();
        play();
        // 6200 ms runs past the end of the six-second song, so a completes and b plays.
        passTime(6200);
        assertEquals(b.getPath(), player.getCurrentTrack().getPath());
        assertTrue(player.isPlaying());
        player.setRepeatMode(2);
        passTime(6200);
        assertEquals(b.getPath(), player.getCurrentTrack().getPath());
        // In mode 2 the finished b starts over instead of moving on.
        assertTrue(Host.service().getCurrentPosition() < 1000);
        player.setRepeatMode(1);
        passTime(6200);
        // In mode 1 the last track wraps to the first and keeps playing.
        assertEquals(a.getPath(), player.getCurrentTrack().getPath());
        assertTrue(player.isPlaying());
        player.setRepeatMode(0);
        player.skipToNext();
        Host.settle();
        passTime(6200);
        assertEquals(b.getPath(), player.getCurrentTrack().getPath());
        // With repeat off, the last track finishes and playback stops on b.
        assertFalse(player.isPlaying());
    }

    @Test
    public void stopsItselfWhenIdleAfterTheDelay() throws Exception {
        // With a delay of 0, the service stops as soon as it is idle and unbound.
        prefs().edit().putInt(key(R.string.pref_service_stop), 0).commit();
        start();
        play();
        player.stopPlayback();
        Host.settle();
        // Stopping playback alone does not stop the service while it is still bound.
        assertFalse(shadowOf(Host.service()).isStoppedBySelf());
        Host.service().onUnbind(new Intent(Host.app(), MediaService.class));
        assertTrue(shadowOf(Host.service()).isStoppedBySelf());

        // Started again, with a delay of two seconds.
        Host.service().onDestroy();
        prefs().edit().putInt(key(R.string.pref_service_stop), 2000).commit();
        // Prepares the host again and takes a new PlaybackManager, so the new delay is read.
        Host.prepare(music());
        player = PlaybackManager.getInstance(Host.app());
        Host.service().onUnbind(new Intent(Host.app(), MediaService.class));
        play();
        player.pause();
        Host.settle();
        passTime(2500);
        // 2.5 s after a pause the service still runs, so a paused player does not start the idle
        // delay.
        assertFalse(shadowOf(Host.service()).isStoppedBySelf());
        player.stopPlayback();
        Host.settle();
        passTime(1500);
        assertFalse(shadowOf(Host.service()).isStoppedBySelf());
        passTime(1000);
        // The two-second delay counts from stopPlayback: it has not run out at 1.5 s and has at
        // 2.5 s.
        assertTrue(shadowOf(Host.service()).isStoppedBySelf());
    }

    @Test
    public void scrobblerHearsNewTrackPauseAndCompletion() throws Exception {
        start();
        play();
        player.pause();
        Host.settle();
        play();
        passTime(6200);
        // Five events are expected in this order: the first play, the pause, the resume, the
        // completion and the start of Beta. Each is matched against the state it sends.
        assertEquals(Arrays.asList(0, 2, 1, 3, 0), scrobbles());
        final List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        final Intent next = sent.get(sent.size() - 1);
        assertEquals("Beta", next.getStringExtra("track"));
        assertEquals("Band B", next.getStringExtra("artist"));
        // The last broadcast describes Beta, with its duration in whole seconds.
        assertEquals(6, next.getIntExtra("duration", 0));
    }
}
