/*
 * Turns the app's own play, pause, previous, next and stop broadcast actions into PlaybackManager
 * calls. A null intent, a null action or an unknown action does nothing.
 */
package callenia.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "callenia.music.play":
                        // Resume
                        PlaybackManager.getInstance(context).play();
                        break;
                    case "callenia.music.pause":
                        // Pause
                        PlaybackManager.getInstance(context).pause();
                        break;
                    // rewindIfNeeded returns true when it has handled the press itself; only when
                    // it returns false does the player skip to the previous track.
                    case "callenia.music.prev":
                        // Restart current
                        if (!PlaybackManager.getInstance(context).rewindIfNeeded()) {
                            // Previous
                            PlaybackManager.getInstance(context).skipToPrevious();
                        }
                        break;
                    case "callenia.music.next":
                        // Next
                        PlaybackManager.getInstance(context).skipToNext();
                        break;
                    case "callenia.music.stop":
                        // The keep_notification extra defaults to false when absent and is handed
                        // to stop as its flag.
                        PlaybackManager.getInstance(context).stop(intent.getBooleanExtra("callenia.music.flags.keep_notification", false));
                        break;
                }
            }
        }
    }
}
