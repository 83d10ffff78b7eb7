package com.weldario.mark.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.HintInfo;
import com.weldario.mark.model.entity.UserInfo;

/**
 * The hints kept for a user in the Hint table (a new reminder, a new feedback reply), each with
 * its read status: "0" unread, "1" read.
 */
public class HintManager {

	/** Hint type of a new reply to the user's feedback. */
	private static final String TYPE_FEEDBACK = "NewFeedBack";

	/**
	 * Status is stored and compared as text, so the values must stay the strings "0" and "1".
	 */
	private static final String STATUS_UNREAD = "0";
	private static final String STATUS_READ = "1";

	private static HintManager instance;

	private HintManager() {
	}

	/**
	 * Synchronized, so two threads calling at once cannot create two instances.
	 */
	public static synchronized HintManager getInstance() {
		if (instance == null) {
			instance = new HintManager();
		}
		return instance;
	}

	/**
	 * Adds a hint for the user.
	 */
	public void addHint(UserInfo userInfo, HintInfo hintInfo) {
		ContentValues values = new ContentValues();
		// Only type and status come from hintInfo, and no hintContent is written here.
		values.put("hintType", hintInfo.hintType);
		values.put("status", hintInfo.status);
		// The time is taken when the row is stored, not from hintInfo.
		values.put("create_time", CommUtils.getLongTime());
		SQLiteDatabase db = openDatabase(userInfo.userid);
		db.insert(MarkDBHelper.TB_HINT, null, values);
		// Each call opens and closes its own connection, so nothing stays open between calls.
		db.close();
	}

	/**
	 * Number of unread feedback replies of the current user.
	 */
	public static int getFeedBackUnreadCount() {
		SQLiteDatabase db = openDatabase(UserManager.getInstance().getUserInfo().userid);
		Cursor cursor = db.rawQuery("select count(*) from " + MarkDBHelper.TB_HINT + " where hintType = ? and status = ?",
				new String[] {TYPE_FEEDBACK, STATUS_UNREAD});
		// count(*) always yields one row. The 0 fallback covers only a cursor with no row.
		int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * Marks every feedback reply of the current user as read.
	 */
	public static void cleanFeedBackUnreadNum() {
		ContentValues values = new ContentValues();
		values.put("status", STATUS_READ);
		SQLiteDatabase db = openDatabase(UserManager.getInstance().getUserInfo().userid);
		// Only unread rows are matched, so rows that are already read are not written again.
		db.update(MarkDBHelper.TB_HINT, values, "hintType = ? and status = ?", new String[] {TYPE_FEEDBACK, STATUS_UNREAD});
		db.close();
	}

	private static SQLiteDatabase openDatabase(String userid) {
		// A helper is built for each user id, so every call reaches the database of the user it
		// names.
		return new MarkDBHelper(CommUtils.getContext(), userid).getWritableDatabase();
	}
}
