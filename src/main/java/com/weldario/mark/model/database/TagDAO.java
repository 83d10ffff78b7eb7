package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;

import java.util.ArrayList;

/**
 * Data access for the Tag table, the user's tag names, opening and closing the database around
 * each call.
 */
public class TagDAO extends BaseDao {

	public TagDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Adds the tag name; a name already stored is left as it is.
	 */
	public void addData(String tagName) {
		// Opens and closes the database around every call, so a burst of adds opens it once per
		// name.
		super.open();
		ContentValues values = new ContentValues();
		values.put("tag_name", tagName);
		values.put("create_time", CommUtils.getLongTime());
		values.put("tag_count", 0);
		// CONFLICT_IGNORE drops a row that breaks a table constraint instead of throwing, so an
		// existing row keeps its create_time and tag_count.
		database.insertWithOnConflict(MarkDBHelper.TB_TAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		super.close();
	}

	public void deleteData(String tagName) {
		super.open();
		database.delete(MarkDBHelper.TB_TAG, "tag_name = ?", new String[] {tagName});
		super.close();
	}

	/**
	 * All tag names, newest first.
	 */
	public ArrayList<String> findDataByAll() {
		ArrayList<String> list = new ArrayList<String>();
		super.open();
		// Only tag_name is selected, so index 0 below is the name.
		cursor = database.query(MarkDBHelper.TB_TAG, new String[] {"tag_name"}, null, null, null, null, "create_time desc", null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		super.close();
		return list;
	}
}
