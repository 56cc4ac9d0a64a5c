/*
 * Builds real files in a temporary folder and runs the browser's entries over them. It checks how
 * RootList merges same-named folders from several roots, how the name and date comparators order
 * entries of different kinds, and how FolderHistory stores one scroll position per folder depth
 * and restores that from its string form.
 */
package callenia.music.files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The file browser's rules: merged folders, row order and the scroll history.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates an empty file, with any missing parent folders, and gives it the modified time in
     * milliseconds.
     */
    private File file(String path, long modified) throws Exception {
        final File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private static String names(List<FileEntry> entries) {
        final List<String> names = new ArrayList<String>();
        for (FileEntry entry : entries) {
            // String.valueOf turns an entry whose text is null into "null" instead of throwing.
            names.add(String.valueOf(entry));
        }
        return names.toString();
    }

    @Test
    public void rootsMergeFoldersOfTheSameName() throws Exception {
        file("one/Rock/a.mp3", 1000);
        file("one/.hidden/h.mp3", 1000);
        file("one/notes.txt", 1000);
        file("one/list.m3u", 1000);
        file("two/Rock/b.mp3", 1000);
        final RootList top = new RootList(null);
        top.addRoot(new File(folder.getRoot(), "one"));
        top.addRoot(new File(folder.getRoot(), "two"));
        final List<FileEntry> entries = top.expand(RuntimeEnvironment.getApplication());
        Collections.sort(entries, new FileEntry.NameComparator());
        // The two Rock folders become one row. The hidden folder and the text file are left out,
        // and the playlist is kept.
        assertEquals("[Rock, list.m3u]", names(entries));

        final List<FileEntry> rock = entries.get(0).expand(RuntimeEnvironment.getApplication());
        Collections.sort(rock, new FileEntry.NameComparator());
        assertEquals("[a.mp3, b.mp3]", names(rock));
        // After sorting, b.mp3 is second, and its path still points into root two.
        assertEquals(new File(folder.getRoot(), "two/Rock/b.mp3").getAbsolutePath(), rock.get(1).getPath());
    }

    @Test
    public void rowsSortByKindThenNameOrDate() throws Exception {
        final RootList older = new RootList("Alpha");
        older.addRoot(file("alpha/x.mp3", 0).getParentFile());
        final RootList newer = new RootList("zed");
        newer.addRoot(file("zed/y.mp3", 0).getParentFile());
        older.addRoot(file("alpha2/x.mp3", 0).getParentFile());
        // Folder times are set only after all files exist, because creating a file inside a folder
        // changes that folder's modified time.
        new File(folder.getRoot(), "alpha").setLastModified(1000000);
        new File(folder.getRoot(), "alpha2").setLastModified(2000000);
        new File(folder.getRoot(), "zed").setLastModified(6000000);
        final List<FileEntry> entries = new ArrayList<FileEntry>(Arrays.asList(
                new FileEntry("c.mp3", file("c.mp3", 5000000)), new FileEntry("B.mp3", file("B.mp3", 4000000)),
                new FileEntry("p.m3u", file("p.m3u", 2000000)), older, newer, new ParentEntry(), new SearchEntry()));

        Collections.sort(entries, new FileEntry.NameComparator());
        // By name, the search entry (shown as null) comes first, then the parent entry, root
        // lists, playlists and finally songs. Names compare without case, so B.mp3 comes before
        // c.mp3.
        assertEquals("[null, .., Alpha, zed, p.m3u, B.mp3, c.mp3]", names(entries));
        Collections.sort(entries, new FileEntry.DateComparator());
        // By date, the newest comes first within each kind: zed at 6000000 before Alpha, whose
        // folders are at 1000000 and 2000000, and c.mp3 at 5000000 before B.mp3 at 4000000.
        assertEquals("[null, .., zed, Alpha, p.m3u, c.mp3, B.mp3]", names(entries));
    }

    @Test
    public void scrollHistoryFollowsTheFolderDepth() {
        final FolderHistory history = new FolderHistory();
        history.savePosition(new FolderHistory.ScrollPosition(12, -30));
        // push starts a deeper level. The position saved next belongs to that level, and the outer
        // level keeps 12,-30.
        history.push();
        history.savePosition(new FolderHistory.ScrollPosition(3, 0));
        // Levels are written outermost first as "index,top", joined by semicolons.
        assertEquals("12,-30;3,0", history.toString());

        final FolderHistory restored = new FolderHistory();
        restored.restore(history.toString());
        restored.pop();
        assertEquals(12, restored.currentPosition().index);
        assertEquals(-30, restored.currentPosition().top);
        // Popping with only one level left keeps that level instead of emptying the history.
        restored.pop();
        assertEquals("12,-30", restored.toString());

        // Text that can't be parsed, and null, both reset the history to a single 0,0 level.
        restored.restore("bad");
        assertEquals("0,0", restored.toString());
        restored.restore(null);
        assertEquals("0,0", restored.toString());
    }
}
