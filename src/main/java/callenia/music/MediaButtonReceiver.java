/*
 * Maps media button broadcasts to PlaybackManager calls. Only key-down events are acted on, so a
 * press and its release trigger the action once, and keys not listed are ignored.
 */
package callenia.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Handles media button events.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A broadcast without a key event is ignored.
            if (event == null) {
                return;
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The headset hook and play/pause keys toggle: while playing they stop
                        // playback, otherwise they start it.
                        if (PlaybackManager.getInstance(context).isPlaying()) {
                            PlaybackManager.getInstance(context).stopPlayback();
                        } else {
                            PlaybackManager.getInstance(context).play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        PlaybackManager.getInstance(context).play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause and stop both stop playback.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        PlaybackManager.getInstance(context).stopPlayback();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        PlaybackManager.getInstance(context).skipToNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        PlaybackManager.getInstance(context).skipToPrevious();
                        break;
                }
            }
        }
    }
}
