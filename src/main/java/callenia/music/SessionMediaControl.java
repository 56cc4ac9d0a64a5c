/*
 * Publishes playback state and track metadata through a MediaSession on Lollipop and later, and
 * turns its transport callbacks into PlaybackManager calls. register builds the session on first
 * use and activates it, and stop, pause and updateMetadata assume it exists. unregister only
 * deactivates the session, so a later register reuses it.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SessionMediaControl extends MediaControl {
    private final Context context;
    private MediaSession mediaSession;
    /**
     * Shared by every state update. The actions set in the constructor persist, and each update
     * replaces only the state, with position unknown and speed 1.
     */
    private final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

    public SessionMediaControl(Context context) {
        this.context = context;
        this.stateBuilder.setActions(
                PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
    }

    /**
     * Field initializers run before the constructor body, so the callback exists when register
     * attaches it. Pause and stop both map to stopPlayback.
     */
    private final MediaSession.Callback callback = new MediaSession.Callback() {
        @Override
        public void onPause() {
            PlaybackManager.getInstance(context).stopPlayback();
        }

        @Override
        public void onPlay() {
            PlaybackManager.getInstance(context).play();
        }

        @Override
        public void onSkipToNext() {
            PlaybackManager.getInstance(context).skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            PlaybackManager.getInstance(context).skipToPrevious();
        }

        @Override
        public void onStop() {
            PlaybackManager.getInstance(context).stopPlayback();
        }
    };

    @Override
    public void stop() {
        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void register(AudioManager audioManager) {
        if (this.mediaSession == null) {
            this.mediaSession = new MediaSession(context, "mMusic");
            this.mediaSession.setCallback(callback);
            // These flags have the session handle media buttons and transport controls, which
            // reach the player through callback.
            this.mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }

        // Activated on every call, including repeat calls on an existing session.
        this.mediaSession.setActive(true);
    }

    @Override
    public void updateMetadata(Track track, Bitmap bitmap) {
        if (track != null) {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, track.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtist());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, track.getAlbum());
            // The track's rating is exposed on a five-star scale.
            metadataBuilder.putRating(MediaMetadata.METADATA_KEY_RATING, Rating.newStarRating(5, track.getRating()));
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
            // The same bitmap fills both art keys, and it may be null.
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
            this.mediaSession.setMetadata(metadataBuilder.build());
        } else {
            // Empty metadata clears what remote displays show for the previous track.
            this.mediaSession.setMetadata(new MediaMetadata.Builder().build());
        }

        // Any metadata update, even one with no track, reports the session as playing.
        stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        this.mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void pause() {
        stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void unregister(AudioManager audioManager) {
        this.mediaSession.setActive(false);
    }
}
