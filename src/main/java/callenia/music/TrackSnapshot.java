/*
 * Records the artist and album of a track together with a cover bitmap, and matches later tracks
 * by artist and album only, ignoring title and cover.
 */
package callenia.music;

import android.graphics.Bitmap;

import callenia.core.StringUtils;

public class TrackSnapshot {
	private final String artist;
	private final String album;
	private final Bitmap cover;

	public TrackSnapshot(Track track, Bitmap cover) {
		this.artist = track == null ? null : track.getArtist();
		this.album = track == null ? null : track.getAlbum();
		this.cover = cover;
	}

	public Bitmap getCover() {
		return cover;
	}

	/**
	 * A null track matches only a snapshot made from a null track with no cover.
	 */
	public boolean matches(Track track) {
		return (track != null
				&& StringUtils.areEqual(track.getArtist(), artist)
				&& StringUtils.areEqual(track.getAlbum(), album))
				|| (track == null
						&& artist == null
						&& album == null
						&& cover == null);
	}
}
