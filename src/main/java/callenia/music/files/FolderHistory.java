/*
 * Keeps a stack of scroll positions, one per open folder level, where the last entry belongs to
 * the folder on screen. push and pop follow folder navigation, while savePosition and
 * currentPosition write and read that last entry. toString and restore turn the stack into text
 * and back. The list is never empty, so the last-entry calls always have a target.
 */
package callenia.music.files;

import java.util.LinkedList;

/**
 * One saved scroll position per folder depth, the current depth last. Its text form, such as
 * "0,0;12,-30", survives in the preferences.
 */
public class FolderHistory
{
    public static class ScrollPosition
    {
        public final int index;
        public final int top;

        public ScrollPosition(int index, int top)
        {
            this.index = index;
            this.top = top;
        }
    }

    /**
     * One instance is shared by every fresh level, which is harmless because both of its fields
     * are final.
     */
    public static final ScrollPosition START = new ScrollPosition(0, 0);

    private final LinkedList<ScrollPosition> positions = new LinkedList<ScrollPosition>();

    public FolderHistory()
    {
        positions.add(START);
    }

    /**
     * Enters a deeper folder, which starts at the top.
     */
    public void push()
    {
        positions.add(START);
    }

    /**
     * Goes up one folder; the top level is never dropped.
     */
    public void pop()
    {
        if (positions.size() > 1) positions.removeLast();
    }

    public void savePosition(ScrollPosition position)
    {
        positions.set(positions.size() - 1, position);
    }

    public ScrollPosition currentPosition()
    {
        return positions.getLast();
    }

    /**
     * Missing or malformed text leaves a single top-level position at the start.
     */
    public void restore(String data)
    {
        positions.clear();
        try
        {
            // A null string throws here and is caught below. Example: "0,0;12,-30" gives two
            // levels, with index 12 and top -30 current.
            for (String entry : data.split(";"))
            {
                String[] fields = entry.split(",");
                // Extra fields are ignored, so "1,2,3" restores index 1 and top 2. A missing
                // second field or a non-number throws and lands in the catch.
                positions.add(new ScrollPosition(Integer.parseInt(fields[0]), Integer.parseInt(fields[1])));
            }
        }
        catch (RuntimeException e)
        {
            // Clearing again drops the entries parsed before the bad one.
            positions.clear();
            positions.add(START);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder data = new StringBuilder();
        for (ScrollPosition position : positions)
        {
            if (data.length() > 0) data.append(';');
            data.append(position.index).append(',').append(position.top);
        }
        return data.toString();
    }
}
