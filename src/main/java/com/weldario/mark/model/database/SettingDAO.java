/*
 * Stores string settings as key/value rows in the setting table, with times taken from
 * CommUtils.getLongTime(). Both write methods reject a null key or value before opening the
 * database. The read methods open, copy rows into DbSettingInfo objects and close. addSetting
 * inserts a row, while updateSetting uses replace, so a row that clashes under a unique constraint
 * is swapped out rather than kept.
 */
package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbSettingInfo;

import java.util.ArrayList;

public class SettingDAO extends BaseDao {

	public SettingDAO(Context _context, String databaseName) {
		baseDbHelper = new MarkDBHelper(_context, databaseName);
	}

	/**
	 * Returns false for a null key or value, or when a SQLiteConstraintException is caught.
	 * create_time and modify_time each get the current time from separate calls.
	 */
	public Boolean addSetting(String key, String value) {
		Boolean rst = false;
        if (key == null || value == null) {
            return rst;
        }

		super.open();

		rst = true;
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			values.put("modify_time", CommUtils.getLongTime());
			values.put("create_time", CommUtils.getLongTime());
			database.insert(MarkDBHelper.TB_SETTING, null, values);

		} catch (SQLiteConstraintException e) {
			CommLog.d("Exception addSetting:" + e.toString());
			return false;
		} catch (Exception e) {
			CommLog.d("addSetting:"+e.toString());
		}
		super.close();

		return rst;
	}

	/**
	 * Writes key, value and modify_time through replace. create_time is not set, so a row that
	 * replaces an earlier one takes that column's default instead of the old creation time. Any
	 * caught exception returns false.
	 */
	public Boolean updateSetting(String key, String value) {
		Boolean rst = false;
        if (key == null || value == null) {
            return rst;
        }

		super.open();

		rst = true;
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			values.put("modify_time", CommUtils.getLongTime());
			database.replace(MarkDBHelper.TB_SETTING, null, values);
		} catch (SQLiteConstraintException e) {
			CommLog.d("Exception updateSetting:" + e.toString());
			return false;
		} catch (Exception e) {
			CommLog.d("updateSetting:"+e.toString());
			return false;
		}
		super.close();

		return rst;
	}


	/**
	 * Reads every row of the table named Setting in the order SQLite returns them. status is read
	 * here although neither write method sets it.
	 */
	public ArrayList<DbSettingInfo> findAllSetting() {

		ArrayList<DbSettingInfo> settingInfoList = new ArrayList<DbSettingInfo>();

		super.open();

		cursor = database.rawQuery("select * from Setting", null);

		while (cursor.moveToNext()) {
			DbSettingInfo dbSettingInfo = new DbSettingInfo();

			dbSettingInfo.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
			dbSettingInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
			dbSettingInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
			dbSettingInfo.modify_time = cursor.getLong(cursor.getColumnIndexOrThrow("modify_time"));
			dbSettingInfo.create_time = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));

			settingInfoList.add(dbSettingInfo);
		}

		super.close();

		return settingInfoList;
	}

	/**
	 * The key goes through String.valueOf, so a null key searches for the text "null". If several
	 * rows match, the loop keeps the last one read; no match returns null.
	 */
	public DbSettingInfo findSettingByKey(String key) {

		DbSettingInfo dbSettingInfo = null;

		super.open();

		cursor = database.query(MarkDBHelper.TB_SETTING, null, "key=?", new String[] {String.valueOf(key)}, null, null, null, null);

		while (cursor.moveToNext()) {
			dbSettingInfo = new DbSettingInfo();

			dbSettingInfo.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
			dbSettingInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
			dbSettingInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
			dbSettingInfo.modify_time = cursor.getLong(cursor.getColumnIndexOrThrow("modify_time"));
			dbSettingInfo.create_time = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
		}

		super.close();

		return dbSettingInfo;
	}

}
