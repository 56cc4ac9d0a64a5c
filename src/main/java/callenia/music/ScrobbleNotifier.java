/*
 * Broadcasts play-state changes with the track's artist, album, title and duration in seconds, so
 * 215000 ms becomes 215. The state is 0 for a track other than the last one passed to
 * setNowPlaying, 1 for that same track again, 2 for paused and 3 for completed. A null track sends
 * nothing.
 */
package callenia.music;

import android.content.Context;
import android.content.Intent;

public class ScrobbleNotifier {
	private Context context;
	private Track currentTrack;
	
	public ScrobbleNotifier(Context context) {
		this.context = context;
	}
	
	private void broadcastState(Track track, int playState) {
		if (track == null) return;
		
		Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
		i.putExtra("state", playState);
		i.putExtra("app-name", context.getString(R.string.app_name));
		i.putExtra("app-package", context.getPackageName());
		i.putExtra("artist", track.getArtist());
		i.putExtra("album", track.getAlbum());
		i.putExtra("track", track.getTitle());
		i.putExtra("duration", track.getDuration() / 1000);
		
		context.sendBroadcast(i);
	}
	
	public void setNowPlaying(Track track) {
		broadcastState(track, track == currentTrack ? 1 : 0);
		// Remembered even when null, so the next non-null track is reported with state 0.
		currentTrack = track;
	}
	
	public void notifyPaused(Track track) {
		broadcastState(track, 2);
	}
	
	public void notifyCompleted(Track track) {
		broadcastState(track, 3);
	}
}
