package device;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the device's media decoder: Robolectric's MediaPlayer plays a data source only when
 * it has media info for it. Any existing file gets info with the media store stand-in's duration
 * estimate; anything else gets none, so the player refuses it.
 */
public class MediaInfoStandIn implements ShadowMediaPlayer.MediaInfoProvider {

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        // DataSource keeps the path it was made from only in this private field.
        final File file = new File(ReflectionHelpers.<String>getField(dataSource, "dataSource"));
        // A device's decoder reads the real duration from the file, but here every file gets only
        // the size estimate and a preparation delay of 0.
        return file.isFile() ? new ShadowMediaPlayer.MediaInfo(MediaStoreStandIn.estimateDuration(file), 0) : null;
    }
}
