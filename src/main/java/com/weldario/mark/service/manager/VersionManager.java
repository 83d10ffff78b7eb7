package com.weldario.mark.service.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.PullInfo;
import com.weldario.mark.model.entity.UserInfo;

/**
 * The range of server versions a user has pulled: the lowest and the highest version of the
 * records fetched so far, kept in min_version and max_version of the user's NewUser row and in
 * the user's minVersion and maxVersion. A minVersion of 0 means nothing has been pulled yet.
 */
public class VersionManager {

	private UserInfo userInfo;

	public VersionManager(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * The stored range: a UserInfo whose minVersion and maxVersion are set (0 when none is
	 * stored).
	 */
	public UserInfo getVersion(DBManager dbManager) {
		UserInfo version = new UserInfo();
		version.userid = userInfo.userid;
		// Each call opens the user's database and closes it below, so no connection is held
		// between calls.
		SQLiteDatabase db = new MarkDBHelper(CommUtils.getContext(), userInfo.userid).getWritableDatabase();
		Cursor cursor = db.query(MarkDBHelper.TB_NEWUSER, new String[] {"min_version", "max_version"}, "userid = ?",
				new String[] {userInfo.userid}, null, null, null);
		// When the user has no NewUser row, both values stay 0, which reads as nothing pulled.
		if (cursor.moveToNext()) {
			version.minVersion = cursor.getLong(0);
			version.maxVersion = cursor.getLong(1);
		}
		cursor.close();
		db.close();
		return version;
	}

	/**
	 * Widens the range to the version of a record just pulled or deleted. A version of 0 or less
	 * (-1 marks a record looked up by its subject) is not from the version list and is skipped.
	 */
	public synchronized void freshVersion(DBManager dbManager, PullInfo pullInfo) {
		// Synchronized because this is a read, widen, write sequence. Two pulls at once on the
		// same instance would otherwise lose one update.
		if (pullInfo.version <= 0) {
			return;
		}
		UserInfo version = getVersion(dbManager);
		// Example: stored 0/0, then version 120 gives 120/120, then 95 gives 95/120, then 130
		// gives 95/130.
		if (version.minVersion == 0 || pullInfo.version < version.minVersion) {
			version.minVersion = pullInfo.version;
		}
		if (pullInfo.version > version.maxVersion) {
			version.maxVersion = pullInfo.version;
		}
		ContentValues values = new ContentValues();
		values.put("min_version", version.minVersion);
		values.put("max_version", version.maxVersion);
		SQLiteDatabase db = new MarkDBHelper(CommUtils.getContext(), userInfo.userid).getWritableDatabase();
		// Only updates. With no NewUser row for the user nothing is stored, though userInfo below
		// still gets the values.
		db.update(MarkDBHelper.TB_NEWUSER, values, "userid = ?", new String[] {userInfo.userid});
		db.close();
		userInfo.minVersion = version.minVersion;
		userInfo.maxVersion = version.maxVersion;
	}
}
