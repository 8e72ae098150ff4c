/*
 * Stores one text note per session id in a local SQLite table keyed by session_id. openDb opens
 * the writable database once and keeps it in db; every note method works through that field, so
 * openDb must run first. closeDb closes the handle and clears the field, so a later openDb reopens
 * it. The note methods other than reset catch and log their exceptions and return false, null or
 * nothing instead of throwing.
 */
package com.renvolia.conference.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvolia.framework.utils.Log;

public class UserInfoManager extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "conference";

	// Table Name
	private static final String TABLE_NOTES = "notes";

	// Notes Table Columns names
	private static final String KEY_SESSION_ID = "session_id";
	private static final String NOTE = "note";

	/**
	 * Shared handle set by openDb and cleared by closeDb; null while the database is closed.
	 */
	private SQLiteDatabase db;

	public UserInfoManager(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void openDb() {
		// The guard makes repeated calls reuse the one open handle instead of opening another.
		if (db == null) {
			Log.d("openDb()");
			db = this.getWritableDatabase();
		}

	}

	public void closeDb() {
		if (db != null) {
			Log.d("closeDb()");
			db.close();
			db = null;
		}

	}

	// Creating Tables
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// session_id is the primary key, so the table holds at most one row per session.
		String CREATE_NOTES_TABLE = "CREATE TABLE " + TABLE_NOTES + "("
				+ KEY_SESSION_ID + " STRING PRIMARY KEY," + NOTE + " STRING "
				+ ") ";
		db.execSQL(CREATE_NOTES_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);

		// Create tables again
		onCreate(db);
	}

	public void addNote(final String sessionId, final String note) {
		try {
			ContentValues values = new ContentValues();

			db.query(TABLE_NOTES, null, null, null, null, null, null, null).close();

			values.put(KEY_SESSION_ID, sessionId);
			values.put(NOTE, note);

			// CONFLICT_REPLACE swaps out the row with the same session_id, so adding a note for a
			// session again overwrites the old note instead of failing.
			db.insertWithOnConflict(TABLE_NOTES, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void deleteNote(final String sessionId) {
		Log.d("deleteNote(" + sessionId + ")");
		try {
			db.delete(TABLE_NOTES, KEY_SESSION_ID + " = ?",
					new String[] { sessionId });
		} catch (Exception e) {
			Log.e("deleteNote Exception: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * True when a row exists for the id; false when none does and also when the query throws.
	 */
	public boolean containsNote(final String sessionId) {
		Cursor cursor = null;

		try {
			int count = 0;
			cursor = db.query(TABLE_NOTES, null, KEY_SESSION_ID + " = ?",
					new String[] { sessionId }, null, null, null, null);
			count = cursor.getCount();

			if (count > 0)
				return true;
			else
				return false;

		} catch (Exception e) {
			Log.e("containsFavouritedStation Exception: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public String getNoteById(final String sessionId) {
		Cursor cursor = null;

		try {

			cursor = db.query(TABLE_NOTES, null, KEY_SESSION_ID + " = ?",
					new String[] { sessionId }, null, null, null, null);
			String out = new String();

			// With a null projection the columns come back in table order, so index 1 is the note.
			// No match returns an empty string, and an exception returns null.
			if (cursor.moveToFirst()) {
				do {
					out = cursor.getString(1);
				} while (cursor.moveToNext());
			}

			return out;

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean hasNotes() {
		Cursor cursor = null;
		int count = 0;

		try {

			cursor = db.rawQuery("SELECT  * FROM " + TABLE_NOTES, null);
			count = cursor.getCount();

			if (count > 0)
				return true;

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();

		}
		// Reached both for an empty table and after an exception.
		return false;
	}

	public void reset() {
		Log.d("reset()");
		// Drops and recreates the table, deleting every note; it goes through db without a catch,
		// so the database must already be open.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
		onCreate(db);
	}

}
