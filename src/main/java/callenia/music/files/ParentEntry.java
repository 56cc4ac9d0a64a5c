/*
 * Represents the ".." row that goes one folder up: it has no path or file, reports itself as a
 * directory with rating 0, cannot be checked, shows the folder icon (type 2) and sorts with key 0,
 * after the search row and before real entries.
 */
package callenia.music.files;

import android.content.Context;

public class ParentEntry extends FileEntry
{
    public ParentEntry()
    {
        super("..");
    }

    @Override
    public String getPath()
    {
        return null;
    }

    @Override
    public void loadRating(Context context)
    {
        // Set without the database, which would need a path.
        this.rating = 0;
        this.ratingLoaded = true;
    }

    @Override
    public boolean isDirectory()
    {
        return true;
    }

    @Override
    public boolean isPlaylist()
    {
        return false;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public int getCheckState()
    {
        // 0 selects the empty check icon in FileListAdapter.
        return 0;
    }

    @Override
    public void toggleChecked()
    {
    }

    @Override
    protected int getSortKey()
    {
        return 0;
    }
}
