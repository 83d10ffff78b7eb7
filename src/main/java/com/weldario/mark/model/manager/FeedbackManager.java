package com.weldario.mark.model.manager;

import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's feedback (category 1004): notes mailed to the feedback mailbox, and the replies that
 * come back from it.
 */
public class FeedbackManager {

	/**
	 * Stores the feedback as a new 1004 record, addressed to the user and the feedback mailbox,
	 * and queues it for sending.
	 */
	public static void addFeedbackNew(NoteDataInfo dataInfo) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		long now = System.currentTimeMillis();
		// A createTime the caller already set is kept, and 0 means now. The dataId follows from
		// it: 1470585600000 gives "1004_1470585600000". Two feedbacks with the same createTime
		// therefore share one dataId.
		dataInfo.createTime = dataInfo.createTime == 0 ? now : dataInfo.createTime;
		dataInfo.dataId = "1004_" + dataInfo.createTime;
		dataInfo.editTime = now;
		dataInfo.dataCategory = "1004";
		// A user without a mail address is left off both lists, so only the feedback mailbox is
		// addressed.
		if (userInfo.email != null && !userInfo.email.equals("")) {
			dataInfo.fromFriendList.add(userInfo.email);
			dataInfo.toFriendList.add(userInfo.email);
		}
		// The feedback mailbox is added in every case, whatever the user's own address is.
		dataInfo.toFriendList.add(userInfo.getDefaultFeedBackUser().email);

		DbDataInfo dbDataInfo = new DbDataInfo();
		dataInfo.initDbDataInfo(dbDataInfo);
		dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
		// The pictures and recordings are copied into the record's cache folder before the row is
		// written, so the row points at the copies.
		CacheManager.extractDbDataInfoToCache(dbDataInfo);
		DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(dbDataInfo);
		// The record is queued for sync before the broadcast asks for a manual sync of it.
		SyncManager.getInstance(userInfo).syncRecordNew(dbDataInfo);
		BaseWorker.broadcastManualSyncData(userInfo.userid, dbDataInfo.dataId);
	}

	/**
	 * All undeleted feedback records, the user's and the replies, newest first.
	 */
	public static List<DataInfo> getAllFeedback() {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		ArrayList<String> categories = new ArrayList<String>();
		categories.add("1004");
		ArrayList<DbDataInfo> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
				.findCategoryDataByTime(true, categories, 0, 0, 0, 0);
		return CacheManager.recoveryDataInfo(list);
	}
}
