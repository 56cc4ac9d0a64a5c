/*
 * Chooses a media control for the platform at construction and forwards every call to it: a
 * RemoteControlClient-based LegacyMediaControl below Lollipop, and a MediaSession-based
 * SessionMediaControl otherwise.
 */
package callenia.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;

public class MediaControl {
    final MediaControl delegate;

    /**
     * Used by the subclasses, which leave delegate null and override each method, so for them the
     * null checks below turn the base calls into no-ops.
     */
    protected MediaControl() {
        delegate = null;
    }

    public MediaControl(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            delegate = new LegacyMediaControl(context);
        } else {
            delegate = new SessionMediaControl(context);
        }
    }

    public void stop() {
        if (delegate != null) delegate.stop();
    }

    public void pause() {
        if (delegate != null) delegate.pause();
    }

    public void register(AudioManager audioManager) {
        if (delegate != null) delegate.register(audioManager);
    }

    public void unregister(AudioManager audioManager) {
        if (delegate != null) delegate.unregister(audioManager);
    }

    public void updateMetadata(Track track, Bitmap artwork) {
        if (delegate != null) delegate.updateMetadata(track, artwork);
    }
}
