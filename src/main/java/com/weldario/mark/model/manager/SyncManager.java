package com.weldario.mark.model.manager;

import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.entity.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App side of the sync queue: queues records of a user in the SyncNew table, which the
 * DataService's SyncManager (mark.service.manager) works off and clears.
 */
public class SyncManager {

	/**
	 * One instance per user id, so a call for another user never queues into this user's table.
	 */
	private static HashMap<String, SyncManager> instances = new HashMap<String, SyncManager>();

	private UserInfo userInfo;

	private SyncManager(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * synchronized also guards the HashMap, which is not thread-safe.
	 */
	public static synchronized SyncManager getInstance(UserInfo userInfo) {
		SyncManager syncManager = instances.get(userInfo.userid);
		if (syncManager == null) {
			syncManager = new SyncManager(userInfo);
			instances.put(userInfo.userid, syncManager);
		}
		// The latest UserInfo is kept, as the same user may come back with a new object.
		syncManager.userInfo = userInfo;
		return syncManager;
	}

	/**
	 * Every queued row of the current user, oldest first, one entry per row (rows of the same
	 * record are not merged here, unlike the service's list).
	 */
	public static ArrayList<SyncInfo> getSyncDataList() {
		// Uses the current user from UserManager, not the user of any instance.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		return DBManager.getSyncDAO(CommUtils.getContext(), userInfo.userid).findDataByAll();
	}

	/**
	 * Queues the record's metadata only ("2005"): the service uploads it as JSON and sends no mail.
	 */
	public void syncRecordLite(DbDataInfo dbDataInfo) {
		addSyncRecord(dbDataInfo.dataId, "2005");
	}

	/**
	 * Queues the whole record ("2001"): the service rebuilds its mail and sends it.
	 */
	public void syncRecordNew(DbDataInfo dbDataInfo) {
		addSyncRecord(dbDataInfo.dataId, "2001");
	}

	/**
	 * Adds one row; the service merges the rows of one record when it reads the queue, a full
	 * send outranking a metadata upload.
	 */
	private void addSyncRecord(String dataId, String operate) {
		SyncInfo syncInfo = new SyncInfo();
		syncInfo.dataId = dataId;
		syncInfo.operate = operate;
		syncInfo.syncFlag = "0";
		// Queues into the table of the user this instance was got for, not the current user.
		DBManager.getSyncDAO(CommUtils.getContext(), userInfo.userid).addData(syncInfo);
	}
}
