/*
 * Tests the playlist page from start to finish. Each test writes tagged song files, stores them as
 * the playlist, sets a preference and launches the main activity. It then drives page 2's list
 * adapter and checks the shared PlaybackManager returned by getAppState. The helpers read a row's
 * text, join the playlist titles, and poll a TextView while the host settles.
 */
package callenia.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist page.
 */
public class PlaylistTest extends AppTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins titles with single spaces, so the order can be compared as one string. An empty
     * playlist gives "".
     */
    private static String titles(PlaybackManager player) {
        final StringBuilder titles = new StringBuilder();
        for (Track track : player.getPlaylist()) {
            titles.append(track.getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    /**
     * Polls at most 200 times at 10 ms each, about 2 s, settling the host between reads. The final
     * assert reports the actual text on timeout.
     */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(10);
            Host.settle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void rowsPlayReorderAndRemove() throws Exception {
        final File a = song("a.mp3", "Alpha", "Band A");
        final File b = song("b.mp3", "Beta", "Band B");
        final File c = song("c.mp3", "Gamma", "Band C");
        storePlaylist(a, b, c);
        // Set before Host.prepare and launch, so the page finds the preference when it is built.
        prefs().edit().putBoolean(key(R.string.pref_remove_button), true).commit();
        Host.prepare(music());
        RatingDatabase.getInstance(Host.app()).setRating(b.getPath(), 3);
        final Main main = Host.launchMain();
        final PlaylistFragment page = (PlaylistFragment) page(main, 2);
        final ListView list = page.getListView();
        final ListAdapter adapter = page.getListAdapter();
        final PlaybackManager player = main.getAppState();

        final View first = adapter.getView(0, null, list);
        final View second = adapter.getView(1, null, list);
        assertEquals("2", text(second, R.id.number));
        assertEquals("Beta", text(second, R.id.title));
        assertEquals("Band B", text(second, R.id.artist));
        // Each song lasts 0:06, so the three-track total below is 0:18.
        assertEquals("0:06", text(second, R.id.time));
        // Beta is rated 3 and Alpha is unrated, so their rating images differ.
        assertNotSame(((ImageView) first.findViewById(R.id.rating)).getDrawable(), ((ImageView) second.findViewById(R.id.rating)).getDrawable());
        // View type 1 marks the current track: Alpha at first, and Beta after the click below.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        // The total sits under the list, after the rows' own times.
        final TextView total = (TextView) ((ViewGroup) page.getView()).getChildAt(2);
        waitForText(total, "0:18");

        page.onListItemClick(list, second, 1, 1);
        Host.settle();
        assertTrue(player.isPlaying());
        assertEquals("Beta", player.getCurrentTrack().getTitle());
        assertEquals(1, adapter.getItemViewType(1));

        // Moves Gamma from position 2 to 0, so A B C becomes C A B.
        page.drop(2, 0);
        assertEquals("Gamma Alpha Beta", titles(player));
        final View removable = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, removable.findViewById(R.id.remove).getVisibility());
        // Removes Alpha at position 1, leaving two tracks of 0:06 each, 0:12 in total.
        removable.findViewById(R.id.remove).performClick();
        Host.settle();
        assertEquals("Gamma Beta", titles(player));
        waitForText(total, "0:12");

        // Removing the current track plays the next one.
        page.remove(1);
        Host.settle();
        // Gamma is the only track left.
        assertEquals("Gamma", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
    }

    @Test
    public void followsTheCurrentTrack() throws Exception {
        // Forty rows make row 30 start off screen.
        final File[] files = new File[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = song(i + ".mp3", "T" + i, "X");
        }
        storePlaylist(files);
        prefs().edit().putBoolean(key(R.string.pref_follow_current_track), true).commit();
        Host.prepare(music());
        final Main main = Host.launchMain();
        final ListView list = ((PlaylistFragment) page(main, 2)).getListView();
        Host.frames(main, 100);
        assertEquals(0, list.getFirstVisiblePosition());

        main.getAppState().selectTrack(main.getAppState().getPlaylist().get(30));
        // Frames let the list scroll, so row 30 lies between the first and last visible positions.
        Host.frames(main, 300);
        assertTrue(list.getFirstVisiblePosition() <= 30 && 30 <= list.getLastVisiblePosition());
    }
}
