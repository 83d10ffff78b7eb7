package com.weldario.mark.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: subclasses set baseDbHelper in their constructor and wrap each call in
 * open() and close(), keeping query results in the shared cursor field.
 */
public abstract class BaseDao {

	protected MarkDBHelper baseDbHelper;
	protected SQLiteDatabase database;
	protected Cursor cursor;

	/**
	 * Opens the writable database into database; a database left open by an earlier call that
	 * returned before close() is simply handed back again.
	 */
	public void open() {
		// Fails with a NullPointerException if the subclass has not set baseDbHelper.
		database = baseDbHelper.getWritableDatabase();
	}

	/**
	 * Closes the cursor of the last query, if any, and then the database. The cursor field
	 * outlives the call, so writes that run no query close an already closed cursor, which is a
	 * no-op.
	 */
	public void close() {
		if (cursor != null) {
			// The cursor goes first since it reads from the database closed below.
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
	}
}
