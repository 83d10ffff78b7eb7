package com.weldario.mark.model.database;

import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the User table, the account kept by earlier versions (keyed by user name),
 * opening and closing the database around each call.
 */
public class UserDAO extends BaseDao {

	public UserDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Removes the stored account; the database belongs to that one user, so every row goes.
	 */
	public void deleteUser() {
		super.open();
		// A null where clause makes delete remove every row of the table, not none.
		database.delete(MarkDBHelper.TB_USER, null, null);
		super.close();
	}
}
