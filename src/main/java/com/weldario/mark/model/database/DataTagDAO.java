package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataTagInfo;

import java.util.ArrayList;

/**
 * Data access for the DataTag table, one row per tag on a record, opening and closing the
 * database around each call.
 */
public class DataTagDAO extends BaseDao {

	public DataTagDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Adds the pair of record and tag; a pair already stored is left as it is.
	 */
	public void addDataTag(DataTagInfo dataTagInfo) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("data_id", dataTagInfo.data_id);
		values.put("tag_name", dataTagInfo.tag_name);
		values.put("create_time", CommUtils.getLongTime());
		// A pair that is already stored keeps the create_time of its first add.
		database.insertWithOnConflict(MarkDBHelper.TB_DATATAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		super.close();
	}

	/**
	 * Removes one tag from one record.
	 */
	public void deleteData(DataTagInfo dataTagInfo) {
		super.open();
		database.delete(MarkDBHelper.TB_DATATAG, "data_id = ? and tag_name = ?",
				new String[] {dataTagInfo.data_id, dataTagInfo.tag_name});
		super.close();
	}

	/**
	 * Removes every tag of one record.
	 */
	public void deleteDataById(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_DATATAG, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * One entry per tag name over the undeleted records of the given categories (null or empty for
	 * all), in name order: tag_count is the number of those records with the tag and data_id the
	 * newest of them. Without the secret, records of notebooks whose seckey is set are not
	 * counted.
	 */
	public ArrayList<DataTagInfo> findAllGroupDataTag(ArrayList<String> categories, boolean withSecret) {
		ArrayList<DataTagInfo> list = new ArrayList<DataTagInfo>();
		ArrayList<String> args = new ArrayList<String>();
		// This condition is always present, so every clause added below can begin with " and ".
		StringBuilder where = new StringBuilder("d.isDeleted = 0");
		// An empty list adds no filter, which also avoids building the invalid "in ()".
		if (categories != null && !categories.isEmpty()) {
			where.append(" and d.data_category in (");
			for (int i = 0; i < categories.size(); i++) {
				where.append(i == 0 ? "?" : ",?");
				args.add(categories.get(i));
			}
			where.append(")");
		}
		if (!withSecret) {
			where.append(" and d.notebookId not in (select data_id from ").append(MarkDBHelper.TB_NOTEBOOK)
					.append(" where ifnull(seckey, '') <> '')");
		}
		// SQLite takes the bare data_id from the row that gave max(create_time).
		String sql = "select t.tag_name, count(*), t.data_id, max(d.create_time) from " + MarkDBHelper.TB_DATATAG + " t join "
				+ MarkDBHelper.TB_DATA + " d on d.data_id = t.data_id where " + where
				+ " group by t.tag_name order by t.tag_name";

		super.open();
		cursor = database.rawQuery(sql, args.toArray(new String[0]));
		while (cursor.moveToNext()) {
			DataTagInfo dataTagInfo = new DataTagInfo();
			dataTagInfo.tag_name = cursor.getString(0);
			dataTagInfo.tag_count = cursor.getInt(1);
			// Column 3 is never read. Selecting max() is what ties this data_id to the newest
			// record.
			dataTagInfo.data_id = cursor.getString(2);
			list.add(dataTagInfo);
		}
		super.close();
		return list;
	}
}
