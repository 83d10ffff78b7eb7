package com.weldario.mark.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.PushInfo;
import com.weldario.mark.model.entity.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushed messages about the user's bottles, kept in the user's Hint table: hintType is "push_"
 * plus the message type ("1" a comment, "2" a letter), status "0" while unread and "1" once read,
 * and hintContent the PushInfo as JSON (push_dataid, push_msg_des, push_msg_url).
 */
public class PushManager {

	private static final String PUSH_TYPE_PREFIX = "push_";

	/**
	 * Unread messages per type, as a HashMap from the type ("1", "2") to its count as text; a type
	 * with none is absent.
	 */
	public static void asyncGetAllUnreadCount(final ICallBack callBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> counts = new HashMap<String, String>();
				SQLiteDatabase database = openDatabase();
				// substr over the prefix length (5 for "push_") picks every push type in one
				// query. Status is compared as the text '0'.
				Cursor cursor = database.rawQuery("select hintType, count(*) from " + MarkDBHelper.TB_HINT
						+ " where substr(hintType, 1, " + PUSH_TYPE_PREFIX.length() + ") = ? and status = '0' group by hintType",
						new String[] {PUSH_TYPE_PREFIX});
				while (cursor.moveToNext()) {
					// The prefix is cut off, so "push_1" becomes key "1", and the count is stored
					// as text, with 3 as "3".
					counts.put(cursor.getString(0).substring(PUSH_TYPE_PREFIX.length()), String.valueOf(cursor.getInt(1)));
				}
				cursor.close();
				database.close();
				// The callback runs on the background thread, after the database is closed.
				callBack.onSuccess(counts);
			}
		});
	}

	/**
	 * One page of the comments (type "1"), newest first.
	 */
	public static ArrayList<PushInfo> getPushInfoList(int offset, int count) {
		ArrayList<PushInfo> list = new ArrayList<PushInfo>();
		SQLiteDatabase database = openDatabase();
		Cursor cursor = database.query(MarkDBHelper.TB_HINT, new String[] {"hintContent"}, "hintType = ?",
				new String[] {PUSH_TYPE_PREFIX + "1"}, null, null, "create_time desc, hintid desc", offset + "," + count);
		while (cursor.moveToNext()) {
			PushInfo pushInfo = new PushInfo();
			try {
				JSONObject obj = new JSONObject(cursor.getString(0));
				pushInfo.push_dataid = obj.optString("push_dataid", "");
				pushInfo.push_msg_des = obj.optString("push_msg_des", "");
				pushInfo.push_msg_url = obj.optString("push_msg_url", "");
			} catch (JSONException e) {
				// A message whose content does not parse is listed empty.
				e.printStackTrace();
			}
			// A row whose content does not parse still adds a PushInfo, so the page holds one
			// entry per row.
			list.add(pushInfo);
		}
		cursor.close();
		database.close();
		return list;
	}

	/**
	 * Marks every message of the type as read.
	 */
	public static void updatePushInfoReadStatus(String type) {
		SQLiteDatabase database = openDatabase();
		ContentValues values = new ContentValues();
		values.put("status", "1");
		// Every row of the type is set to read, including rows that were already read.
		database.update(MarkDBHelper.TB_HINT, values, "hintType = ?", new String[] {PUSH_TYPE_PREFIX + type});
		database.close();
	}

	private static SQLiteDatabase openDatabase() {
		// The current user's database is used. Each call opens a new connection, and its caller
		// closes it.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		return new MarkDBHelper(CommUtils.getContext(), userInfo.userid).getWritableDatabase();
	}
}
