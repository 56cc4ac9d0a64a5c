/*
 * Represents the row that opens the search field: no name or path, rating 0, reported as a
 * directory so onListItemClick routes its click to search, cannot be checked, shows the find icon
 * (type 1) and sorts first with key -1.
 */
package callenia.music.files;

import android.content.Context;

public class SearchEntry extends FileEntry
{
    public SearchEntry()
    {
        // A null name, so toString returns null for this row.
        super(null);
    }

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
    public boolean isPlaylist()
    {
        return false;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public int getCheckState()
    {
        return 0;
    }

    @Override
    public void toggleChecked()
    {
    }

    @Override
    protected int getSortKey()
    {
        // -1 places it above ParentEntry's 0 in both comparators.
        return -1;
    }
}
