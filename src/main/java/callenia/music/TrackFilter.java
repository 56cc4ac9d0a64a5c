package callenia.music;

import java.util.List;

import callenia.core.StringUtils;

/**
 * A track's lyrics: the text, whether it is plain text rather than HTML, and the timed lines. The
 * track's artist, album and title are copied at construction, so matches tells whose they are.
 */
public class TrackFilter {
    private final String text, artist, album, title;
    private final List<Marker> markers;
    private final boolean plainText;

    public TrackFilter(Track track) {
        // Defaults to no text, plain text, and no markers.
        this(track, null, true);
    }

    public TrackFilter(Track track, String text, boolean plainText) {
        this(track, text, plainText, null);
    }

    public TrackFilter(Track track, String text, boolean plainText, List<Marker> markers) {
        title = track == null ? null : track.getTitle();
        artist = track == null ? null : track.getArtist();
        album = track == null ? null : track.getAlbum();
        this.text = text;
        this.plainText = plainText;
        // Stored as given; may be null.
        this.markers = markers;
    }
    
    public String getText() {
        return text;
    }

    /**
     * A non-null track matches when all three fields equal the stored ones. A null track matches
     * only lyrics built from a null track with no text. The text has no effect on non-null
     * tracks.
     */
    public boolean matches(Track track) {
        return track != null && StringUtils.areEqual(track.getArtist(), artist) && StringUtils.areEqual(track.getAlbum(), album)
                && StringUtils.areEqual(track.getTitle(), title)
                || track == null && text == null && artist == null && album == null && title == null;
    }

    public boolean isPlainText() {
        return plainText;
    }
    
    public List<Marker> getMarkers() {
        return markers;
    }
}
