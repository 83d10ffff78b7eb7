package com.weldario.mark.model.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The current user's profile: the record of category 1000 in the user's Data table, synced like
 * the other records, with a copy of its fields in the NewProfile table.
 */
public class ProfileManager {

	private static final String CATEGORY_PROFILE = "1000";

	/**
	 * The stored profile (the newest record of category 1000, its head image restored from the
	 * mail when missing), or a new unsaved one for a user that has none. Never null.
	 */
	public static ProfileInfo getProfile() {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		ProfileInfo profileInfo = new ProfileInfo();

		DbDataInfo dbDataInfo = findProfileData(userInfo);
		if (dbDataInfo != null) {
			CacheManager.recoveryDataInfo(dbDataInfo);
			profileInfo.init(dbDataInfo);
		} else {
			// A new profile's id is the category plus the user id, so "42" gives "1000_42". This
			// gives each user a single profile id.
			profileInfo.dataId = CATEGORY_PROFILE + "_" + userInfo.userid;
			profileInfo.dataCategory = CATEGORY_PROFILE;
			// For a profile that has never been saved, createTime and editTime start equal.
			profileInfo.createTime = CommUtils.getLongTime();
			profileInfo.editTime = profileInfo.createTime;
			profileInfo.userName = userInfo.loginname;
			profileInfo.nickName = userInfo.nickname;
		}
		return profileInfo;
	}

	/**
	 * Saves the profile as the user's category 1000 record (queued for sync) and in NewProfile.
	 */
	public static void editProfile(ProfileInfo profileInfo) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();

		// The lookup by dataId makes a save overwrite the stored row. When no row exists, a fresh
		// DbDataInfo is used.
		DbDataInfo dbDataInfo = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
				.findDataById(profileInfo.dataId);
		if (dbDataInfo == null) {
			dbDataInfo = new DbDataInfo();
		}
		// The edit time is set before initDbDataInfo, so both stores carry it.
		profileInfo.editTime = CommUtils.getLongTime();
		profileInfo.initDbDataInfo(dbDataInfo);
		DataManager.updateMetaInfo(dbDataInfo);

		ContentValues values = new ContentValues();
		values.put("userid", userInfo.userid);
		values.put("intro", profileInfo.intro);
		values.put("headImg", profileInfo.headImg);
		values.put("gender", profileInfo.gender);
		values.put("star", profileInfo.star);
		values.put("profession", profileInfo.profession);
		// The order lists are stored as JSON array text; a and b become ["a","b"].
		values.put("notebookOrder", new JSONArray(profileInfo.notebookOrder).toString());
		values.put("favoritebookOrder", new JSONArray(profileInfo.favoritebookOrder).toString());
		values.put("extData", profileInfo.extData);
		SQLiteDatabase db = new MarkDBHelper(CommUtils.getContext(), userInfo.userid).getWritableDatabase();
		// SQLite's replace deletes any row that clashes on a unique key before inserting. If
		// userid is that key, repeated saves keep one row.
		db.replace(MarkDBHelper.TB_NEWPROFILE, null, values);
		db.close();
	}

	private static DbDataInfo findProfileData(UserInfo userInfo) {
		ArrayList<String> categories = new ArrayList<String>();
		categories.add(CATEGORY_PROFILE);
		ArrayList<String> dataIds = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
				.findDataIds(null, null, categories, 0, 1);
		if (dataIds.isEmpty()) {
			return null;
		}
		// A second lookup loads the full row for the id found above.
		return DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).findDataById(dataIds.get(0));
	}
}
