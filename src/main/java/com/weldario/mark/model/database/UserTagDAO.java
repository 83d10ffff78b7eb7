package com.weldario.mark.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.BaseDao;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.UserTagInfo;

import java.util.ArrayList;

/**
 * Data access for the UserTag table, the tags given to users (friends), opening and closing the
 * database around each call.
 */
public class UserTagDAO extends BaseDao {

	public UserTagDAO(Context context, String databaseName) {
		baseDbHelper = new MarkDBHelper(context, databaseName);
	}

	/**
	 * Adds the pair of user and tag; a pair already stored is left as it is.
	 */
	public void addUserTag(UserTagInfo userTagInfo) {
		super.open();
		ContentValues values = new ContentValues();
		values.put("user_name", userTagInfo.user_name);
		values.put("tag_name", userTagInfo.tag_name);
		values.put("create_time", CommUtils.getLongTime());
		// A rejected insert is dropped without an exception, so create_time stays that of the
		// first insert of the pair.
		database.insertWithOnConflict(MarkDBHelper.TB_USERTAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		super.close();
	}

	public void deleteUserTag(UserTagInfo userTagInfo) {
		super.open();
		// Both columns must match, so the same tag stays on every other user.
		database.delete(MarkDBHelper.TB_USERTAG, "user_name = ? and tag_name = ?",
				new String[] {userTagInfo.user_name, userTagInfo.tag_name});
		super.close();
	}

	/**
	 * One entry per tag name, in name order; user_name is one of the users carrying the tag.
	 */
	public ArrayList<UserTagInfo> findAllGroupTag() {
		ArrayList<UserTagInfo> list = new ArrayList<UserTagInfo>();
		super.open();
		// Grouped by tag_name, max(user_name) picks the greatest user name of each tag, so
		// user_name is one sample, not the full list.
		cursor = database.query(MarkDBHelper.TB_USERTAG, new String[] {"tag_name", "max(user_name)"}, null, null,
				"tag_name", null, "tag_name", null);
		while (cursor.moveToNext()) {
			UserTagInfo userTagInfo = new UserTagInfo();
			userTagInfo.tag_name = cursor.getString(0);
			userTagInfo.user_name = cursor.getString(1);
			list.add(userTagInfo);
		}
		super.close();
		return list;
	}
}
