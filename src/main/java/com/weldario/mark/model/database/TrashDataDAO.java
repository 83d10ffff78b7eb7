package com.weldario.mark.model.database;

import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the TrashData table of earlier versions' trash, opening and closing the
 * database around each call.
 */
public class TrashDataDAO extends BaseDao {

	public TrashDataDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	public void deleteData(String dataId) {
		super.open();
		// Deletes every row whose data_id equals dataId; an id with no row changes nothing.
		database.delete(MarkDBHelper.TB_TRASH_DATA, "data_id = ?", new String[] {dataId});
		super.close();
	}
}
