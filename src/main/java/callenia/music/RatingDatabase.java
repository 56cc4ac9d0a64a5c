/*
 * Stores one integer rating per file path in a SQLite table, reached through a shared instance
 * built on the application context. getRating and setRating are synchronized on that instance; a
 * rating of 0 is never stored, because setRating deletes the row first and inserts only nonzero
 * values, and getRating returns 0 when no row exists.
 */
package callenia.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RatingDatabase extends SQLiteOpenHelper {
	
	private static RatingDatabase instance;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "music.db";
	private static final String TABLENAME = "rating";
	private static final String COL_FILE = "file";
	private static final String COL_VALUE= "value";
	
	private static final String[] VALUE_COLUMNS = {
		COL_VALUE
	};
	
	public RatingDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static RatingDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new RatingDatabase(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Closes the shared helper and clears it, so the next getInstance opens a new one.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	public synchronized int getRating(String file) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(
				TABLENAME,
				VALUE_COLUMNS,
				COL_FILE + "=?",
				new String[] { file },
				null,
				null,
				null);

		int rating = 0;
		
		if (cursor != null) {
			// file is the primary key, so at most one row matches.
			if (cursor.moveToNext()) {
				rating = cursor.getInt(0);
			}
			
			cursor.close();
		}
		return rating;
	}

	public synchronized void setRating(String file, int rating) {
		if (file != null) {
			// always delete the current value
			getWritableDatabase().delete(TABLENAME, COL_FILE + "=?", new String[] { file });
			
			// 0 is what getRating returns for a missing row, so no row is kept for it.
			if (rating != 0) {				

				ContentValues cv = new ContentValues();
				cv.put(COL_FILE, file);
				cv.put(COL_VALUE, rating);
				getWritableDatabase().insert(TABLENAME, null, cv);
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table " + TABLENAME + " (" +
				COL_FILE + " text primary key not null, " +
				COL_VALUE + " integer not null)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all ratings are lost on upgrade.
		db.execSQL("drop table if exists " + TABLENAME);
		onCreate(db);
	}	
}
