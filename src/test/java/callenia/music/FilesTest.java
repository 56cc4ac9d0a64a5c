/*
 * Tests the file browser, which is page 0 of Main's pager. It covers roots from preferences merged
 * into one listing, folder navigation, live search, queuing checked files and a long press on a
 * playlist file. rows shows each entry by its toString and the search entry as "?". open launches
 * Main, so it runs after Host.prepare, and it sets the files field that click and the back checks
 * rely on.
 */
package callenia.music;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import callenia.music.files.FileEntry;
import callenia.music.files.FilesFragment;
import callenia.music.files.ParentEntry;
import callenia.music.files.SearchEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser page.
 */
public class FilesTest extends AppTestCase {

    /**
     * The fragment behind the list that open returned.
     */
    private FilesFragment files;

    private ListView open(String roots) throws Exception {
        prefs().edit().putString(key(R.string.pref_root_folders), roots).commit();
        files = (FilesFragment) page(Host.launchMain(), 0);
        return files.getListView();
    }

    private static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            final FileEntry entry = (FileEntry) list.getItemAtPosition(i);
            rows.add(entry instanceof SearchEntry ? "?" : entry.toString());
        }
        return rows;
    }

    private static List<String> paths(List<Track> tracks) {
        final List<String> paths = new ArrayList<String>();
        for (Track track : tracks) {
            paths.add(track.getPath());
        }
        return paths;
    }

    private void click(ListView list, int position) {
        // The position doubles as the row id.
        files.onListItemClick(list, null, position, position);
        Host.settle();
    }

    @Test
    public void browsesMergedRootsSearchesAndQueuesCheckedFiles() throws Exception {
        final File a = song("Rock/a.mp3", "A", "X");
        final File other = folder.newFolder("other");
        final File b = Songs.write(new File(other, "Rock/b.mp3"), "B", "Y", "Z", 100);
        Songs.write(new File(other, "Jazz/c.mp3"), "C", "Y", "Z", 100);
        Host.prepare(music());
        RatingDatabase.getInstance(Host.app()).setRating(b.getPath(), 4);
        final ListView list = open(music().getPath() + "\n" + other.getPath());
        // Both roots hold a Rock folder, merged into one row after the search row, and the folders
        // are in alphabetical order.
        assertEquals("[?, Jazz, Rock]", rows(list).toString());

        // Row 2 is Rock. Inside it, a ".." row comes first, then the files from both roots.
        click(list, 2);
        assertEquals("[?, .., a.mp3, b.mp3]", rows(list).toString());
        // Row 3, b.mp3, is bound before its rating of 4 is read.
        list.getAdapter().getView(3, null, list);
        assertEquals(4, ((FileEntry) list.getItemAtPosition(3)).getRating());

        click(list, 0);
        final EditText search = (EditText) files.getView().findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "B." matches b.mp3 without regard to case, and the results list has no search row.
        search.setText("B.");
        // Polls up to 200 times 10 ms until the results shrink to one row.
        for (int i = 0; i < 200 && list.getCount() != 1; i++) {
            Thread.sleep(10);
            Host.settle();
        }
        assertEquals("[b.mp3]", rows(list).toString());
        // Back closes the search and returns to the Rock listing.
        assertTrue(files.onBackPressed());
        assertEquals("[?, .., a.mp3, b.mp3]", rows(list).toString());

        // Clicking a.mp3 checks it and shows the actions bar instead of playing it.
        click(list, 2);
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.actions).getVisibility());
        // The add button appends only the checked a.mp3 to the playlist.
        files.getView().findViewById(R.id.btn_file_add).performClick();
        assertEquals("[" + a.getPath() + "]", paths(PlaybackManager.getInstance(Host.app()).getPlaylist()).toString());
        assertEquals("1 track added", ShadowToast.getTextOfLatestToast());

        assertTrue(files.onBackPressed());
        assertEquals("[?, Jazz, Rock]", rows(list).toString());
        // At the top level, back shows the exit toast and returns true. The next back returns
        // false, leaving the press to the activity.
        assertTrue(files.onBackPressed());
        assertEquals(Host.app().getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
        assertFalse(files.onBackPressed());
    }

    @Test
    public void playlistFilesLongPressAndDateOrder() throws Exception {
        final File a = song("a.mp3", "A", "X");
        final File b = song("b.mp3", "B", "X");
        // b is made a minute older than a.
        b.setLastModified(a.lastModified() - 60000);
        try (FileWriter m3u = new FileWriter(new File(music(), "list.m3u"))) {
            // A path relative to the list's folder, an absolute path and a missing file; only b
            // then a end up in the playlist.
            m3u.write("#EXTM3U\nb.mp3\n" + a.getPath() + "\nmissing.mp3\n");
        }
        Host.prepare(music());
        // Sort 1 puts playlist files first and then newest files first, so a comes before b. Long
        // action "0" makes a long press load a file's tracks and start playback.
        prefs().edit().putInt(key(R.string.pref_files_sort), 1).putString(key(R.string.pref_files_long_action), "0").commit();
        final ListView list = open(music().getPath());
        assertEquals("[?, list.m3u, a.mp3, b.mp3]", rows(list).toString());

        // Row 1 is list.m3u.
        files.onItemLongClick(list, new View(Host.app()), 1, 1);
        Host.settle();
        final PlaybackManager player = PlaybackManager.getInstance(Host.app());
        assertEquals("[" + b.getPath() + ", " + a.getPath() + "]", paths(player.getPlaylist()).toString());
        assertTrue(player.isPlaying());

        // A new root folder refreshes the list at once.
        Songs.write(new File(folder.getRoot(), "new/c.mp3"), "C", "Y", "Z", 100);
        // The preference change alone, followed by settle, refreshes the open list.
        prefs().edit().putString(key(R.string.pref_root_folders), music().getPath() + "\n" + new File(folder.getRoot(), "new")).commit();
        Host.settle();
        // c, the newest file, goes ahead of a and b.
        assertEquals("[?, list.m3u, c.mp3, a.mp3, b.mp3]", rows(list).toString());
    }
}
