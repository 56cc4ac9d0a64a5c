package callenia.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The {@link Track} class represents a track in a playlist and
 * provides means to load {@link TrackSnapshot}.
 * Loading of metadata is done lazily - i.e. metadata is loaded only when
 * {@link #ensureLoaded(android.content.Context)} is called.
 */
public class Track {
    
    /**
     * loadMetadata looks every column up by name, so the order of this array does not matter.
     */
    private static final String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");    
    /**
     * This is the key for both the media-store query and the rating database. It is fixed for the
     * object's lifetime.
     */
    private final String path;
    /**
     * Only a completed loadMetadata sets this. resetLoaded clears it to force another query.
     */
    private boolean loaded = false;
    private String title;
    private String album;
    private String artist;
    /**
     * This stays 0 until metadata is loaded, so calling loadAlbumArt earlier asks for album 0.
     */
    private int albumId;
    private int duration;
    /**
     * This is 0 until loaded. TrackAdapter uses it as an index into its rating drawables, so it
     * must stay within that array.
     */
    private int rating;
    
    public Track(String path) {
        this.path = path;
    }

    /**
     * Only the first matching row is used. If the query returns no cursor, nothing is set and
     * loaded stays false, so the next ensureLoaded retries. If no row matches, the fields keep
     * their values, the rating is still read and the track counts as loaded.
     */
    private void loadMetadata(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);

        if (c == null) {
            return;
        }

        if (c.moveToFirst()) {
            final int titleIndex = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            final int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            final int albumIdIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            final int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int durationIndex = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            title = c.getString(titleIndex);
            album = c.getString(albumIndex);
            albumId = c.getInt(albumIdIndex);
            artist = c.getString(artistIndex);
            duration = c.getInt(durationIndex);

            // Columns may be null. convert passes null through, so the getters can later fall back
            // to the path.
            if (title != null)
                title = title.trim();
            if (album != null)
                album = album.trim();
            if (artist != null)
                artist = artist.trim();

            // init must run before convert, which relies on the mapper that init sets.
            CodepageConverter.init(context);
            title = CodepageConverter.convert(title);
            album = CodepageConverter.convert(album);
            artist = CodepageConverter.convert(artist);
        }
        c.close();

        RatingDatabase ratingDb = RatingDatabase.getInstance(context);
        rating = ratingDb.getRating(path);

        loaded = true;
    }

    /**
     * This fills only the fields that are still null. Example: "/sdcard/Music/Artist/Album/01
     * Song.mp3" gives title "01 Song", album "Album" and artist "Artist". A path with too few
     * segments gives "unknown".
     */
    private void parseFromPath() {
        String[] splitted = path.split(File.separator);

        if (title == null) {
            title = splitted.length > 0 ? splitted[splitted.length - 1] : "unknown";
            // Only the part after the last dot is cut, so "a.b.mp3" becomes "a.b". A name without
            // a dot is kept whole.
            Integer pointIndex = title.lastIndexOf('.');
            if (pointIndex >= 0) {
                title = title.substring(0, pointIndex);
            }
        }
        if (album == null) {
            album = splitted.length > 1 ? splitted[splitted.length - 2] : "unknown";
        }
        if (artist == null) {
            artist = splitted.length > 2 ? splitted[splitted.length - 3] : "unknown";
        }
    }

    /**
     * Reset "loaded" flag, so another reload of metadata will be triggered
     * after next {@link #ensureLoaded(android.content.Context)} call.
     */
    public void resetLoaded() {
        this.loaded = false;
    }

    /**
     * Manually set duration of the track.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Load track metadata if track is not yet loaded.
     */
    public synchronized void ensureLoaded(Context applicationContext) {
        // The method is synchronized, so a second caller waits and then finds loaded already set.
        if (!loaded) {
            loadMetadata(applicationContext);
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Load album art synchronously.
     * @return album art snapshot or {@code null} in case of failure.
     */
    public TrackSnapshot loadAlbumArt(Context context) {
        try {
            Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            // Any exception, including a missing art entry, yields null. A stream that opens but
            // fails to decode gives a snapshot with a null bitmap, not null.
            if (pfd != null) {
                Bitmap bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                pfd.close();
                return new TrackSnapshot(this, bm);
            }
        } catch (Exception ignored) {
            // no album art
        }
        return null;
    }

    /**
     * Returns track title if metadata is already loaded and
     * file name without extension otherwise.
     */
    public String getTitle() {
        if (title == null)
            parseFromPath();
        return title;
    }

    /**
     * Returns album title if metadata is already loaded and
     * containing directory name otherwise.
     */
    public String getAlbum() {
        if (album == null) {
            parseFromPath();
        }
        return album;
    }

    /**
     * Returns artist name if metadata is already loaded and
     * parent directory name otherwise.
     */
    public String getArtist() {
        if (artist == null) {
            parseFromPath();
        }
        return artist;
    }

    /**
     * Return track rating.
     */
    public int getRating() {
        return rating;
    }

    /**
     * Return duration of the track.
     */
    public int getDuration() {
        return duration;
    }

    
    @Override
    public String toString() {
        return getTitle();
    }

}
