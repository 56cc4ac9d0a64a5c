/*
 * Serves ratings and root folders through a content provider. Each call first matches the URI to a
 * code. Rating rows live in the rating table of the RatingDatabase singleton, fetched inside each
 * call, while root folders are listed from Settings into an in-memory cursor. Only the ratings
 * collection URI supports query, insert, update and delete. Delete and update notify observers of
 * the URI, and the ratings cursor is registered to receive those notifications.
 */
package callenia.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Provides simple access to ratings via content provider.
 */
public class DataProvider extends ContentProvider {

    /**
     * Codes: 1 for ratings, 2 for a single rating by numeric id, 4 for roots and 3 for a single
     * root; a URI that matches nothing gives NO_MATCH.
     */
    private final UriMatcher uriMatcher;

    public DataProvider() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("callenia.music.data", "ratings", 1);
        uriMatcher.addURI("callenia.music.data", "ratings/#", 2);
        uriMatcher.addURI("callenia.music.data", "roots", 4);
        uriMatcher.addURI("callenia.music.data", "roots/#", 3);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = RatingDatabase.getInstance(this.getContext()).getWritableDatabase();

        int rows = 0;
        // Only code 1 deletes. Other URIs delete nothing and return 0, but they still send the
        // change notification.
        switch (uriMatcher.match(uri)) {
            case 1:
                rows = db.delete("rating", selection, selectionArgs);
                break;
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }


    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // Returns one type for each matched code; unmatched URIs get null.
                return "callenia.music.data.dir/callenia.music.rating";
            case 2:
                return "callenia.music.data.item/callenia.music.rating";
            case 3:
                return "callenia.music.data.item/callenia.music.path";
            case 4:
                return "callenia.music.data.dir/callenia.music.path";
        }

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = RatingDatabase.getInstance(this.getContext()).getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                // replace inserts the row or replaces a conflicting one; the second argument is
                // the null column hack used when values is empty. No change notification is sent,
                // and null is returned for every URI.
                db.replace("rating", "rating", values);
                break;
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, since each call fetches the database through
        // RatingDatabase.getInstance.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                final SQLiteDatabase db = RatingDatabase.getInstance(this.getContext()).getReadableDatabase();

                final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("rating");
                final Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                // Lets the cursor's observers refresh when delete or update notify this URI.
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);

                return cursor;
            case 4:
                // Builds one column with one row per configured root folder; an empty folder list
                // gives an empty cursor.
                final MatrixCursor matrix = new MatrixCursor(new String[] { "root" });

                for (String folder : Settings.getRootFolders(this.getContext())) {
                    matrix.newRow().add(folder);
                }

                return matrix;
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = RatingDatabase.getInstance(this.getContext()).getWritableDatabase();

        int rows = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                // As with delete, only code 1 updates rows, and the notification is sent whatever
                // the match.
                rows = db.update("rating", values, selection, selectionArgs);
                break;
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
