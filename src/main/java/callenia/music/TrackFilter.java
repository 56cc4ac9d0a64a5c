package callenia.music;

import java.util.List;

import callenia.core.StringUtils;

/**
 * Matches tracks on artist, album and title copied from a sample track at construction.
 */
public class TrackFilter {
    private final String label, artist, album, title;
    private final List<Marker> markers;
    private final boolean recursive;

    public TrackFilter(Track track) {
        // Defaults to no label, recursive, and no markers.
        this(track, null, true);
    }

    public TrackFilter(Track track, String label, boolean recursive) {
        this(track, label, recursive, null);
    }

    public TrackFilter(Track track, String label, boolean recursive, List<Marker> markers) {
        title = track == null ? null : track.getTitle();
        artist = track == null ? null : track.getArtist();
        album = track == null ? null : track.getAlbum();
        this.label = label;
        this.recursive = recursive;
        // Stored as given; may be null.
        this.markers = markers;
    }
    
    public String getLabel() {
        return label;
    }

    /**
     * A non-null track matches when all three fields equal the stored ones. A null track matches
     * only a filter built from a null track with no label. The label has no effect on non-null
     * tracks.
     */
    public boolean matches(Track track) {
        return track != null && StringUtils.areEqual(track.getArtist(), artist) && StringUtils.areEqual(track.getAlbum(), album)
                && StringUtils.areEqual(track.getTitle(), title)
                || track == null && label == null && artist == null && album == null && title == null;
    }

    public boolean isRecursive() {
        return recursive;
    }
    
    public List<Marker> getMarkers() {
        return markers;
    }
}
