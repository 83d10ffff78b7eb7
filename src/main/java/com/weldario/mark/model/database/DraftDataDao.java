package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.DbDataInfo;

/**
 * Data access for the DraftData table, the unsaved drafts of records, opening and closing the
 * database around each call.
 */
public class DraftDataDao extends BaseDao {

	public DraftDataDao(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Writes the draft whole, replacing an earlier draft of the same data_id. DraftData has no
	 * isDeleted column, so that flag is not kept.
	 */
	public long replaceData(DbDataInfo dataInfo) {
		super.open();

		ContentValues values = DataDAO.toValues(dataInfo);
		// Leaving isDeleted in would make the write fail on that column, and replace would return
		// -1.
		values.remove("isDeleted");
		long result = database.replace(MarkDBHelper.TB_DRAFT_DATA, null, values);

		super.close();
		return result;
	}

	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_DRAFT_DATA, "data_id = ?", new String[] {dataId});
		super.close();
	}
}
