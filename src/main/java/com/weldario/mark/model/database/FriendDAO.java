package com.weldario.mark.model.database;

import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the Friend table, the user's friends.
 */
public class FriendDAO extends BaseDao {

	/**
	 * This class has no query methods of its own; it only binds the helper to this database.
	 */
	public FriendDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}
}
