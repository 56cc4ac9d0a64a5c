/*
 * Publishes playback state, transport buttons and track metadata through the pre-Lollipop
 * RemoteControlClient API, and routes media-button broadcasts to MediaButtonReceiver. register
 * must run before stop, pause or updateMetadata, because those use the client it creates.
 * unregister undoes both registrations that register makes.
 */
package callenia.music;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

public class LegacyMediaControl extends MediaControl {
    private final Context context;
    /**
     * Created by the first register call and kept for the object's life, so later registrations
     * reuse the same client and PendingIntent.
     */
    private RemoteControlClient remoteClient;

    public LegacyMediaControl(Context context) {
        this.context = context;
    }

    private void setState(int state) {
        remoteClient.setPlaybackState(state);
    }

    @Override
    public void stop() {
        setState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    @Override
    public void register(AudioManager audioManager) {
        // Only the first call creates the client; each call registers it again.
        if (remoteClient == null) {
            // The client delivers media-button presses as ACTION_MEDIA_BUTTON broadcasts aimed
            // directly at MediaButtonReceiver, through a broadcast PendingIntent with request code
            // 0 and no flags.
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
            i.setComponent(new ComponentName(context, MediaButtonReceiver.class));
            PendingIntent broadcast = PendingIntent.getBroadcast(
                    context.getApplicationContext(), 0, i, 0);

            remoteClient = new RemoteControlClient(broadcast);
        }

        // The media-button receiver is registered on every call, not only when the client is first
        // built.
        audioManager.registerMediaButtonEventReceiver(
                new ComponentName(context, MediaButtonReceiver.class));
        audioManager.registerRemoteControlClient(remoteClient);
    }

    @Override
    public void updateMetadata(Track track, Bitmap bitmap) {
        // Every metadata update also reports the state as playing and sets the same six transport
        // keys again.
        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        remoteClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

        RemoteControlClient.MetadataEditor metadata;

        if (track != null) {
            // editMetadata(true) starts from empty metadata, so no field from the previous track
            // survives.
            metadata = remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getAlbum())
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getDuration());
        } else {
            // With no track, the text fields are set to null and the duration to 0, so remote
            // displays show nothing from the last track.
            metadata = remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, null)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
        }

        // Artwork is set in both branches, and a null bitmap is passed on as it is.
        metadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);

        // Nothing reaches the client until apply commits the editor.
        metadata.apply();
    }

    @Override
    public void pause() {
        setState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    @Override
    public void unregister(AudioManager audioManager) {
        audioManager.unregisterRemoteControlClient(remoteClient);
        audioManager.unregisterMediaButtonEventReceiver(
                new ComponentName(context, MediaButtonReceiver.class));
    }
}
