package com.weldario.mark.model.database;

import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the Publish table of published records (created only by upgrades from old versions).
 */
public class PublishDAO extends BaseDao {

	/**
	 * This class has no query methods of its own; it only binds the helper to this database.
	 */
	public PublishDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}
}
