package com.weldario.mark.model.database;

import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;

/**
 * Data access for the FriendData table, the records shared by friends, opening and closing the
 * database around each call.
 */
public class FriendDataDAO extends BaseDao {

	public FriendDataDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * An id that is not stored changes nothing.
	 */
	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_FRIENDDATA, "data_id = ?", new String[] {dataId});
		super.close();
	}
}
