/*
 * Checks that playback state written by one PlaybackManager is read back after a second
 * Host.prepare, which stands for a new start of the app. It also checks how values stored in older
 * forms are converted when App.onCreate runs or when the player loads them.
 */
package callenia.music;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist and playback state kept from one start of the app to the next.
 */
public class StateTest extends AppTestCase {

    /**
     * Reduces tracks to their paths, so whole playlists can be compared as lists of strings.
     */
    private static List<String> paths(List<Track> tracks) {
        final List<String> paths = new ArrayList<String>();
        for (Track track : tracks) {
            paths.add(track.getPath());
        }
        return paths;
    }

    @Test
    public void aRestartRestoresPlaylistTrackPositionShuffleAndRepeat() throws Exception {
        final List<Track> tracks = new ArrayList<Track>();
        // Creates four songs, 0.mp3 to 3.mp3, in the test music folder.
        for (int i = 0; i < 4; i++) {
            tracks.add(new Track(song(i + ".mp3", "T" + i, "X").getPath()));
        }
        Host.prepare(music());
        PlaybackManager player = PlaybackManager.getInstance(Host.app());
        player.addTracks(tracks);
        player.setRepeatMode(2);
        player.setShuffle(true);
        player.selectTrack(tracks.get(1));
        // Settling lets the queued selection finish before the skip, and the skip before time
        // passes. Otherwise the position would belong to the wrong track.
        Host.settle();
        player.skipToNext();
        Host.settle();
        passTime(1500);
        player.pause();
        Host.settle();
        final String current = player.getCurrentTrack().getPath();
        // After 1500 ms of playback the paused position is at least 1500. The exact value is kept
        // so it can be compared after the restart.
        final int position = player.getPosition();
        assertTrue(position >= 1500);

        // Preparing again simulates a restart. The manager must rebuild playlist, current track,
        // position, shuffle and repeat from what was stored.
        Host.prepare(music());
        player = PlaybackManager.getInstance(Host.app());
        assertEquals(paths(tracks), paths(player.getPlaylist()));
        assertEquals(current, player.getCurrentTrack().getPath());
        assertEquals(position, player.getPosition());
        assertTrue(player.isShuffling());
        assertEquals(2, player.getRepeatMode());
        // Going back lands on track 1, the track selected before the shuffled skip. So the order
        // of played tracks also survives the restart.
        assertTrue(player.skipToPrevious());
        assertEquals(tracks.get(1).getPath(), player.getCurrentTrack().getPath());
    }

    @Test
    public void oldAndOutOfRangeStoredValuesAreReadBack() throws Exception {
        final String artwork = key(R.string.pref_artwork);
        // An artwork setting stored as a boolean is rewritten as an int by App.onCreate: true
        // becomes 2 and false becomes 0. An int already stored, such as 1, is kept.
        prefs().edit().putBoolean(artwork, true).commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(2, prefs().getInt(artwork, -1));
        prefs().edit().putBoolean(artwork, false).commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(0, prefs().getInt(artwork, -1));
        prefs().edit().putInt(artwork, 1).commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(1, prefs().getInt(artwork, -1));

        final File song = song("a.mp3", "A", "X");
        storePlaylist(song);
        // A boolean repeat value becomes mode 1 and is stored back as an int. A current index of 1
        // is out of range for a one-track playlist, so there is no current track and the position
        // falls back to 0.
        prefs().edit().putBoolean("Mode.Repeat", true).putInt("Playlist.Current", 1).putInt("Playlist.Current.Position", 3000).commit();
        Host.prepare(music());
        final PlaybackManager player = PlaybackManager.getInstance(Host.app());
        assertEquals(1, player.getRepeatMode());
        assertEquals(1, prefs().getInt("Mode.Repeat", -1));
        assertNull(player.getCurrentTrack());
        assertEquals(0, player.getPosition());
    }
}
