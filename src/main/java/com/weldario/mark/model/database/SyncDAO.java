package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.SyncInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the SyncNew table, the queue of records waiting to be sent to the mail server,
 * opening and closing the database around each call.
 */
public class SyncDAO extends BaseDao {

	public SyncDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Queues one task and returns its new _id, or -1 when the insert failed.
	 */
	public long addData(SyncInfo syncInfo) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("data_id", syncInfo.dataId);
		values.put("operate", syncInfo.operate);
		values.put("sync_flag", syncInfo.syncFlag);
		// This is a plain insert, not a replace, so one record can have several queued tasks.
		long result = database.insert(MarkDBHelper.TB_SYNC, null, values);
		super.close();
		return result;
	}

	/**
	 * Changes the operation of every queued task of syncInfo.dataId; nothing is queued when the
	 * record has none.
	 */
	public int updateData(SyncInfo syncInfo) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("operate", syncInfo.operate);
		// Returns the number of tasks changed, 0 when the record has none queued.
		int result = database.update(MarkDBHelper.TB_SYNC, values, "data_id = ?", new String[] {syncInfo.dataId});
		super.close();
		return result;
	}

	/**
	 * Removes every queued task of one record.
	 */
	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_SYNC, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * Removes the tasks with the given _id values, inside one transaction.
	 */
	public void deleteData(List<Long> ids) {
		super.open();
		database.beginTransaction();
		try {
			for (Long id : ids) {
				// A null id becomes the string "null", which matches no _id, so nothing is deleted
				// for it.
				database.delete(MarkDBHelper.TB_SYNC, "_id = ?", new String[] {String.valueOf(id)});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		super.close();
	}

	/**
	 * Every queued task, oldest first; ids is left empty for the caller to fill.
	 */
	public ArrayList<SyncInfo> findDataByAll() {
		ArrayList<SyncInfo> list = new ArrayList<SyncInfo>();
		super.open();
		cursor = database.query(MarkDBHelper.TB_SYNC, null, null, null, null, null, "_id asc", null);
		while (cursor.moveToNext()) {
			list.add(readRow());
		}
		super.close();
		return list;
	}

	/**
	 * The latest queued task of one record, or null when it has none.
	 */
	public SyncInfo findDataById(String dataId) {
		SyncInfo syncInfo = null;
		super.open();
		// The highest _id is the most recently queued task.
		cursor = database.query(MarkDBHelper.TB_SYNC, null, "data_id = ?", new String[] {dataId}, null, null, "_id desc", "1");
		if (cursor.moveToNext()) {
			syncInfo = readRow();
		}
		super.close();
		return syncInfo;
	}

	private SyncInfo readRow() {
		SyncInfo syncInfo = new SyncInfo();
		syncInfo._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		syncInfo.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
		syncInfo.operate = cursor.getString(cursor.getColumnIndexOrThrow("operate"));
		syncInfo.syncFlag = cursor.getString(cursor.getColumnIndexOrThrow("sync_flag"));
		// Reads by column name, so callers must select all four columns.
		return syncInfo;
	}
}
