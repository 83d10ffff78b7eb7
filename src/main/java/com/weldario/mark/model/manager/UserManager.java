package com.weldario.mark.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DbSettingInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The current user of the app: the device user (userid = device id) or a logged-in account, and
 * the account calls to the backend.
 *
 * The current user id is kept in the "userid" preference. Each user's account row (with the
 * gesture lock) is the NewUser row of that user's own database, named after the user id.
 */
public class UserManager {

	/**
	 * Holds the current user id. loadUser always writes the id it actually loaded here, so after a
	 * fallback it names the device user and not the account that failed.
	 */
	private static final String PREF_USERID = "userid";

	/** Set when the stored account could not be loaded at start: the user must log in again. */
	private static final String PREF_NEED_UPDATE = "needUpdateUserInfo";

	/** Setting key holding the path of the home background picture. */
	private static final String SETTING_BACKGROUND = "background";

	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static UserManager instance;

	/**
	 * Cached current user. It is compared by reference in getToken to tell whether the user
	 * changed during a fetch.
	 */
	private UserInfo userInfo;

	/** The account just returned by a login, stored when swapUser makes it current. */
	private UserInfo loginUser;

	/** Token of the current account, fetched once per user by getToken. */
	private String token;

	private UserManager() {
	}

	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * The current user, never null. It follows the "userid" preference, so a switch made
	 * elsewhere (the data service logging the account out) shows here too.
	 */
	public synchronized UserInfo getUserInfo() {
		String userid = CommUtils.getPreference(PREF_USERID);
		// A missing preference keeps the cached user. Otherwise any mismatch reloads it from its
		// database.
		if (userInfo == null || (userid != null && !userid.equals(userInfo.userid))) {
			loadUser(userid);
		}
		return userInfo;
	}

	/**
	 * Makes userid the current user. An account just logged in is stored first; the device user
	 * is created on first use. needPull asks the data service to pull the user's profile.
	 */
	public synchronized void swapUser(String userid, boolean needPull) {
		// A pending login is stored only when it is the user being switched to. A login for
		// another id stays pending.
		if (loginUser != null && loginUser.userid.equals(userid)) {
			writeUser(loginUser);
			loginUser = null;
		}
		loadUser(userid);
		// Dropped so that getToken fetches the new user's token instead of returning the old one.
		token = null;
		if (needPull) {
			// Uses the loaded id, which is the device id when the account could not be loaded.
			BaseWorker.broadcastPullProfileData(userInfo.userid);
		}
	}

	/**
	 * Moves the data that an earlier version kept under the account's name (database and files)
	 * to the account's user id, then makes the account current. Blocking.
	 */
	public void swapUserToUserId(UserInfo user) {
		String oldName = findOldName(user);
		if (oldName != null) {
			File oldDb = getDatabaseFile(oldName);
			File newDb = getDatabaseFile(user.userid);
			// The "-journal" file is moved with the database so that SQLite's rollback journal
			// still sits next to its database file.
			oldDb.renameTo(newDb);
			new File(oldDb.getPath() + "-journal").renameTo(new File(newDb.getPath() + "-journal"));

			// The parent of the profile folder is taken as the user's whole file folder.
			File oldDir = FileAccessor.getInstance(oldName).categoryProfilePath.getParentFile();
			File newDir = FileAccessor.getInstance(user.userid).categoryProfilePath.getParentFile();
			moveFiles(oldDir, newDir);
		}
		swapUser(user.userid, false);
	}

	/**
	 * True when the user is the device user; no stored user id also means the device user.
	 */
	public static boolean isDidUser(String userid) {
		// An empty id counts as the device user too.
		return userid == null || userid.isEmpty() || userid.equals(CommUtils.getDeviceId());
	}

	public boolean isDidUser() {
		return isDidUser(getUserInfo().userid);
	}

	/**
	 * True when an account is logged in.
	 */
	public boolean isLogin() {
		return !isDidUser();
	}

	/**
	 * True when the account that was current could not be loaded at start (kept in an earlier
	 * layout, or removed): the user has to log in again.
	 */
	public static boolean isNeedUpdateUserInfo() {
		return CommUtils.getPreferenceBoolean(PREF_NEED_UPDATE, false);
	}

	/**
	 * True when the account's data still sits under its name, as earlier versions kept it, and
	 * has not been moved to its user id yet (see swapUserToUserId).
	 */
	public boolean isNeedUpdateUserInfo(UserInfo user) {
		return findOldName(user) != null;
	}

	/**
	 * Clears the flag of isNeedUpdateUserInfo(), after the user logged in again.
	 */
	public void expireNeedUpdateUserInfo() {
		CommUtils.savePreference(PREF_NEED_UPDATE, false);
	}

	/**
	 * Number of the current user's records waiting in the sync queue.
	 */
	public int getUnSyncCount() {
		HashSet<String> dataIds = new HashSet<String>();
		// Several queue entries for one record count once. Three entries for two dataIds give 2.
		for (SyncInfo syncInfo : SyncManager.getSyncDataList()) {
			dataIds.add(syncInfo.dataId);
		}
		return dataIds.size();
	}

	/**
	 * The home background picked by the user (the "background" setting), or null for the default
	 * one.
	 */
	public FileInfo getBackground() {
		DbSettingInfo setting = DBManager.getSettingDAO(CommUtils.getContext(), getUserInfo().userid)
				.findSettingByKey(SETTING_BACKGROUND);
		// An empty value, or a file that is gone, falls back to the default background.
		if (setting != null && !setting.value.isEmpty() && new File(setting.value).isFile()) {
			return new FileInfo(setting.value);
		}
		return null;
	}

	/**
	 * Gives the token of the current account to iCallBack (which may be null: the token is then
	 * only fetched for later). The device user has no token.
	 */
	public void getToken(final ICallBack iCallBack) {
		final UserInfo user = getUserInfo();
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The cached token is reused. The device user never fetches one and always gets
				// onFailed.
				String userToken = token;
				if (userToken == null && !isDidUser(user.userid)) {
					try {
						userToken = NetManager.getTokenByUserInfo(user);
					} catch (IOException e) {
						e.printStackTrace();
					}
					synchronized (UserManager.this) {
						// Stored only if the current user is still the one fetched for. A token
						// fetched across a swapUser is handed to the callback but not cached.
						if (user == userInfo) {
							token = userToken;
						}
					}
				}
				if (iCallBack != null) {
					// An IOException leaves the token null, which reports onFailed.
					if (userToken != null) {
						iCallBack.onSuccess(userToken);
					} else {
						iCallBack.onFailed();
					}
				}
			}
		});
	}

	/**
	 * Deletes the current account on the server and its local account row. onFailed gets the
	 * server's message.
	 */
	public void deleteUser(final ICallBack iCallBack) {
		final UserInfo user = getUserInfo();
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Only the account row is deleted; the user's database file stays. iCallBack must
				// not be null here.
				if (NetManager.deleteUser(user)) {
					SQLiteDatabase db = openDatabase(user.userid);
					db.delete(MarkDBHelper.TB_NEWUSER, "userid = ?", new String[] {user.userid});
					db.close();
					iCallBack.onSuccess();
				} else {
					iCallBack.onFailed(user.errorMsg);
				}
			}
		});
	}

	/**
	 * Logs in with user.loginname and user.password (md5). The callback gets the same user,
	 * filled by the server on success or with errorMsg on failure. The account becomes current
	 * with swapUser.
	 */
	public static void login(UserInfo user, final ICallBack iCallBack) {
		NetManager.login(user, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				// Kept pending; swapUser with this id writes it to the user's database.
				getInstance().setLoginUser((UserInfo) msg[0]);
				iCallBack.onSuccess(msg);
			}

			@Override
			public void onFailed(Object... msg) {
				iCallBack.onFailed(msg);
			}
		});
	}

	/**
	 * Logs in with a QQ ("qq") or WeChat ("wx") authorisation. Like login, the callback gets a
	 * UserInfo, with errorMsg on failure.
	 */
	public static void loginOAuth(final String data, final String channel, final String openid, final String unionid,
			final String packageName, final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				UserInfo user = null;
				try {
					user = NetManager.loginOauth(data, channel, openid, unionid, packageName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed call, or no reply, gives an empty UserInfo, which ends in onFailed.
				if (user == null) {
					user = new UserInfo();
				}
				// Success needs both no error message and a user id.
				if (user.errorMsg.isEmpty() && !user.userid.isEmpty()) {
					getInstance().setLoginUser(user);
					iCallBack.onSuccess(user);
				} else {
					if (user.errorMsg.isEmpty()) {
						user.errorMsg = "服务器无响应";
					}
					iCallBack.onFailed(user);
				}
			}
		});
	}

	/**
	 * Sends the SMS code for setting a new password to phone. onFailed gets the message.
	 */
	public static void sendSetPasswordBySms(final UserInfo user, final String phone, final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Cleared so that a message left by an earlier call is not reported as this one's.
				user.errorMsg = "";
				boolean result = false;
				try {
					result = NetManager.sendSetPasswordByPhoneNumber(user, phone);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (result) {
					iCallBack.onSuccess();
				} else {
					iCallBack.onFailed(user.errorMsg.isEmpty() ? "发送失败" : user.errorMsg);
				}
			}
		});
	}

	/**
	 * Sets the password of the account of phone with the SMS code; both passwords are md5 and
	 * compared by the server. onFailed gets the message.
	 */
	public static void SetPasswordBySms(final UserInfo user, final String phone, final String code, final String pwd1,
			final String pwd2, final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				user.errorMsg = "";
				boolean result = false;
				try {
					result = NetManager.setPasswordByPhoneNumber(user, phone, code, pwd1, pwd2);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (result) {
					iCallBack.onSuccess();
				} else {
					iCallBack.onFailed(user.errorMsg.isEmpty() ? "修改失败" : user.errorMsg);
				}
			}
		});
	}

	/**
	 * The notice to show on the home screen: onSuccess gets a map with "img" (the path of its
	 * picture, fetched to a local file), "url" and "time"; onFailed when there is none.
	 */
	public static void getIndexNotice(final String packageName, final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> notice = NetManager.getNotice(packageName);
				if (notice != null && !notice.isEmpty()) {
					// The file name is the md5 of the picture url, so the same url always reuses
					// the same cache file.
					File img = new File(GlobalFileAccessor.getInstance().cacheDir, "notice_" + CommUtils.md5(notice.get("img")));
					try {
						FileUtils.saveStreamToFile(new URL(notice.get("img")).openStream(), img);
						// Callers get the local path under "img", not the url.
						notice.put("img", img.getPath());
						iCallBack.onSuccess(notice);
						return;
					} catch (IOException e) {
						// no picture, no notice
					}
				}
				iCallBack.onFailed();
			}
		});
	}

	/**
	 * Stores the changed account fields (e.g. the nickname) of user locally.
	 */
	public static void modifyUserInfo(UserInfo user) {
		// Written first, so the reload below reads the new values.
		writeUser(user);
		UserManager manager = getInstance();
		synchronized (manager) {
			// Only the cached current user is refreshed. Other users are read fresh anyway.
			if (manager.userInfo != null && manager.userInfo.userid.equals(user.userid)) {
				manager.loadUser(user.userid);
			}
		}
	}

	/********** gesture lock of the current user **********/

	public static String getGesture() {
		return readColumn("gesture");
	}

	public static void setGesture(String gesture) {
		ContentValues values = new ContentValues();
		values.put("gesture", gesture);
		// Only updates; if the current user has no row, nothing is stored.
		updateCurrentUser(values);
	}

	/**
	 * Removes the gesture and its error count.
	 */
	public static void resetGesture() {
		ContentValues values = new ContentValues();
		values.put("gesture", "");
		values.put("gesture_error", 0);
		updateCurrentUser(values);
	}

	/**
	 * Number of wrong gestures drawn in a row.
	 */
	public static int getGestureError() {
		String count = readColumn("gesture_error");
		// A missing row or an empty value reads as 0. Text that is not a number throws
		// NumberFormatException.
		return count == null || count.isEmpty() ? 0 : Integer.parseInt(count);
	}

	public static void setGestureError(int count) {
		ContentValues values = new ContentValues();
		values.put("gesture_error", count);
		updateCurrentUser(values);
	}

	/********** storage **********/

	private synchronized void setLoginUser(UserInfo user) {
		loginUser = user;
	}

	/**
	 * Makes the stored user userid current. The device user is created when missing; an account
	 * that can't be loaded leaves the device user current and sets the need-update flag.
	 */
	private void loadUser(String userid) {
		String deviceId = CommUtils.getDeviceId();
		UserInfo user = isDidUser(userid) ? readUser(deviceId) : readUser(userid);
		if (user == null) {
			if (!isDidUser(userid)) {
				// Set only when an account fails to load, never for the device user.
				CommUtils.savePreference(PREF_NEED_UPDATE, true);
				user = readUser(deviceId);
			}
			if (user == null) {
				user = new UserInfo();
				user.userid = deviceId;
				writeUser(user);
			}
		}
		userInfo = user;
		CommUtils.savePreference(PREF_USERID, user.userid);
	}

	/**
	 * The NewUser row of userid, or null when the user has none (no database is created).
	 */
	private static UserInfo readUser(String userid) {
		// Checked first because opening the database through MarkDBHelper would create an empty
		// file for an unknown user.
		if (!getDatabaseFile(userid).exists()) {
			return null;
		}
		UserInfo user = null;
		SQLiteDatabase db = openDatabase(userid);
		Cursor cursor = db.query(MarkDBHelper.TB_NEWUSER, null, "userid = ?", new String[] {userid}, null, null, null);
		// Only the first matching row is read.
		if (cursor.moveToNext()) {
			user = new UserInfo();
			user.userid = userid;
			user.username = getString(cursor, "username");
			user.loginname = getString(cursor, "loginname");
			user.nickname = getString(cursor, "nickname");
			user.password = getString(cursor, "pwd");
			user.secKey = getString(cursor, "seckey");
			user.headImg = getString(cursor, "icon");
			user.email = getString(cursor, "email");
			user.syncTime = getString(cursor, "sync_time");
			// Numeric columns are read directly. A missing column throws instead of reading as "".
			user.minVersion = cursor.getLong(cursor.getColumnIndexOrThrow("min_version"));
			user.maxVersion = cursor.getLong(cursor.getColumnIndexOrThrow("max_version"));
			user.phoneNumber = getString(cursor, "phoneNumber");
			user.useremail = getString(cursor, "useremail");
			user.userwx = getString(cursor, "userwx");
			user.userqq = getString(cursor, "userqq");
			user.registerType = cursor.getInt(cursor.getColumnIndexOrThrow("regType"));
		}
		cursor.close();
		db.close();
		return user;
	}

	/**
	 * Stores the account fields of user in its NewUser row, adding the row when missing. The
	 * gesture and the sync state of the row are kept.
	 */
	private static void writeUser(UserInfo user) {
		// gesture, gesture_error, sync_time and the version columns are left out, so an update
		// keeps them.
		ContentValues values = new ContentValues();
		values.put("username", user.username);
		values.put("loginname", user.loginname);
		values.put("nickname", user.nickname);
		values.put("pwd", user.password);
		values.put("seckey", user.secKey);
		values.put("icon", user.headImg);
		values.put("email", user.email);
		values.put("phoneNumber", user.phoneNumber);
		values.put("useremail", user.useremail);
		values.put("userwx", user.userwx);
		values.put("userqq", user.userqq);
		values.put("regType", user.registerType);

		// Opening creates the user's database when it does not exist yet, as for a new device
		// user.
		SQLiteDatabase db = openDatabase(user.userid);
		// Update first; a new row is inserted only when none matched, and only then with its
		// userid.
		if (db.update(MarkDBHelper.TB_NEWUSER, values, "userid = ?", new String[] {user.userid}) == 0) {
			values.put("userid", user.userid);
			db.insert(MarkDBHelper.TB_NEWUSER, null, values);
		}
		db.close();
	}

	private static String readColumn(String column) {
		String userid = getInstance().getUserInfo().userid;
		String value = null;
		SQLiteDatabase db = openDatabase(userid);
		Cursor cursor = db.query(MarkDBHelper.TB_NEWUSER, new String[] {column}, "userid = ?", new String[] {userid},
				null, null, null);
		if (cursor.moveToNext()) {
			value = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return value;
	}

	private static void updateCurrentUser(ContentValues values) {
		String userid = getInstance().getUserInfo().userid;
		SQLiteDatabase db = openDatabase(userid);
		db.update(MarkDBHelper.TB_NEWUSER, values, "userid = ?", new String[] {userid});
		db.close();
	}

	private static String getString(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		// Null is turned into "" so that callers can call isEmpty without a null check.
		return value == null ? "" : value;
	}

	private static SQLiteDatabase openDatabase(String userid) {
		return new MarkDBHelper(CommUtils.getContext(), userid).getWritableDatabase();
	}

	/**
	 * The database file of a user, named as MarkDBHelper names it.
	 */
	private static File getDatabaseFile(String name) {
		return CommUtils.getContext().getDatabasePath("mark_" + name.replace("@", "._") + ".db");
	}

	/**
	 * The name (user name, login name or email) under which an earlier version kept the data of
	 * user, when that data exists and the user id has no database yet; else null.
	 */
	private static String findOldName(UserInfo user) {
		// A user id that already has a database is never migrated, so existing data is never
		// overwritten.
		if (getDatabaseFile(user.userid).exists()) {
			return null;
		}
		// Checked in this order; the first name with a database wins.
		for (String name : new String[] {user.username, user.loginname, user.email}) {
			if (name != null && !name.isEmpty() && !name.equals(user.userid) && getDatabaseFile(name).exists()) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Moves the content of folder from into folder to, merging into folders that exist there.
	 */
	private static void moveFiles(File from, File to) {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		// Targets that already exist are never overwritten. Those source files stay in from.
		to.mkdirs();
		for (File file : files) {
			File target = new File(to, file.getName());
			if (file.isDirectory() && target.isDirectory()) {
				moveFiles(file, target);
			} else if (!target.exists()) {
				file.renameTo(target);
			}
		}
		// Deleting a folder only succeeds when it is empty, so from survives whenever a file was
		// left behind.
		from.delete();
	}
}
