/*
 * Checks PlaybackManager's playlist rules without any UI. It covers stepping and advancing at the
 * ends under each repeat mode, moving and inserting around the current track, choosing a neighbour
 * when the current track is removed, and MusicUtils.formatDuration. player() prepares the host
 * with the test music folder, takes the shared PlaybackManager and appends one track for each
 * name. order() turns the playlist into a string with the current track upper-cased, so one
 * assertion checks both the order and the position.
 */
package callenia.music;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playback state's rules for stepping, repeating, moving and removing tracks.
 */
public class PlaybackRulesTest extends AppTestCase {

    private PlaybackManager player(String... names) throws Exception {
        Host.prepare(music());
        final PlaybackManager player = PlaybackManager.getInstance(Host.app());
        final List<Track> tracks = new ArrayList<Track>();
        for (String name : names) {
            tracks.add(new Track("/music/" + name + ".mp3"));
        }
        player.addTracks(tracks);
        return player;
    }

    private static String order(PlaybackManager player) {
        final StringBuilder order = new StringBuilder();
        for (Track track : player.getPlaylist()) {
            // The comparison is by identity, so only the current object is upper-cased. The title
            // here is the file's base name, for example "a" for a.mp3.
            order.append(track == player.getCurrentTrack() ? track.getTitle().toUpperCase() : track.getTitle());
        }
        return order.toString();
    }

    @Test
    public void stepsStopAtTheEndsUnlessRepeating() throws Exception {
        final PlaybackManager player = player("a", "b");
        // Right after addTracks no track is current, so skipToPrevious returns false. The first
        // skipToNext then selects the first track, "Ab".
        assertFalse(player.skipToPrevious());
        assertTrue(player.skipToNext());
        assertEquals("Ab", order(player));
        assertTrue(player.skipToNext());
        // With repeat off, advance(true) on the last track returns false and leaves b current.
        assertFalse(player.advance(true));
        assertEquals("aB", order(player));

        // Mode 1 wraps in both directions: advancing from b goes to a, and skipToPrevious from a
        // goes back to b.
        player.setRepeatMode(1);
        assertTrue(player.advance(true));
        assertEquals("Ab", order(player));
        assertTrue(player.skipToPrevious());
        assertEquals("aB", order(player));

        // Repeat one keeps a finished track, but a skip still moves on.
        player.setRepeatMode(2);
        assertTrue(player.advance(true));
        assertEquals("aB", order(player));
        assertTrue(player.skipToNext());
        assertEquals("Ab", order(player));
    }

    @Test
    public void movingAndInsertingKeepTheCurrentTrack() throws Exception {
        final PlaybackManager player = player("a", "b", "c");
        // No track is current yet, so this is a plain move: index 0 goes to index 2, turning "abc"
        // into "bca".
        player.moveTrack(0, 2);
        assertEquals("bca", order(player));
        player.enqueueAfterCurrent(java.util.Collections.singletonList(new Track("/music/d.mp3")));
        // With no current track, the inserted track goes to the front.
        assertEquals("dbca", order(player));
        player.skipToNext();
        player.skipToNext();
        player.enqueueAfterCurrent(java.util.Collections.singletonList(new Track("/music/e.mp3")));
        // The two skips select d and then b, so e lands right after b.
        assertEquals("dBeca", order(player));
        player.moveTrack(1, 4);
        // The current track b moves from index 1 to the end and stays current.
        assertEquals("decaB", order(player));
    }

    @Test
    public void removingTheCurrentTrackSelectsItsNeighbour() throws Exception {
        final PlaybackManager player = player("a", "b", "c");
        player.skipToNext();
        player.skipToNext();
        // b, at index 1, is current. Removing it passes the selection to c, which now sits at
        // index 1.
        player.removeAt(1);
        assertEquals("aC", order(player));
        // c is current and also last, so the selection falls back to a.
        player.removeAt(1);
        assertEquals("A", order(player));
        player.removeAt(0);
        assertEquals("", order(player));
        // Removing the last track leaves no current track, so play() has nothing to start.
        assertNull(player.getCurrentTrack());
        player.play();
        assertFalse(player.isPlaying());
    }

    @Test
    public void durationsAreShownAsClockTime() {
        // 999 ms rounds down to 0:00. Hours only appear from one hour up: 3725000 ms is 1 h 2 min
        // 5 s.
        assertEquals("0:00", MusicUtils.formatDuration(999));
        assertEquals("1:05", MusicUtils.formatDuration(65000));
        assertEquals("1:02:05", MusicUtils.formatDuration(3725000));
        assertEquals("10:00:00", MusicUtils.formatDuration(36000000));
    }
}
