/*
 * Uses the app's content provider the way an outside app would, through the ContentResolver. It
 * covers a ratings table backed by RatingDatabase and a roots table read from the root-folder
 * preference. rows flattens a cursor into "col=col;" text, so a whole result is compared as one
 * string. Host.prepare runs first in each test, since it resets the RatingDatabase instance.
 */
package callenia.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The data provider as a companion app uses it, and the ratings behind it.
 */
public class DataProviderTest extends AppTestCase {

    private static final Uri RATINGS = Uri.parse("content://callenia.music.data/ratings");

    /**
     * Column names "file" and "value" match the ones the queries below ask for.
     */
    private static ContentValues rating(String file, int value) {
        final ContentValues values = new ContentValues();
        values.put("file", file);
        values.put("value", value);
        return values;
    }

    private static String rows(Cursor cursor) {
        final StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined by '=' and each row ends with ';'; an empty cursor gives "".
                rows.append(i == 0 ? "" : "=").append(cursor.getString(i));
            }
            rows.append(';');
        }
        // The cursor is closed here, so each query result can be read only once.
        cursor.close();
        return rows.toString();
    }

    @Test
    public void companionAppsReadAndWriteRatingsAndReadRoots() throws Exception {
        final File other = folder.newFolder("other");
        final String a = song("a.mp3", "A", "X").getPath();
        final String b = song("b.mp3", "B", "X").getPath();
        Host.prepare(music());
        // Two roots separated by a newline, which the roots query returns as two rows in stored
        // order.
        prefs().edit().putString(key(R.string.pref_root_folders), music().getPath() + "\n" + other.getPath()).commit();
        final RatingDatabase ratings = RatingDatabase.getInstance(Host.app());
        ratings.setRating(a, 4);
        final ContentResolver resolver = Host.app().getContentResolver();

        // The rating set through the database is visible through the provider.
        assertEquals(a + "=4;", rows(resolver.query(RATINGS, new String[] {"file", "value"}, null, null, null)));
        resolver.insert(RATINGS, rating(b, 2));
        // A second insert for the same file replaces the first, so b has one row with 3.
        resolver.insert(RATINGS, rating(b, 3));
        assertEquals(3, ratings.getRating(b));
        // The selection value<? with "4" leaves only b's 3, because a is rated 4.
        assertEquals(b + "=3;", rows(resolver.query(RATINGS, null, "value<?", new String[] {"4"}, null)));
        // update reports one changed row for a.
        assertEquals(1, resolver.update(RATINGS, rating(a, 5), "file=?", new String[] {a}));
        assertEquals(5, ratings.getRating(a));
        assertEquals(1, resolver.delete(RATINGS, "file=?", new String[] {b}));
        assertEquals(0, ratings.getRating(b));
        // A URI with an appended id matches nothing: delete returns 0 and the query returns null.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(RATINGS, "1"), null, null));
        assertNull(resolver.query(Uri.withAppendedPath(RATINGS, "1"), null, null, null, null));

        // The roots query gives one single-column row per root folder.
        assertEquals(music().getPath() + ";" + other.getPath() + ";",
                rows(resolver.query(Uri.parse("content://callenia.music.data/roots"), null, null, null, null)));
    }

    @Test
    public void aMissingRatingIsZeroAndZeroRemovesTheRow() throws Exception {
        Host.prepare(music());
        final RatingDatabase ratings = RatingDatabase.getInstance(Host.app());
        assertEquals(0, ratings.getRating("/x.mp3"));
        ratings.setRating("/x.mp3", 2);
        ratings.setRating("/x.mp3", 5);
        ratings.setRating("/y.mp3", 1);
        // A null path adds no row, as the final query shows.
        ratings.setRating(null, 3);
        assertEquals(5, ratings.getRating("/x.mp3"));
        // Setting 0 deletes the row instead of storing 0, so only /x.mp3 is left below.
        ratings.setRating("/y.mp3", 0);
        assertEquals(0, ratings.getRating("/y.mp3"));
        assertEquals("/x.mp3=5;", rows(Host.app().getContentResolver().query(RATINGS, null, null, null, null)));
    }
}
