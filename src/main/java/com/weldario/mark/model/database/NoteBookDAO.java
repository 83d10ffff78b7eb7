package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the Notebook table, the index of notebooks (their Data rows hold the rest),
 * opening and closing the database around each call. A notebook is locked when its seckey is
 * set.
 */
public class NoteBookDAO extends BaseDao {

	public NoteBookDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Writes the notebook's row whole, keyed by bookId, and returns its row id or -1 on failure.
	 * The cover is stored as the JSON of NoteBookInfo.buildJSONObject's "coverInfo".
	 */
	public long updateData(NoteBookInfo info) {
		// cover stays "" when building the JSON fails, so a bad cover clears the stored one
		// instead of stopping the write.
		String cover = "";
		try {
			cover = info.buildJSONObject().getJSONObject("coverInfo").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.open();
		ContentValues values = new ContentValues();
		values.put("data_id", info.bookId);
		values.put("bookname", info.bookname);
		values.put("isMain", info.isMain);
		values.put("seckey", info.seckey);
		values.put("coverInfo", cover);
		values.put("ntype", info.ntype);
		// REPLACE writes a new row, so any column not put here falls back to its default.
		long result = database.replace(MarkDBHelper.TB_NOTEBOOK, null, values);
		super.close();
		return result;
	}

	public void deleteData(String dataId) {
		super.open();
		database.delete(MarkDBHelper.TB_NOTEBOOK, "data_id = ?", new String[] {dataId});
		super.close();
	}

	/**
	 * Makes notebookId the only main notebook.
	 */
	public void setMainNoteBook(String notebookId) {
		super.open();
		// The clearing and the setting are committed together or not at all.
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("isMain", 0);
			database.update(MarkDBHelper.TB_NOTEBOOK, values, null, null);
			// values is reused, and put overwrites isMain, so this update sets only isMain = 1. An
			// unknown notebookId leaves no main notebook.
			values.put("isMain", 1);
			database.update(MarkDBHelper.TB_NOTEBOOK, values, "data_id = ?", new String[] {notebookId});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		super.close();
	}

	/**
	 * Every notebook, oldest first.
	 */
	public ArrayList<NoteBookInfo> findDataByAll() {
		return queryList(null, null);
	}

	/**
	 * The notebooks of one type ("" for note notebooks, "favorite" for favourite folders).
	 */
	public ArrayList<NoteBookInfo> findDataByType(String ntype) {
		// ifnull lets rows with a null ntype match "".
		return queryList("ifnull(n.ntype, '') = ?", new String[] {ntype});
	}

	public ArrayList<NoteBookInfo> findLockedNotebooks() {
		return queryList("ifnull(n.seckey, '') <> ''", null);
	}

	/**
	 * Returns null when no notebook has the id (a new note without a notebook asks with null).
	 */
	public NoteBookInfo findDataById(String dataId) {
		return dataId == null ? null : first(queryList("n.data_id = ?", new String[] {dataId}));
	}

	/**
	 * The first notebook with exactly this name, or null.
	 */
	public NoteBookInfo findDataByName(String bookname) {
		return first(queryList("n.bookname = ?", new String[] {bookname}));
	}

	/**
	 * The notebook marked as main, or null when none is.
	 */
	public NoteBookInfo findMainNoteBook() {
		return first(queryList("n.isMain = 1", null));
	}

	private static NoteBookInfo first(ArrayList<NoteBookInfo> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Reads Notebook rows joined with their Data rows: the Data row (when there is one) fills
	 * the notebook through NoteBookInfo.init, then the Notebook columns override its own fields.
	 */
	private ArrayList<NoteBookInfo> queryList(String selection, String[] selectionArgs) {
		ArrayList<NoteBookInfo> list = new ArrayList<NoteBookInfo>();
		// The Notebook columns get nb_ aliases because d.* brings its own data_id. Without them
		// the two tables' columns would be confused.
		String sql = "select n.data_id as nb_id, n.bookname as nb_bookname, n.isMain as nb_isMain, n.seckey as nb_seckey,"
				+ " n.coverInfo as nb_coverInfo, n.ntype as nb_ntype, d.* from " + MarkDBHelper.TB_NOTEBOOK + " n left join "
				+ MarkDBHelper.TB_DATA + " d on d.data_id = n.data_id"
				+ (selection == null ? "" : " where " + selection) + " order by n.data_id";

		super.open();
		cursor = database.rawQuery(sql, selectionArgs);
		while (cursor.moveToNext()) {
			NoteBookInfo info = new NoteBookInfo();
			// "data_id" here is d.data_id from d.*. It is null when the left join found no Data
			// row.
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("data_id"))) {
				DbDataInfo dbDataInfo = DataDAO.readDataRow(cursor);
				info.init(dbDataInfo);
			} else {
				// Without a Data row only the category is set; the Notebook columns below fill the
				// rest.
				info.dataCategory = "1010";
			}
			info.dataId = info.bookId = cursor.getString(cursor.getColumnIndexOrThrow("nb_id"));
			info.bookname = info.dataContent = text(cursor.getString(cursor.getColumnIndexOrThrow("nb_bookname")));
			info.isMain = cursor.getInt(cursor.getColumnIndexOrThrow("nb_isMain"));
			info.seckey = text(cursor.getString(cursor.getColumnIndexOrThrow("nb_seckey")));
			// A null seckey reads as "", so such a notebook is unlocked.
			info.isLocked = !info.seckey.isEmpty();
			info.ntype = text(cursor.getString(cursor.getColumnIndexOrThrow("nb_ntype")));
			String cover = text(cursor.getString(cursor.getColumnIndexOrThrow("nb_coverInfo")));
			if (!cover.isEmpty()) {
				try {
					// The stored cover is wrapped under "coverInfo", the same shape updateData
					// took it from.
					JSONObject obj = new JSONObject();
					obj.put("coverInfo", new JSONObject(cover));
					info.parseJSONObject(obj);
				} catch (JSONException e) {
					// On bad JSON the cover fields keep what init gave them, and the notebook is
					// still listed.
					e.printStackTrace();
				}
			}
			list.add(info);
		}
		super.close();
		return list;
	}

	/**
	 * Columns added by upgrades can hold null; they read as "".
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
