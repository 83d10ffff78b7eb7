package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the NewUser and NewProfile tables, the account and profile keyed by user id,
 * opening and closing the database around each call. The database is the user's own, named
 * after the user id, so that id selects the rows.
 */
public class NewUserDAO extends BaseDao {

	private String userId;

	public NewUserDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
		userId = databaseName;
	}

	/**
	 * True when a NewProfile row is stored for the user.
	 */
	public boolean existProfile() {
		boolean result;
		super.open();
		cursor = database.query(MarkDBHelper.TB_NEWPROFILE, new String[] {"userid"}, "userid = ?", new String[] {userId},
				null, null, null, null);
		// Only whether a row exists matters, so just the userid column is fetched.
		result = cursor.moveToNext();
		super.close();
		return result;
	}

	/**
	 * Stores the time of the last sync ("yyyy-MM-dd HH:mm:ss") on the user's NewUser row.
	 */
	public void updateUserSyncTime(String syncTime) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("sync_time", syncTime);
		// When the user has no NewUser row, nothing is updated and no row is created.
		database.update(MarkDBHelper.TB_NEWUSER, values, "userid = ?", new String[] {userId});
		super.close();
	}
}
