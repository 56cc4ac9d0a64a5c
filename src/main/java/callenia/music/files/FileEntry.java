/*
 * Represents one row of the file browser: a named file whose type code is 3 for an .m3u playlist
 * and 4 for any other file, plus a check flag, a rating read lazily from RatingDatabase by
 * absolute path, and a cached modification time. Subclasses built through the name-only
 * constructor override the path, type and sort key. The two comparators order entries first by
 * sort key and then by name or by newest modification time.
 */
package callenia.music.files;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import callenia.music.RatingDatabase;

public class FileEntry
{
    /**
     * Zero marks the time as not yet read; File.lastModified also returns zero for a missing file,
     * so such a file is queried again on every call.
     */
    protected long modifiedCache = 0;

    private final String name;
    private final File file;
    private int type;
    private boolean checked = false;

    protected int rating;
    protected boolean ratingLoaded = false;

    /**
     * Leaves file null and type at zero, so a subclass using this constructor must override
     * getPath, or getPath would throw NullPointerException.
     */
    protected FileEntry(String name)
    {
        this.file = null;
        this.name = name;
    }

    public FileEntry(String name, File file)
    {
        this.file = file;
        this.name = name;
        // The type code doubles as an index into FileListAdapter's type icon array and as the
        // default sort key.
        this.type = FileTypes.isPlaylistFile(file) ? 3 : 4;
    }

    public String getPath()
    {
        return file.getAbsolutePath();
    }

    /**
     * Reloads unconditionally; FilesFragment calls this directly when a file-info broadcast names
     * this path, while rows use ensureRatingLoaded.
     */
    public void loadRating(Context context)
    {
        rating = RatingDatabase.getInstance(context).getRating(getPath());
        ratingLoaded = true;
    }

    public int getRating()
    {
        return rating;
    }

    public void ensureRatingLoaded(Context context)
    {
        if (!ratingLoaded) loadRating(context);
    }

    /**
     * Returns a new one-element list holding this entry; collectTracks sorts whatever list it gets
     * here, so the list must be mutable.
     */
    public List<FileEntry> expand(Context context)
    {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        entries.add(this);
        return entries;
    }

    public boolean isDirectory()
    {
        return false;
    }

    public boolean isPlaylist()
    {
        return type == 3;
    }

    public int getType()
    {
        return type;
    }

    /**
     * 1 for checked and 2 for unchecked, matching FileListAdapter's check icon indices; index 0 is
     * left for rows without a checkbox.
     */
    public int getCheckState()
    {
        return checked ? 1 : 2;
    }

    public void toggleChecked()
    {
        checked = !checked;
    }

    public boolean isChecked()
    {
        return checked;
    }

    /**
     * With the defaults, playlists (3) sort ahead of other files (4).
     */
    protected int getSortKey()
    {
        return type;
    }

    protected long getModifiedTime()
    {
        if (this.modifiedCache == 0)
        {
            this.modifiedCache = file.lastModified();
        }
        return this.modifiedCache;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public static class NameComparator implements Comparator
    {
        public int compareTypeThenName(FileEntry o1, FileEntry o2)
        {
            // Example: playlist "b.m3u" (key 3) precedes "a.mp3" (key 4) despite its name; entries
            // of equal key compare by name ignoring case.
            if (o1.getSortKey() == o2.getSortKey())
                return o1.name.compareToIgnoreCase(o2.name);
            else
                return o1.getSortKey() - o2.getSortKey();
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareTypeThenName((FileEntry) lhs, (FileEntry) rhs);
        }
    }

    public static class DateComparator implements Comparator
    {
        public int compareTypeThenDate(FileEntry o1, FileEntry o2)
        {
            // Negated so newer files come first; Long.signum turns the long difference into -1, 0
            // or 1 instead of truncating it to int. Example: times 2000 and 1000 give signum 1,
            // result -1, so the newer entry sorts first.
            if (o1.getSortKey() == o2.getSortKey())
                return -Long.signum(o1.getModifiedTime() - o2.getModifiedTime());
            else
                return o1.getSortKey() - o2.getSortKey();
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareTypeThenDate((FileEntry) lhs, (FileEntry) rhs);
        }
    }
}
