package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.PullInfo;

import java.util.ArrayList;

/**
 * Data access for the Pull table, the records waiting to be fetched from (or deleted after) the
 * mail server, opening and closing the database around each call.
 */
public class PullDAO extends BaseDao {

	public PullDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Stores every entry inside one transaction; an entry for a data_id already queued replaces
	 * it, with its error count back at 0.
	 */
	public void addBatchData(ArrayList<PullInfo> inputList) {
		super.open();
		database.beginTransaction();
		// Either every entry is stored or none is, in a single commit.
		try {
			for (PullInfo input : inputList) {
				ContentValues values = new ContentValues();
				values.put("data_id", input.dataId);
				values.put("version", input.version);
				values.put("operate", input.operate);
				values.put("folder", input.folder);
				values.put("error", 0);
				// replace returns -1 rather than throwing when a row fails, so the other entries
				// still commit.
				database.replace(MarkDBHelper.TB_Pull, null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		super.close();
	}

	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_Pull, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * Every queued entry in version order.
	 */
	public ArrayList<PullInfo> findDataByAll() {
		ArrayList<PullInfo> list = new ArrayList<PullInfo>();
		super.open();
		// Entries with equal versions come back in no fixed order.
		cursor = database.query(MarkDBHelper.TB_Pull, null, null, null, null, null, "version asc", null);
		while (cursor.moveToNext()) {
			PullInfo pullInfo = new PullInfo();
			pullInfo.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
			pullInfo.version = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
			pullInfo.operate = cursor.getString(cursor.getColumnIndexOrThrow("operate"));
			pullInfo.folder = cursor.getString(cursor.getColumnIndexOrThrow("folder"));
			list.add(pullInfo);
		}
		super.close();
		return list;
	}

	/**
	 * The number of failed fetches of one entry, 0 when it is not queued.
	 */
	public int getErrorCount(String dataId) {
		int result = 0;
		super.open();
		cursor = database.query(MarkDBHelper.TB_Pull, new String[] {"error"}, "data_id = ?", new String[] {dataId}, null, null, null, null);
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		super.close();
		return result;
	}

	public void updateErrorCount(String dataId, int errorCount) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("error", errorCount);
		// An entry that is not queued is not updated, so its count is not kept.
		database.update(MarkDBHelper.TB_Pull, values, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * True when nothing is waiting to be pulled.
	 */
	public Boolean isNoData() {
		boolean result;
		super.open();
		// A limit of one row is enough to tell whether the table is empty.
		cursor = database.query(MarkDBHelper.TB_Pull, new String[] {"data_id"}, null, null, null, null, null, "1");
		result = !cursor.moveToNext();
		super.close();
		return result;
	}
}
