/*
 * Exercises PlayQueue over a fixed list of four tracks. previous() gives a track other than the
 * current one, or steps back through the history that pushHistory builds. next() walks forward
 * through that history again. The saved string form, with sections split by ';', goes round
 * through the constructor, serialize and restore. Each test builds its queue with queue(), which
 * passes the state string, the current track index and the history limit straight to the PlayQueue
 * constructor.
 */
package callenia.music;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The shuffle queue's history and its saved form.
 */
public class PlayQueueTest extends AppTestCase {

    /**
     * Filled by queue(). JUnit makes a new test instance for each test, so the list starts empty
     * every time. The queue gets these same Track objects, which is why assertSame can compare
     * them.
     */
    private final List<Track> tracks = new ArrayList<Track>();

    private PlayQueue queue(String state, int current, int maxHistory) {
        for (String name : new String[] {"a", "b", "c", "d"}) {
            tracks.add(new Track("/music/" + name + ".mp3"));
        }
        // A negative index means there is no current track, so null is passed.
        return new PlayQueue(tracks, state, current < 0 ? null : tracks.get(current), maxHistory);
    }

    @Test
    public void historyStepsBackAndForth() {
        final PlayQueue queue = queue("", 0, 5);
        // With track 0 current, the other three are still left to pick.
        assertEquals(3, queue.size());
        final Track picked = queue.previous();
        assertTrue(tracks.contains(picked) && picked != tracks.get(0));
        queue.pushHistory(picked);
        assertEquals(2, queue.size());

        // After the picked track is pushed, next() leads back to track 0, the track the queue came
        // from.
        assertSame(tracks.get(0), queue.next());
        queue.pushHistory(tracks.get(0));
        // Track 0 is now the newest history entry, so there is nothing to go forward to.
        assertNull(queue.next());
        assertSame(picked, queue.previous());
        assertEquals(2, queue.size());

        // Removing a track keeps the position on the same entry.
        queue.removeTrack(tracks.get(0));
        // The position stays on the newest entry, so next() still has nothing.
        assertNull(queue.next());
        queue.resetUpcoming();
        // resetUpcoming makes all four tracks pickable again, even the one that was removed.
        assertEquals(4, queue.size());
    }

    @Test
    public void historyIsTrimmedToItsLength() {
        final PlayQueue queue = queue("", 0, 2);
        queue.pushHistory(tracks.get(1));
        queue.pushHistory(tracks.get(2));
        // With a limit of two, only track 1 can be reached by next(), and nothing comes after it.
        assertSame(tracks.get(1), queue.next());
        assertNull(queue.next());
    }

    @Test
    public void savedFormRestoresAndSkipsBadEntries() {
        // Index 9 has no track among the four, so it is dropped from the first section. The other
        // two sections come back unchanged, giving "3,1;2,0;1".
        final PlayQueue queue = queue("3,1,9;2,0;1", -1, 5);
        assertEquals("3,1;2,0;1", queue.serialize());
        assertSame(tracks.get(2), queue.previous());

        // The two-section form "1;2" is rejected. The first two sections stay as they were, and
        // the last one reads 0.
        assertFalse(queue.restore("1;2"));
        assertEquals("3,1;2,0;0", queue.serialize());
        // An empty first section is accepted, and the third value then reads back as 1.
        assertTrue(queue.restore(";0;7"));
        assertEquals(";0;1", queue.serialize());

        final PlayQueue fresh = new PlayQueue(tracks, "", null, 5);
        // With no saved state and no current track, the first section lists every index in
        // playlist order, 0 to 3.
        assertEquals(Arrays.asList("0", "1", "2", "3"), Arrays.asList(fresh.serialize().split(";")[0].split(",")));
    }
}
