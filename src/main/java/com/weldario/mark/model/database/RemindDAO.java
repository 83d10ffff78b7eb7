/*
 * Maps DbDataInfo records to and from rows of the remind table through the inherited database and
 * cursor fields. Each method that touches the table calls super.open() first, works through
 * database, and calls super.close() before returning. Writes copy the entity's fields into
 * ContentValues one column at a time. Reads walk the cursor and copy the columns back, reading the
 * time columns as longs. The list query skips rows whose isDeleted is not 0, while the lookup by
 * id and the deletes ignore that flag.
 */
package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;

import java.util.ArrayList;

/**
 * 提醒笔记本 数据库层到业务层的逻辑抽象
 *
 */
public class RemindDAO extends BaseDao {

	/**
	 * Only builds the helper for the named database; nothing is opened until a method calls
	 * super.open().
	 */
	public RemindDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Inserts one row and returns the row id from SQLiteDatabase.insert, which is -1 when the
	 * insert fails. isDeleted is not written here, so a new row takes that column's table default.
	 */
	public long addData(DbDataInfo dataInfo) {

		long result = 0;

        // A null or empty id returns 0 before the database is opened, so no row without an id is
        // written.
        if (dataInfo.dataId == null || dataInfo.dataId.equals("")) {
            return result;
        }

		super.open();

		ContentValues values = new ContentValues();
		values.put("data_id", dataInfo.dataId);
		values.put("data_title", dataInfo.dataTitle);
		values.put("data_content", dataInfo.describe);
		values.put("full_content", dataInfo.textContent);
		values.put("data_tag", dataInfo.tags);
		values.put("mail_path", dataInfo.mailPath);
		values.put("share_url", dataInfo.shareUrl);
		values.put("data_category", dataInfo.dataCategory);
		values.put("sub_meta_data", dataInfo.extMetaData);
		values.put("create_time", dataInfo.createTime);
		values.put("edit_time", dataInfo.editTime);
		values.put("next_time", dataInfo.nextTime);
		values.put("shareType", dataInfo.shareType);
		values.put("dataFrom", dataInfo.dataFrom);
		values.put("dataTo", dataInfo.dataTo);
		result = (int) database.insert(MarkDBHelper.TB_REMIND, null, values);
		super.close();
		return result;
	}

	/**
	 * Unlike addData, this also writes isDeleted and calls replace, which runs INSERT OR REPLACE.
	 * When the values clash with an existing row under a unique constraint, that row is deleted
	 * and this one is inserted; otherwise it acts as a plain insert.
	 */
	public long replaceData(DbDataInfo dataInfo) {
		long result = 0;

        if (dataInfo.dataId == null || dataInfo.dataId.equals("")) {
            return result;
        }

		super.open();

		ContentValues values = new ContentValues();
		values.put("data_id", dataInfo.dataId);
		values.put("data_title", dataInfo.dataTitle);
		values.put("data_content", dataInfo.describe);
		values.put("full_content", dataInfo.textContent);
		values.put("data_tag", dataInfo.tags);
		values.put("mail_path", dataInfo.mailPath);
		values.put("share_url", dataInfo.shareUrl);
		values.put("data_category", dataInfo.dataCategory);
		values.put("sub_meta_data", dataInfo.extMetaData);
		values.put("create_time", dataInfo.createTime);
		values.put("edit_time", dataInfo.editTime);
		values.put("next_time", dataInfo.nextTime);
        values.put("isDeleted", dataInfo.isDeleted);
		values.put("shareType", dataInfo.shareType);
		values.put("dataFrom", dataInfo.dataFrom);
		values.put("dataTo", dataInfo.dataTo);

		result = (int) database.replace(MarkDBHelper.TB_REMIND, null, values);

		super.close();

		return result;
	}


	/**
	 * Overwrites every column except data_id on the rows whose data_id matches. It returns 0
	 * whatever the number of rows changed, so a caller cannot tell from it whether any row
	 * matched.
	 */
	public int updateData(DbDataInfo dataInfo) {

		super.open();

		ContentValues values = new ContentValues();
		values.put("data_title", dataInfo.dataTitle);
		values.put("data_content", dataInfo.describe);
		values.put("full_content", dataInfo.textContent);
		values.put("data_tag", dataInfo.tags);
		values.put("mail_path", dataInfo.mailPath);
		values.put("share_url", dataInfo.shareUrl);
		values.put("data_category", dataInfo.dataCategory);
		values.put("sub_meta_data", dataInfo.extMetaData);
		values.put("create_time", dataInfo.createTime);
		values.put("edit_time", dataInfo.editTime);
		values.put("next_time", dataInfo.nextTime);
		values.put("isDeleted", dataInfo.isDeleted);
		values.put("shareType", dataInfo.shareType);
		values.put("dataFrom", dataInfo.dataFrom);
		values.put("dataTo", dataInfo.dataTo);

		database.update(MarkDBHelper.TB_REMIND, values, "data_id = ?", new String[] {dataInfo.dataId});
		super.close();

		return 0;
	}

	public int updateRemindState(DbDataInfo dataInfo) {
		return 0;
	}

	/**
	 * Inserts the entities in list order within a single open/close pair, logging each row's
	 * values first. The result of each insert is ignored, and there is no id check as in addData.
	 */
	public void addBatchData(ArrayList<DbDataInfo> inputList) {
		int size = inputList.size();
		super.open();
		for (int i = 0; i < size; i++) {
			DbDataInfo input = inputList.get(i);
			ContentValues values = new ContentValues();

			values.put("data_id", input.dataId);
			values.put("data_title", input.dataTitle);
			values.put("data_content", input.describe);
			values.put("full_content", input.textContent);
			values.put("data_tag", input.tags);
			values.put("mail_path", input.mailPath);
			values.put("share_url", input.shareUrl);
			values.put("data_category", input.dataCategory);
			values.put("sub_meta_data", input.extMetaData);
			values.put("edit_time", input.editTime);
			values.put("create_time", input.createTime);
			values.put("next_time", input.nextTime);
			values.put("isDeleted", input.isDeleted);
			values.put("shareType", input.shareType);
			values.put("dataFrom", input.dataFrom);
			values.put("dataTo", input.dataTo);
			CommLog.d("addData:addBatchData " + i + " " + values.toString());
			database.insert(MarkDBHelper.TB_REMIND, null, values);
		}
		
		super.close();
	}


	/**
	 * Changes only share_url, on the row whose data_id equals that of the given DataInfo, and
	 * returns 0 whatever the outcome.
	 */
	public int updateShareUrl(DataInfo inputInfo) {

		super.open();
		ContentValues values = new ContentValues();
		values.put("share_url", inputInfo.shareUrl);
		database.update(MarkDBHelper.TB_REMIND, values, "data_id = ?", new String[] {inputInfo.dataId});
		super.close();

		return 0;
	}


	/**
	 * Removes the matching row outright instead of setting isDeleted, so findDataById no longer
	 * finds it either.
	 */
	public void deleteData(String dataId) {

		super.open();
		database.delete(MarkDBHelper.TB_REMIND, "data_id = ? ", new String[] {dataId});
		super.close();
	}


	/**
	 * The default ordering puts the earliest next_time first.
	 */
	public ArrayList<DbDataInfo> findDataByAll() {
		return findDataByAll("next_time asc");
	}

	/**
	 * Order is passed as the ORDER BY clause as given, and null leaves the order to SQLite. Only
	 * rows with isDeleted=0 are returned, and no matching row gives an empty list, never null.
	 */
	public ArrayList<DbDataInfo> findDataByAll(String Order) {

		DbDataInfo dbDataInfo;
		ArrayList<DbDataInfo> listNotes = new ArrayList<>();

		super.open();

		cursor = database.query(MarkDBHelper.TB_REMIND, null, "isDeleted=0", null, null, null, Order, null);
		while (cursor.moveToNext()) {
			dbDataInfo = new DbDataInfo();
			dbDataInfo.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
			dbDataInfo.dataTitle = cursor.getString(cursor.getColumnIndexOrThrow("data_title"));
			dbDataInfo.describe = cursor.getString(cursor.getColumnIndexOrThrow("data_content"));
			dbDataInfo.textContent = cursor.getString(cursor.getColumnIndexOrThrow("full_content"));
			dbDataInfo.tags = cursor.getString(cursor.getColumnIndexOrThrow("data_tag"));
			dbDataInfo.mailPath = cursor.getString(cursor.getColumnIndexOrThrow("mail_path"));
			dbDataInfo.shareUrl = cursor.getString(cursor.getColumnIndexOrThrow("share_url"));
			dbDataInfo.dataCategory = cursor.getString(cursor.getColumnIndexOrThrow("data_category"));
			dbDataInfo.extMetaData = cursor.getString(cursor.getColumnIndexOrThrow("sub_meta_data"));
			dbDataInfo.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
			dbDataInfo.editTime = cursor.getLong(cursor.getColumnIndexOrThrow("edit_time"));
			dbDataInfo.nextTime = cursor.getLong(cursor.getColumnIndexOrThrow("next_time"));
			dbDataInfo.isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("isDeleted"));
			dbDataInfo.shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
			dbDataInfo.dataFrom = cursor.getString(cursor.getColumnIndexOrThrow("dataFrom"));
			dbDataInfo.dataTo = cursor.getString(cursor.getColumnIndexOrThrow("dataTo"));
			listNotes.add(dbDataInfo);
		}

		super.close();

        return listNotes;
	}

	/**
	 * selection is raw WHERE text, and null counts every row. The count is read only once
	 * moveToNext succeeds, so an empty result gives 0, and three matching rows give 3.
	 */
	public int countBySelected(String selection) {
		int result = 0;
		super.open();

		cursor = database.query(MarkDBHelper.TB_REMIND, null, selection, null, null, null, null, null);
		if (cursor.moveToNext()) {
			result = cursor.getCount();
		}
		super.close();
		return result;
	}

	/**
	 * Matches by id whatever the value of isDeleted. Returns null when dataId is null or no row
	 * matches; if several rows share the id, only the first one read is copied.
	 */
	public DbDataInfo findDataById(String dataId) {

		DbDataInfo dbDataInfo = null;

        if (dataId == null) {
            return dbDataInfo;
        }

 		super.open();
		cursor = database.query(MarkDBHelper.TB_REMIND, null, "data_id = ?", new String[] {dataId}, null, null, null, null);
		if (cursor.moveToNext()) {
			dbDataInfo = new DbDataInfo();
			dbDataInfo.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
			dbDataInfo.dataTitle = cursor.getString(cursor.getColumnIndexOrThrow("data_title"));
			dbDataInfo.describe = cursor.getString(cursor.getColumnIndexOrThrow("data_content"));
			dbDataInfo.textContent = cursor.getString(cursor.getColumnIndexOrThrow("full_content"));
			dbDataInfo.tags = cursor.getString(cursor.getColumnIndexOrThrow("data_tag"));
			dbDataInfo.mailPath = cursor.getString(cursor.getColumnIndexOrThrow("mail_path"));
			dbDataInfo.shareUrl = cursor.getString(cursor.getColumnIndexOrThrow("share_url"));
			dbDataInfo.dataCategory = cursor.getString(cursor.getColumnIndexOrThrow("data_category"));
			dbDataInfo.extMetaData = cursor.getString(cursor.getColumnIndexOrThrow("sub_meta_data"));
			dbDataInfo.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
			dbDataInfo.editTime = cursor.getLong(cursor.getColumnIndexOrThrow("edit_time"));
			dbDataInfo.nextTime = cursor.getLong(cursor.getColumnIndexOrThrow("next_time"));
			dbDataInfo.isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("isDeleted"));
			dbDataInfo.shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
			dbDataInfo.dataFrom = cursor.getString(cursor.getColumnIndexOrThrow("dataFrom"));
			dbDataInfo.dataTo = cursor.getString(cursor.getColumnIndexOrThrow("dataTo"));

		}
		super.close();

		return dbDataInfo;
	}

    /**
     * Returns the earliest upcoming reminder: a row that is not deleted, has next_time later than
     * CommUtils.getLongTime(), and has sub_meta_data text containing "isAddSystemAlarm":0 followed
     * by a comma. Only data_id, data_content and next_time are copied into the DataInfo, and null
     * means no row qualified.
     */
    public DataInfo findRemindByNextTime() {
        super.open();
        DataInfo info = null;
        String Order = "next_time asc";
        // The current time is joined into the SQL as a number. The LIKE test matches the stored
        // text literally, so a row qualifies only when that key and value appear with exactly this
        // spacing and with a comma straight after the 0.
        cursor = database.query(MarkDBHelper.TB_REMIND, null, "isDeleted=0 and " +
                "next_time > " + CommUtils.getLongTime() + " and " +
                "sub_meta_data like '%\"isAddSystemAlarm\":0,%'", null, null, null, Order, null);
        if (cursor.moveToNext()) {
            info = new DataInfo();

            info.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
            info.dataContent = cursor.getString(cursor.getColumnIndexOrThrow("data_content"));
            // The nested remindInfo must already exist on a new DataInfo, or this line throws a
            // NullPointerException. The same time is then copied into info.nextTime.
            info.metaDataNewNoteInfo.remindInfo.nextRemindTime = cursor.getLong(cursor.getColumnIndexOrThrow("next_time"));
            info.nextTime = info.metaDataNewNoteInfo.remindInfo.nextRemindTime;
        }
        super.close();

        return info;
    }

    /**
     * Passing a null where clause empties the whole remind table, soft-deleted rows included.
     */
    public void deleteAllData() {
        super.open();
        database.delete(MarkDBHelper.TB_REMIND, null, null);
        super.close();
    }

}
