package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;

import java.util.ArrayList;

/**
 * Data access for the Data table, which holds every record (notes, pictures, favourites, marks,
 * notebooks, the profile), opening and closing the database around each call. Lists leave out
 * rows flagged isDeleted unless the method says otherwise; withSecret=false also leaves out the
 * records of notebooks that carry a lock key.
 */
public class DataDAO extends BaseDao {

	/**
	 * Categories that carry user tags, used where no category list is given: notes, reminds,
	 * pictures, favourites and card stories.
	 */
	private static final String[] TAGGED_CATEGORIES = {"1001", "1002", "1003", "1006", "1009"};

	public DataDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Inserts one row and returns its row id, -1 when the insert failed (for example an existing
	 * data_id).
	 */
	public long addData(DbDataInfo dataInfo) {
		super.open();
		long result = database.insert(MarkDBHelper.TB_DATA, null, toValues(dataInfo));
		super.close();
		return result;
	}

	/**
	 * Writes the whole row, replacing any row with the same data_id.
	 */
	public long replaceData(DbDataInfo dataInfo) {
		super.open();
		// SQLite's replace deletes the conflicting row and inserts a new one, so the returned row
		// id can differ from the old row's.
		long result = database.replace(MarkDBHelper.TB_DATA, null, toValues(dataInfo));
		super.close();
		return result;
	}

	/**
	 * Overwrites every column of the row matching dataInfo.dataId and returns the number of rows
	 * changed.
	 */
	public int updateData(DbDataInfo dataInfo) {
		super.open();
		ContentValues values = toValues(dataInfo);
		// data_id only selects the row in the where clause, so it is kept out of the columns being
		// set.
		values.remove("data_id");
		int result = database.update(MarkDBHelper.TB_DATA, values, "data_id = ?", new String[] {dataInfo.dataId});
		super.close();
		return result;
	}

	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_DATA, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * Changes only share_url for the row whose data_id matches.
	 */
	public void updateShareUrl(BaseDataInfo inputInfo) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("share_url", inputInfo.shareUrl);
		database.update(MarkDBHelper.TB_DATA, values, "data_id = ?", new String[] {inputInfo.dataId});
		super.close();
	}

	/**
	 * Sets notebookId on each listed row, inside one transaction.
	 */
	public void moveDataToNotebook(ArrayList<String> dataIds, String notebookId) {
		super.open();
		// One transaction makes the moves all or nothing and avoids a separate commit for every
		// row.
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("notebookId", notebookId);
			for (String dataId : dataIds) {
				database.update(MarkDBHelper.TB_DATA, values, "data_id = ?", new String[] {dataId});
			}
			database.setTransactionSuccessful();
		} finally {
			// endTransaction rolls back every update unless setTransactionSuccessful was reached,
			// for example when one update throws.
			database.endTransaction();
		}
		super.close();
	}

	/**
	 * Returns the row whatever its isDeleted flag, or null when none matches.
	 */
	public DbDataInfo findDataById(String dataId) {
		DbDataInfo dbDataInfo = null;
		super.open();
		cursor = database.query(MarkDBHelper.TB_DATA, null, "data_id = ?", new String[] {dataId}, null, null, null, null);
		if (cursor.moveToNext()) {
			dbDataInfo = readDataRow(cursor);
		}
		super.close();
		return dbDataInfo;
	}

	/**
	 * Returns the stored mail file path, or null when no row matches.
	 */
	public String findMailPathById(String dataId) {
		String mailPath = null;
		super.open();
		cursor = database.query(MarkDBHelper.TB_DATA, new String[] {"mail_path"}, "data_id = ?", new String[] {dataId}, null, null, null, null);
		if (cursor.moveToNext()) {
			mailPath = cursor.getString(0);
		}
		super.close();
		return mailPath;
	}

	/**
	 * Every row, deleted ones included, newest created first.
	 */
	public ArrayList<DbDataInfo> findDataByAll() {
		return queryList(null, null, "create_time desc", null);
	}

	/**
	 * The rows in the trash (isDeleted=1), most recently edited first.
	 */
	public ArrayList<DbDataInfo> findDeletedData() {
		return queryList("isDeleted = 1", null, "edit_time desc", null);
	}

	/**
	 * Rows whose tag list is neither empty nor "[]", deleted ones included.
	 */
	public ArrayList<DbDataInfo> findDataByNotNullTag() {
		// Both '' and '[]' mean no tags; a NULL data_tag fails both comparisons in SQL and is left
		// out as well.
		return queryList("data_tag <> '' and data_tag <> '[]'", null, null, null);
	}

	/**
	 * Undeleted notes, reminds, pictures, favourites and card stories with an empty tag list.
	 * orderBy is an SQL ORDER BY text and limit an "offset,count" text.
	 */
	public ArrayList<DbDataInfo> findDataWithNoTag(String orderBy, String limit) {
		Where where = new Where();
		where.and("(data_tag = '' or data_tag = '[]')");
		where.categories(list(TAGGED_CATEGORIES));
		return queryList(where.text(), where.args(), orderBy, limit);
	}

	/**
	 * Undeleted rows of one notebook. orderBy is an SQL ORDER BY text and limit an
	 * "offset,count" text.
	 */
	public ArrayList<DbDataInfo> findDataByNotebookId(String notebookId, String orderBy, String limit) {
		Where where = new Where();
		where.and("notebookId = ?", notebookId);
		return queryList(where.text(), where.args(), orderBy, limit);
	}

	/**
	 * Undeleted rows of the given categories that have the tag in the DataTag table.
	 */
	public ArrayList<DbDataInfo> findDataByTagLimit(Boolean withSecret, ArrayList<String> categories, String tag,
			String orderBy, String limit) {
		Where where = new Where();
		where.secret(withSecret);
		where.categories(categories);
		where.and("data_id in (select data_id from " + MarkDBHelper.TB_DATATAG + " where tag_name = ?)", tag);
		return queryList(where.text(), where.args(), orderBy, limit);
	}

	/**
	 * Undeleted rows of the given categories whose title, summary or full text contains keyword
	 * (matched literally, case-insensitive for ASCII), newest created first.
	 */
	public ArrayList<DbDataInfo> findCategoryDataByKeyword(Boolean withSecret, ArrayList<String> categories, String keyword,
			int offset, int count) {
		// Backslash is escaped first so the backslashes added for % and _ are not doubled again:
		// "50%_a\b" becomes "%50\%\_a\\b%".
		String pattern = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		Where where = new Where();
		where.secret(withSecret);
		where.categories(categories);
		where.and("(data_title like ? escape '\\' or data_content like ? escape '\\' or full_content like ? escape '\\')",
				pattern, pattern, pattern);
		// A count of 0 or less gives no limit, so every match comes back.
		return queryList(where.text(), where.args(), "create_time desc", limit(offset, count));
	}

	/**
	 * Undeleted rows of the given categories created between fromTime and toTime (both
	 * inclusive), newest first. A toTime of 0 leaves the range open at the top, and a count of 0
	 * returns every match.
	 */
	public ArrayList<DbDataInfo> findCategoryDataByTime(Boolean withSecret, ArrayList<String> categories, long fromTime,
			long toTime, int offset, int count) {
		Where where = new Where();
		where.secret(withSecret);
		where.categories(categories);
		where.timeRange(fromTime, toTime);
		return queryList(where.text(), where.args(), "create_time desc", limit(offset, count));
	}

	/**
	 * Same selection as findCategoryDataByTime without paging, but each entry only carries
	 * dataId, dataCategory and createTime, for the calendar marks.
	 */
	public ArrayList<DbDataInfo> findTimeAndCountForCalendar(Boolean withSecret, ArrayList<String> categories, long fromTime,
			long toTime) {
		ArrayList<DbDataInfo> list = new ArrayList<DbDataInfo>();
		Where where = new Where();
		where.secret(withSecret);
		where.categories(categories);
		where.timeRange(fromTime, toTime);

		super.open();
		// Only three columns are selected, so readDataRow cannot be used here; they are read by
		// position in projection order.
		cursor = database.query(MarkDBHelper.TB_DATA, new String[] {"data_id", "data_category", "create_time"},
				where.text(), where.args(), null, null, "create_time desc", null);
		while (cursor.moveToNext()) {
			DbDataInfo dbDataInfo = new DbDataInfo();
			dbDataInfo.dataId = cursor.getString(0);
			dbDataInfo.dataCategory = cursor.getString(1);
			dbDataInfo.createTime = cursor.getLong(2);
			list.add(dbDataInfo);
		}
		super.close();
		return list;
	}

	/**
	 * Ids of undeleted rows, newest created first, narrowed by each argument that is set: a
	 * notebook id, a tag, a category list (null for all), a time (rows created at or before it;
	 * 0 for all) and a count (0 for all).
	 */
	public ArrayList<String> findDataIds(String notebookId, String tag, ArrayList<String> categories, long time, int count) {
		Where where = new Where();
		if (notebookId != null) {
			where.and("notebookId = ?", notebookId);
		}
		if (tag != null) {
			where.and("data_id in (select data_id from " + MarkDBHelper.TB_DATATAG + " where tag_name = ?)", tag);
		}
		where.categories(categories);
		where.timeRange(0, time);
		// The offset is always 0 here; a count of 0 or less means no limit.
		return queryIds(where.text(), where.args(), limit(0, count));
	}

	/**
	 * Ids of undeleted rows of the given categories that belong to no notebook (empty notebookId).
	 */
	public ArrayList<String> findDataIdWithEmptyNotebook(ArrayList<String> categories) {
		Where where = new Where();
		where.and("ifnull(notebookId, '') = ''");
		where.categories(categories);
		return queryIds(where.text(), where.args(), null);
	}

	/**
	 * Ids of undeleted rows of the given categories whose notebookId is set but names no notebook
	 * of the given type (Notebook.ntype, "" for note notebooks).
	 */
	public ArrayList<String> findDataIdWithNotExistNotebook(ArrayList<String> categories, String ntype) {
		Where where = new Where();
		where.and("ifnull(notebookId, '') <> ''");
		where.and("notebookId not in (select data_id from " + MarkDBHelper.TB_NOTEBOOK + " where ifnull(ntype, '') = ?)", ntype);
		where.categories(categories);
		return queryIds(where.text(), where.args(), null);
	}

	/**
	 * Number of undeleted rows of the given categories.
	 */
	public int getDataCountByCategory(ArrayList<String> categories) {
		Where where = new Where();
		where.categories(categories);
		return count(where.text(), where.args());
	}

	/**
	 * Number of undeleted rows in one notebook.
	 */
	public int getDataCountByNotebookid(String notebookId) {
		Where where = new Where();
		where.and("notebookId = ?", notebookId);
		return count(where.text(), where.args());
	}

	private ArrayList<DbDataInfo> queryList(String selection, String[] selectionArgs, String orderBy, String limit) {
		ArrayList<DbDataInfo> list = new ArrayList<DbDataInfo>();
		super.open();
		cursor = database.query(MarkDBHelper.TB_DATA, null, selection, selectionArgs, null, null, orderBy, limit);
		while (cursor.moveToNext()) {
			list.add(readDataRow(cursor));
		}
		super.close();
		return list;
	}

	private ArrayList<String> queryIds(String selection, String[] selectionArgs, String limit) {
		ArrayList<String> list = new ArrayList<String>();
		super.open();
		cursor = database.query(MarkDBHelper.TB_DATA, new String[] {"data_id"}, selection, selectionArgs, null, null,
				"create_time desc", limit);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		super.close();
		return list;
	}

	private int count(String selection, String[] selectionArgs) {
		int result = 0;
		super.open();
		// count(*) always returns one row, holding 0 when nothing matches.
		cursor = database.query(MarkDBHelper.TB_DATA, new String[] {"count(*)"}, selection, selectionArgs, null, null, null, null);
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		super.close();
		return result;
	}

	/**
	 * "offset,count" for the query's limit, or null (no limit) when count is 0 or less.
	 */
	private static String limit(int offset, int count) {
		if (count <= 0) {
			return null;
		}
		// Example: offset 20 and count 10 give "20,10", which is rows 21 to 30 in order.
		return offset + "," + count;
	}

	private static ArrayList<String> list(String[] items) {
		ArrayList<String> result = new ArrayList<String>();
		for (String item : items) {
			result.add(item);
		}
		return result;
	}

	/**
	 * Column names here must match readDataRow and the Data table; a field added to one needs the
	 * other as well.
	 */
	static ContentValues toValues(DbDataInfo dataInfo) {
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
		values.put("notebookId", dataInfo.notebookId);
		return values;
	}

	/**
	 * Reads the current row of a cursor that holds every column of the Data table; NoteBookDAO
	 * reads its joined Data columns with it too.
	 */
	static DbDataInfo readDataRow(Cursor cursor) {
		DbDataInfo dbDataInfo = new DbDataInfo();
		// Columns are found by name, so a joined cursor with extra columns or another column order
		// still reads correctly; a missing column throws.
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
		dbDataInfo.notebookId = cursor.getString(cursor.getColumnIndexOrThrow("notebookId"));
		return dbDataInfo;
	}

	/**
	 * Builds a WHERE text joined with "and", collecting its arguments. It starts from
	 * "isDeleted = 0", so callers that want deleted rows too do not use it.
	 */
	private static class Where {
		/**
		 * Starting from a real condition lets every later one be appended with " and " without a
		 * first-condition special case.
		 */
		private final StringBuilder text = new StringBuilder("isDeleted = 0");
		private final ArrayList<String> args = new ArrayList<String>();

		/**
		 * conditionArgs must be given in the order of the ? marks in condition; they are appended
		 * after the args of earlier conditions.
		 */
		void and(String condition, String... conditionArgs) {
			text.append(" and ").append(condition);
			for (String arg : conditionArgs) {
				args.add(arg);
			}
		}

		/**
		 * A null or empty list leaves every category in.
		 */
		void categories(ArrayList<String> categories) {
			if (categories == null || categories.isEmpty()) {
				return;
			}
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < categories.size(); i++) {
				// One mark per category: three categories give "data_category in (?,?,?)".
				marks.append(i == 0 ? "?" : ",?");
			}
			and("data_category in (" + marks + ")", categories.toArray(new String[0]));
		}

		/**
		 * Without the secret, records of notebooks whose seckey is set are left out.
		 */
		void secret(Boolean withSecret) {
			// withSecret must not be null, since unboxing it here throws.
			if (!withSecret) {
				and("notebookId not in (select data_id from " + MarkDBHelper.TB_NOTEBOOK + " where ifnull(seckey, '') <> '')");
			}
		}

		/**
		 * Both bounds inclusive; 0 leaves that side open.
		 */
		void timeRange(long fromTime, long toTime) {
			// Zero or a negative value leaves that bound off.
			if (fromTime > 0) {
				and("create_time >= ?", String.valueOf(fromTime));
			}
			if (toTime > 0) {
				and("create_time <= ?", String.valueOf(toTime));
			}
		}

		String text() {
			return text.toString();
		}

		String[] args() {
			return args.toArray(new String[0]);
		}
	}
}
