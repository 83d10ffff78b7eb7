package com.weldario.mark.model.manager;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The user's collected web pages (category 1006) and the favorite notebooks that hold them.
 */
public class FavoriteManager {

	/**
	 * The default favorite notebook, which collects favorites that belong to no notebook.
	 */
	private static final String DEFAULT_FAVORITE_NOTEBOOK = "1010_1470585600008";

	/**
	 * Asks the server to collect the page at url; the server stores it in the user's mailbox, and
	 * it arrives with the next pull. channel names where the link came from.
	 */
	public static void addFavorite(final String url, final String channel, final ICallBack callBack) {
		// The post runs off the caller's thread, and the callback is called from that background
		// thread too.
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				UserInfo userInfo = UserManager.getInstance().getUserInfo();
				try {
					if (NetManager.postCollection(userInfo, url, channel)) {
						// Success only means the server accepted the request. The page itself
						// appears after the next pull.
						callBack.onSuccess("收藏成功");
					} else {
						callBack.onFailed("收藏失败");
					}
				} catch (IOException e) {
					// An I/O failure is reported with the same message as a refused request.
					e.printStackTrace();
					callBack.onFailed("收藏失败");
				}
			}
		});
	}

	/**
	 * Moves favorites without a notebook into the default favorite notebook, creating it first.
	 */
	public static void archiveFavorite() {
		final UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// Without a user or user id there is no per-user database to read, so nothing is archived.
		if (userInfo == null || userInfo.userid == null) {
			return;
		}

		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> categories = new ArrayList<String>();
				categories.add("1006");

				// Only category 1006 is checked, so notes and other records are never moved here.
				ArrayList<String> unarchiveDatalist = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
						.findDataIdWithEmptyNotebook(categories);

				// As for notes: before the first pull, favorites whose favorite notebook does not
				// exist are collected too.
				Boolean isNoData = DBManager.getPullDAO(CommUtils.getContext(), userInfo.userid).isNoData();
				if (isNoData) {
					unarchiveDatalist.addAll(DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
							.findDataIdWithNotExistNotebook(categories, "favorite"));
				}

				// The default notebook is created only when something will be moved into it, so a
				// run with nothing to archive adds no notebook.
				if (!unarchiveDatalist.isEmpty()) {
					// Not made the main notebook, which stays the note notebook's mark.
					NotebookManager.initDefaultNotebook(DEFAULT_FAVORITE_NOTEBOOK, 0, "favorite");
					// The notebook is initialized before the move, so the records never point at a
					// notebook that does not exist yet.
					DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
							.moveDataToNotebook(unarchiveDatalist, DEFAULT_FAVORITE_NOTEBOOK);
				}
			}
		});
	}

	/**
	 * Favorites created between dateFrom and dateTo (0 leaves a side open), newest first; count 0
	 * returns every match. The callback gets an ArrayList of FavoriteInfo.
	 */
	public static void asyncGetDataByCalendar(final Boolean withSecret, final int jump, final int count, final long dateFrom,
			final long dateTo, final ICallBack backManager) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> categories = new ArrayList<String>();
				categories.add("1006");
				ArrayList<DbDataInfo> dbDataInfos = DataManager.getDbDataByLimit(withSecret, categories, dateFrom, dateTo, jump, count);
				backManager.onSuccess(toFavoriteList(dbDataInfos));
			}
		});
	}

	/**
	 * One page of a favorite notebook, newest first. The callback gets an ArrayList of
	 * FavoriteInfo.
	 */
	public static void asyncGetDataByNoteBook(final ICallBack backManager, final String notebookid, final int offset, final int count) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The user is read when the task runs, so the user current at that time is used,
				// not the user at the time of the call.
				UserInfo userInfo = UserManager.getInstance().getUserInfo();
				ArrayList<DbDataInfo> dbDataInfos = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
						.findDataByNotebookId(notebookid, "create_time desc", offset + "," + count);
				backManager.onSuccess(toFavoriteList(dbDataInfos));
			}
		});
	}

	/**
	 * One page of the favorites carrying tag, newest first. The callback gets an ArrayList of
	 * FavoriteInfo.
	 */
	public static void asyncGetDataByTag(final Boolean withSecret, final String tag, final int offset, final int count,
			final ICallBack backManager) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> categories = new ArrayList<String>();
				categories.add("1006");
				ArrayList<DbDataInfo> dbDataInfos = DataManager.getDbDataByTag(withSecret, categories, tag, offset, count);
				backManager.onSuccess(toFavoriteList(dbDataInfos));
			}
		});
	}

	/**
	 * Saves an edited favorite (its page with the user's marks) and asks the service to rebuild
	 * its mail after a delay, so quick successive saves are sent once.
	 */
	public static void editFavoriteDelay(FavoriteInfo favoriteInfo) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// The edit time is set before initDbDataInfo, so the stored row carries the new time.
		favoriteInfo.editTime = System.currentTimeMillis();
		DbDataInfo dbDataInfo = new DbDataInfo();
		favoriteInfo.initDbDataInfo(dbDataInfo);
		// The mail path takes the built row as input, so it must come after initDbDataInfo.
		dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
		DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
		TagManager.addDataTag(dbDataInfo);
		// The delayed build is asked for only after the row and tags are written, so it reads the
		// saved content.
		BaseWorker.broadcastDelayBuildData(userInfo.userid, dbDataInfo.dataId);
	}

	/**
	 * Number of undeleted favorites.
	 */
	public static int getTotalNum() {
		ArrayList<String> categories = new ArrayList<String>();
		categories.add("1006");
		return DataManager.getDataCountByCategory(categories);
	}

	/**
	 * Restores each row's cache and turns it into a FavoriteInfo.
	 */
	private static ArrayList<BaseDataInfo> toFavoriteList(ArrayList<DbDataInfo> dbDataInfos) {
		ArrayList<BaseDataInfo> dataInfos = new ArrayList<BaseDataInfo>();
		for (DbDataInfo dbDataInfo : dbDataInfos) {
			// The cache is restored before init, so each FavoriteInfo is built from the restored
			// content.
			CacheManager.recoveryDataInfo(dbDataInfo);
			FavoriteInfo favoriteInfo = new FavoriteInfo();
			favoriteInfo.init(dbDataInfo);
			dataInfos.add(favoriteInfo);
		}
		return dataInfos;
	}
}
