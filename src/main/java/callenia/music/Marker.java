/*
 * Holds a time and an index, both fixed at construction and only read afterwards.
 */
package callenia.music;

public class Marker {
    private final long time;
    private final int index;

    public Marker(long time, int index) {
        this.time = time;
        this.index = index;
    }

    public long getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }
}
