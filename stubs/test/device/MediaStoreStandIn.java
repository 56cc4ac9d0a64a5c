package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callenia.music.files.FileTypes;
import callenia.music.id3.FrameId;
import callenia.music.id3.TagFileReader;
import callenia.music.id3.TextFrame;
import callenia.music.tag.Id3;

/**
 * Stand-in for the device's media store, which Robolectric lacks. Registered under the authority
 * "media", it indexes the audio files under the external storage folder into an in-memory SQLite
 * table with the columns the app reads, and answers every audio query through SQLite. Title,
 * artist and album come from the file's ID3v2 text frames as the app's own reader decodes them, so
 * Latin-1 frames arrive as a legacy code page's bytes, the way a device's scanner reports them;
 * without a tag they stay null. The duration is estimated from the file size at 128 kbit/s.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final FrameId[] TEXT_IDS = {FrameId.TITLE, FrameId.ARTIST, FrameId.ALBUM};

    private final List<String> albums = new ArrayList<String>();
    private SQLiteDatabase db;

    /**
     * 128 kbit/s is 16 bytes a millisecond.
     */
    public static int estimateDuration(File file) {
        return (int) (file.length() / 16);
    }

    private static String text(TextFrame frame) {
        return frame == null ? null : frame.text;
    }

    /**
     * The store lives as long as the test's process, as a device's does.
     */
    @Override
    public boolean onCreate() {
        CloseGuard.setEnabled(false);
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key, _data text, title text, artist text, album text, "
                + "album_id integer, duration integer)");
        index(Environment.getExternalStorageDirectory());
        return true;
    }

    private void index(File folder) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                index(file);
            } else if (FileTypes.isAudioFile(file)) {
                final ContentValues row = new ContentValues();
                row.put("_data", file.getAbsolutePath());
                final Id3.V2Tag tag = new TagFileReader().readFile(file, false, false, TEXT_IDS);
                if (tag != null) {
                    row.put("title", text(FrameId.TITLE.find(tag.frames)));
                    row.put("artist", text(FrameId.ARTIST.find(tag.frames)));
                    final String album = text(FrameId.ALBUM.find(tag.frames));
                    row.put("album", album);
                    if (!albums.contains(album)) {
                        albums.add(album);
                    }
                    // A device's store assigns its own album ids, but here they count from 1 in
                    // the order albums are first met, and tags with no album frame all share the
                    // id of the null album.
                    row.put("album_id", albums.indexOf(album) + 1);
                }
                row.put("duration", estimateDuration(file));
                db.insert("audio", null, row);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so any audio uri, including one naming a single item, gets the same
        // query on the one table, unlike a device's store.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A device's store gives a MIME type for its audio uris and carries out inserts, deletes
        // and updates, but here all four change nothing and answer null or 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
