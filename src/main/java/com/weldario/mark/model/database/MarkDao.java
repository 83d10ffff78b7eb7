package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.MarkDataInfo;

import java.util.ArrayList;

/**
 * Data access for the MarkData table, the marks (category 1007) made on collected content,
 * opening and closing the database around each call. A row holds the mark's record columns plus
 * contentId (the marked record) and originId (the mark's place in it).
 */
public class MarkDao extends BaseDao {

	public MarkDao(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Inserts the mark and returns its row id, -1 when the insert failed (for example an existing
	 * data_id).
	 */
	public long addData(MarkDataInfo dataInfo) {
		super.open();
		long result = database.insert(MarkDBHelper.TB_MARK_DATA, null, toValues(dataInfo));
		super.close();
		return result;
	}

	/**
	 * Writes the mark whole, replacing any row with the same data_id.
	 */
	public long replaceData(MarkDataInfo dataInfo) {
		super.open();
		// REPLACE deletes the old row and inserts a new one, so the returned row id may differ
		// from the old row's.
		long result = database.replace(MarkDBHelper.TB_MARK_DATA, null, toValues(dataInfo));
		super.close();
		return result;
	}

	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_MARK_DATA, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * The marks on one record (by contentId), oldest first; marks whose own record is in the
	 * trash are left out.
	 */
	public ArrayList<MarkDataInfo> findDataByDataId(String contentId) {
		ArrayList<MarkDataInfo> list = new ArrayList<MarkDataInfo>();
		super.open();
		// The first isDeleted is the mark row's own flag. The subquery checks the mark's data_id
		// in the Data table, so a mark trashed in either place is skipped.
		cursor = database.query(MarkDBHelper.TB_MARK_DATA, null,
				"contentId = ? and isDeleted = 0 and data_id not in (select data_id from " + MarkDBHelper.TB_DATA
						+ " where isDeleted = 1)",
				new String[] {contentId}, null, null, "create_time asc", null);
		while (cursor.moveToNext()) {
			list.add(readRow());
		}
		super.close();
		return list;
	}

	/**
	 * Returns the mark with this key (its originId, the mark's place in the page), or null.
	 */
	public MarkDataInfo findDataByMid(String markId) {
		MarkDataInfo dataInfo = null;
		super.open();
		// Only the first row is read. No order is given, so among several matches which one comes
		// first is not fixed.
		cursor = database.query(MarkDBHelper.TB_MARK_DATA, null, "originId = ?", new String[] {markId}, null, null, null, null);
		if (cursor.moveToNext()) {
			dataInfo = readRow();
		}
		super.close();
		return dataInfo;
	}

	/**
	 * The columns come from the record form that MarkDataInfo.initDbDataInfo builds.
	 */
	private static ContentValues toValues(MarkDataInfo dataInfo) {
		DbDataInfo dbDataInfo = new DbDataInfo();
		dataInfo.initDbDataInfo(dbDataInfo);

		ContentValues values = new ContentValues();
		values.put("data_id", dbDataInfo.dataId);
		values.put("data_category", dbDataInfo.dataCategory);
		values.put("data_title", dbDataInfo.dataTitle);
		// describe goes to data_content and textContent to full_content. readRow maps them back
		// the same way, so the two must change together.
		values.put("data_content", dbDataInfo.describe);
		values.put("full_content", dbDataInfo.textContent);
		values.put("create_time", dbDataInfo.createTime);
		values.put("edit_time", dbDataInfo.editTime);
		values.put("mail_path", dbDataInfo.mailPath);
		values.put("sub_meta_data", dbDataInfo.extMetaData);
		values.put("data_tag", dbDataInfo.tags);
		values.put("dataFrom", dbDataInfo.dataFrom);
		values.put("dataTo", dbDataInfo.dataTo);
		values.put("shareType", dbDataInfo.shareType);
		values.put("isDeleted", dbDataInfo.isDeleted);
		// These two come from MarkDataInfo itself, not from the record form. The column is
		// originId while the field is originalId.
		values.put("contentId", dataInfo.contentId);
		values.put("originId", dataInfo.originalId);
		return values;
	}

	/**
	 * Fills a MarkDataInfo through its init from the row's record columns; contentId and
	 * originalId come from their own columns.
	 */
	private MarkDataInfo readRow() {
		DbDataInfo dbDataInfo = new DbDataInfo();
		// Both queries select every column (null projection). A query that leaves one out would
		// make these lookups throw.
		dbDataInfo.dataId = cursor.getString(cursor.getColumnIndexOrThrow("data_id"));
		dbDataInfo.dataCategory = cursor.getString(cursor.getColumnIndexOrThrow("data_category"));
		dbDataInfo.dataTitle = cursor.getString(cursor.getColumnIndexOrThrow("data_title"));
		dbDataInfo.describe = cursor.getString(cursor.getColumnIndexOrThrow("data_content"));
		dbDataInfo.textContent = cursor.getString(cursor.getColumnIndexOrThrow("full_content"));
		dbDataInfo.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
		dbDataInfo.editTime = cursor.getLong(cursor.getColumnIndexOrThrow("edit_time"));
		dbDataInfo.mailPath = cursor.getString(cursor.getColumnIndexOrThrow("mail_path"));
		dbDataInfo.extMetaData = cursor.getString(cursor.getColumnIndexOrThrow("sub_meta_data"));
		dbDataInfo.tags = cursor.getString(cursor.getColumnIndexOrThrow("data_tag"));
		dbDataInfo.dataFrom = cursor.getString(cursor.getColumnIndexOrThrow("dataFrom"));
		dbDataInfo.dataTo = cursor.getString(cursor.getColumnIndexOrThrow("dataTo"));
		dbDataInfo.shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
		dbDataInfo.isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("isDeleted"));

		MarkDataInfo dataInfo = new MarkDataInfo();
		// contentId and originalId are set after init, so whatever init left in them is replaced.
		dataInfo.init(dbDataInfo);
		dataInfo.contentId = cursor.getString(cursor.getColumnIndexOrThrow("contentId"));
		dataInfo.originalId = cursor.getString(cursor.getColumnIndexOrThrow("originId"));
		return dataInfo;
	}
}
