/*
 * Builds a virtual folder that merges the same relative folder found under several roots. expand
 * lists each root's children once and groups sub-folders by name into new RootList rows, which
 * collect their matching directories through addRoot. Expanding one of those rows repeats the
 * merge one level deeper. Files become plain FileEntry rows. Path and rating are fixed here
 * because no single file stands behind the row.
 */
package callenia.music.files;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder row that stands for the same relative folder in every root folder. Its contents are
 * those of all its roots, with sub-folders of the same name merged into one row.
 */
public class RootList extends FileEntry
{
    private final List<File> roots = new ArrayList<File>();

    public RootList(String name)
    {
        super(name);
    }

    public void addRoot(File root)
    {
        roots.add(root);
    }

    /**
     * Sub-folders, audio files and playlists of every root, hidden ones left out. Roots that
     * can't be read add nothing.
     */
    @Override
    public List<FileEntry> expand(Context context)
    {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        // Keyed by folder name, so a folder "Rock" under two roots yields one row holding both
        // directories. The row is added to entries only when the name is first seen, which keeps
        // the order of first appearance.
        Map<String, RootList> folders = new HashMap<String, RootList>();
        for (File root : roots)
        {
            File[] files = root.listFiles();
            // listFiles gives null for a root that is missing or can't be listed.
            if (files == null) continue;
            for (File file : files)
            {
                if (file.isHidden()) continue;
                if (file.isDirectory())
                {
                    RootList folder = folders.get(file.getName());
                    if (folder == null)
                    {
                        folder = new RootList(file.getName());
                        folders.put(file.getName(), folder);
                        entries.add(folder);
                    }
                    folder.addRoot(file);
                }
                else if (FileTypes.isAudioFile(file) || FileTypes.isPlaylistFile(file))
                {
                    // Files are not merged, so same-named files from two roots appear as two rows.
                    entries.add(new FileEntry(file.getName(), file));
                }
            }
        }
        return entries;
    }

    /**
     * A merged folder has no single path.
     */
    @Override
    public String getPath()
    {
        return null;
    }

    @Override
    public void loadRating(Context context)
    {
        this.rating = 0;
        this.ratingLoaded = true;
    }

    @Override
    public boolean isDirectory()
    {
        return true;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    protected int getSortKey()
    {
        // Folders go below the search and parent rows and above playlists and files.
        return 2;
    }

    /**
     * The newest change in any of its roots.
     */
    @Override
    protected long getModifiedTime()
    {
        // Zero means not yet computed: the maximum over the roots is worked out once and then
        // reused. If every root reports 0, it is worked out again on each call.
        if (this.modifiedCache == 0)
        {
            for (File root : roots) this.modifiedCache = Math.max(this.modifiedCache, root.lastModified());
        }
        return this.modifiedCache;
    }
}
