package com.weldario.mark.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.Const;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.PullInfo;
import com.weldario.mark.model.entity.ReturnInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.service.manager.DBManager;
import com.weldario.mark.service.manager.MailManager;
import com.weldario.mark.service.manager.PullManager;
import com.weldario.mark.service.manager.SyncManager;
import com.weldario.mark.service.manager.UserManager;
import com.weldario.mark.service.worker.TemplateWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The background service of the app: pulls the user's records from the server and the mailbox,
 * syncs the local changes back (PullManager, SyncManager), builds the records' mails, and
 * downloads fonts, templates and themes into ResourceManager's folders.
 *
 * Screens bind it and call DataBinder; the app's workers send it intents (startService with an
 * action and the extras "userid" and "dataid", see model BaseWorker and the TemplateWorkers). The
 * intents are handled on AsyncTaskUtils threads; results go out as broadcasts: the pull and sync ones of
 * PullManager and SyncManager (com.weldario.mark.service.data_pull, data_sync) and the download
 * progress that DownLoadFont and DownLoadTemplate listen for. The service works for the app's
 * current user (model UserManager); requests for another user are dropped.
 */
public class DataService extends Service {

	private static final String TAG = "DataService";

	/**
	 * Folder the font zips are downloaded from (&lt;folder&gt;/&lt;name&gt;.zip); the Java system
	 * property story.font.url overrides it.
	 */
	private static final String FONT_URL = System.getProperty("story.font.url", "https://www.notes.example/SdkFont");

	/** How long a delayed build waits for further edits of the same record. */
	private static final int DELAY_BUILD_MSEC = 3000;

	/**
	 * One client for every download, so OkHttp's connection pool and threads are shared.
	 */
	private static final OkHttpClient httpClient = new OkHttpClient();

	private final DataBinder binder = new DataBinder();

	/** The pull and sync managers of the current user, by user id. */
	private final HashMap<String, Session> sessions = new HashMap<String, Session>();

	/** The latest delayed build request of each record. */
	private final HashMap<String, Object> delayedBuilds = new HashMap<String, Object>();

	/**
	 * userInfo is kept so getSession can tell, by identity, when the app has loaded the user anew.
	 */
	private static class Session {
		UserInfo userInfo;
		PullManager pullManager;
		SyncManager syncManager;
	}

	/**
	 * What the screens call (DataCheckConnectionNote.dataBinder). checkPullDataNum and
	 * doPullAndSyncData block (the screens call them from a worker thread); the others return at
	 * once. All report through the pull and sync broadcasts.
	 */
	public class DataBinder extends Binder {

		/**
		 * The user is current in the app: the service gets ready to pull and sync for it. The
		 * account and its password come from the app's UserManager.
		 */
		public void userLogin(String userid, String password) throws RemoteException {
			getSession(userid);
		}

		/**
		 * Asks the server for new versions of the account's records, queues them and returns how
		 * many records wait to be pulled; 0 for the device user or another user. Blocking.
		 */
		public int checkPullDataNum(String userid) throws RemoteException {
			Session session = getSession(userid);
			// While a pull runs the queue is not refreshed and 0 is reported.
			if (session == null || UserManager.getInstance().isDidUser(userid) || session.pullManager.isPulling) {
				return 0;
			}
			try {
				session.pullManager.checkPullVersionFromNet();
			} catch (Exception e) {
				CommLog.e(TAG, "checkPullDataNum: " + e);
				return 0;
			}
			return session.pullManager.getDbPullDataList().size();
		}

		/**
		 * Pulls (an account only) and then syncs, with the end broadcast of each. Blocking.
		 */
		public void doPullAndSyncData(String userid) throws RemoteException {
			// For a user that is not current, getSession gives null and nothing happens.
			pullAndSync(getSession(userid));
		}

		/**
		 * The pull and sync that the app starts by itself: only on Wi-Fi. Without Wi-Fi the pull
		 * ends at once with a failure broadcast (-101).
		 */
		public void doAutoPullAndSyncData(final String userid) throws RemoteException {
			// Runs on a worker thread so the binder call returns at once.
			AsyncTaskUtils.execute(new Runnable() {
				@Override
				public void run() {
					Session session = getSession(userid);
					if (session == null) {
						return;
					}
					if (session.pullManager.canDoAutoPullData()) {
						pullAndSync(session);
					} else {
						session.pullManager.endPullDataBroadCast(new ReturnInfo(-101, "没有连接WiFi"));
					}
				}
			});
		}

		/**
		 * Nothing to stop: the location of a note is read from the last known fix when it is
		 * needed (LocationManager), the service keeps no location updates running.
		 */
		public void stopLocation() throws RemoteException {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// the default templates and themes from the assets, and the update check of the installed ones
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				TemplateWorker.loadDefaultTemplate(DataService.this);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; such starts,
		// and intents without an action, do nothing.
		if (intent != null && intent.getAction() != null) {
			AsyncTaskUtils.execute(new Runnable() {
				@Override
				public void run() {
					handleIntent(intent);
				}
			});
		}
		// The service is restarted after being killed, but intents that were being handled are not
		// handed in again.
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {
		String userid = intent.getStringExtra("userid");
		String dataid = intent.getStringExtra("dataid");
		// Actions not listed here are ignored.
		switch (intent.getAction()) {
			case "com.weldario.mark.app.font.download":
				// fontName must be set; downloadFont reads it without a null check.
				downloadFont(intent.getStringExtra("fontName"));
				break;
			case "com.weldario.mark.app.template.download":
				TemplateInfo templateInfo = (TemplateInfo) intent.getSerializableExtra("templateInfo");
				if (templateInfo == null) {
					// DownLoadTemplate sends the zip's name and address only
					templateInfo = new TemplateInfo();
					// templateName must be set in this case. replace drops every ".zip" in the
					// name, e.g. "letter.zip" gives "letter".
					templateInfo.protocol_name = intent.getStringExtra("templateName").replace(".zip", "");
					templateInfo.down_url = intent.getStringExtra("templateUrl");
				}
				downloadTemplate(templateInfo);
				break;
			case "com.weldario.mark.app.theme.download":
				downloadTheme(intent.getStringExtra("BaseName"), intent.getStringExtra("ThemeName"),
						intent.getStringExtra("ThemeUrl"));
				break;
			case "com.weldario.mark.app.theme_js.download":
				// No progress listener and no broadcast: the result is only the file
				// THEME_PATH/BaseJsName/ThemeJsName.
				download(intent.getStringExtra("ThemeJsUrl"), new File(ResourceManager.THEME_PATH + File.separator
						+ intent.getStringExtra("BaseJsName"), intent.getStringExtra("ThemeJsName")), null);
				break;
			case "com.weldario.mark.app.favtemplate.download":
				downloadFavoriteTemplate(intent.getStringExtra("FavoriteTemplateName"),
						intent.getStringExtra("FavoriteTemplateFile"), intent.getStringExtra("FavoriteTemplateUrl"));
				break;
			case "com.weldario.mark.app.data.build":
				// userid and dataid are read for every action but used only by the data ones.
				buildData(getSession(userid), dataid);
				break;
			case "com.weldario.mark.app.data.delay_build":
				// Sleeps on this worker thread for DELAY_BUILD_MSEC before building.
				delayBuildData(userid, dataid);
				break;
			case "com.weldario.mark.app.data.delete":
				deleteData(getSession(userid), dataid);
				break;
			case "com.weldario.mark.app.data.manual_sync":
				syncData(getSession(userid));
				break;
			case "com.weldario.mark.app.data.pull_lost":
				pullLostData(getSession(userid), dataid);
				break;
			case "com.weldario.mark.app.profile.pull":
				pullProfileData(getSession(userid));
				break;
			case "com.weldario.mark.app.notification.update":
				// RemindManager sets the reminders' alarms itself; the service shows no
				// notification of its own to refresh.
				break;
		}
	}

	/**
	 * The pull and sync managers of userid when it is the app's current user, else null. They
	 * are made again when the app has loaded the user anew (another UserInfo object).
	 */
	private synchronized Session getSession(String userid) {
		// The model side's UserManager, named in full because the imported one is the service's.
		// Called from binder and worker threads, hence synchronized.
		UserInfo userInfo = com.weldario.mark.model.manager.UserManager.getInstance().getUserInfo();
		if (userid == null || !userid.equals(userInfo.userid)) {
			return null;
		}
		Session session = sessions.get(userid);
		// Compared by identity, not id: a reloaded user gets fresh managers, replacing the old
		// session under the same id.
		if (session == null || session.userInfo != userInfo) {
			session = new Session();
			session.userInfo = userInfo;
			session.pullManager = new PullManager(this, userInfo);
			session.syncManager = new SyncManager(this, userInfo);
			sessions.put(userid, session);
		}
		return session;
	}

	/********** pull and sync **********/

	/**
	 * The device user has no account on the server, so only its sync runs (the feedback it
	 * writes goes out with the feedback account).
	 */
	private void pullAndSync(Session session) {
		if (session == null) {
			return;
		}
		// The device user gets no pull and so no pull end broadcast; its sync still runs.
		if (!UserManager.getInstance().isDidUser(session.userInfo.userid)) {
			session.pullManager.endPullDataBroadCast(session.pullManager.doPullData());
		}
		// The sync runs whether or not the pull succeeded.
		syncData(session);
	}

	private void syncData(Session session) {
		if (session == null) {
			return;
		}
		session.syncManager.endSyncDataBroadCast(session.syncManager.doSyncData());
	}

	/**
	 * Fetches again the mail of a record whose mail file is missing, with its folder from the
	 * server.
	 */
	private void pullLostData(Session session, String dataid) {
		if (session == null || UserManager.getInstance().isDidUser(session.userInfo.userid)
				|| !session.pullManager.canDoPullData()) {
			return;
		}
		PullInfo pullInfo = session.pullManager.getPullInfoBySubject(dataid);
		session.pullManager.pullSingleData(pullInfo);
	}

	/**
	 * After a login: queues the account's records from the server and pulls its profile
	 * (category 1000) at once; the other records wait for the next pull.
	 */
	private void pullProfileData(Session session) {
		if (session == null || UserManager.getInstance().isDidUser(session.userInfo.userid)
				|| !session.pullManager.canDoPullData()) {
			return;
		}
		try {
			session.pullManager.checkPullVersionFromNet();
		} catch (Exception e) {
			CommLog.e(TAG, "pullProfileData: " + e);
			return;
		}
		for (PullInfo pullInfo : session.pullManager.getDbPullDataList()) {
			// The literal comes first so a record without a category is skipped rather than
			// throwing.
			if ("1000".equals(pullInfo.getCategoryIdBydataId())) {
				session.pullManager.pullSingleData(pullInfo);
			}
		}
	}

	/********** building and deleting records **********/

	/**
	 * Writes the saved record's mail file and queues the record for sync ("2001").
	 */
	private void buildData(Session session, String dataid) {
		if (session == null) {
			return;
		}
		UserInfo userInfo = session.userInfo;
		DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
		DbDataInfo dbDataInfo = dbManager.getDataDAO(userInfo.userid).findDataById(dataid);
		if (dbDataInfo == null) {
			return;
		}
		// An existing mailPath is kept, so the same mail file is rewritten on every build.
		if (dbDataInfo.mailPath == null || dbDataInfo.mailPath.isEmpty()) {
			dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
		}
		// The mail file is written before the record is queued, so the sync finds it in place.
		new MailManager(userInfo).saveDbInfoToMail(dbDataInfo, new UserMailConfig(userInfo.getMailUserInfo()));
		session.syncManager.syncRecord(dbDataInfo);
	}

	/**
	 * Builds the record after DELAY_BUILD_MSEC, unless another delayed build of it came in
	 * meanwhile (that one builds instead).
	 */
	private void delayBuildData(String userid, String dataid) {
		// A fresh object per request acts as a token; identity tells whether a newer request
		// replaced it. Example: edits at 0 s and 1 s; the first wakes at 3 s, finds the second's
		// token and returns; the second builds at 4 s.
		Object request = new Object();
		synchronized (delayedBuilds) {
			delayedBuilds.put(dataid, request);
		}
		// Sleeps outside the lock so later requests can register meanwhile.
		CommUtils.SleepMsec(DELAY_BUILD_MSEC);
		synchronized (delayedBuilds) {
			if (delayedBuilds.get(dataid) != request) {
				return;
			}
			// Removed before building so the next request starts fresh; the build runs outside the
			// lock and does not hold up new registrations.
			delayedBuilds.remove(dataid);
		}
		// The user is checked after the wait: if another user became current meanwhile, nothing is
		// built.
		buildData(getSession(userid), dataid);
	}

	/**
	 * The record was deleted for good: its mail is queued for deletion from the mailbox ("2003").
	 * SyncManager turns the record's queued tasks into a delete, so one is queued first when there
	 * is none.
	 */
	private void deleteData(Session session, String dataid) {
		if (session == null) {
			return;
		}
		// A placeholder task holding only dataId is queued first, so syncDelRecord has a task to
		// turn into the delete.
		if (session.syncManager.getSyncInfoById(dataid) == null) {
			DbDataInfo dbDataInfo = new DbDataInfo();
			dbDataInfo.dataId = dataid;
			session.syncManager.syncRecord(dbDataInfo);
		}
		session.syncManager.syncDelRecord(dataid);
	}

	/********** downloads **********/

	/**
	 * Progress of a download, 1 to 99.
	 */
	private interface ProgressListener {
		void onProgress(int progress);
	}

	/**
	 * Font &lt;name&gt;.zip from FONT_URL into Const.FONT_PATH, unzipped there. Progress goes out as
	 * com.weldario.mark.app.download_progress with "tag" (&lt;name&gt;.ttf) and "progress": 1 to 99
	 * while loading, 100 when unzipped, -2 on failure.
	 */
	private void downloadFont(String fontName) {
		// Every "zip" in the name is replaced, e.g. "kai.zip" gives tag "kai.ttf".
		final String tag = fontName.replace("zip", "ttf");
		File zip = new File(Const.FONT_PATH, fontName);
		// The unzip in the condition runs only after a successful download; failure of either
		// gives -2.
		boolean done = download(FONT_URL + "/" + fontName, zip, new ProgressListener() {
			@Override
			public void onProgress(int progress) {
				sendFontProgress(tag, progress);
			}
		}) && ZipFileProcess.unZip(zip, Const.FONT_PATH);
		// Loading progress stops at 99, so listeners see 100 only once the zip is unpacked.
		sendFontProgress(tag, done ? 100 : -2);
	}

	private void sendFontProgress(String tag, int progress) {
		Intent intent = new Intent("com.weldario.mark.app.download_progress");
		intent.putExtra("tag", tag);
		intent.putExtra("progress", progress);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Note template into TEMPLATE_ZIP_PATH/&lt;protocol_name&gt;.zip, installed into
	 * TEMPLATE_PATH/&lt;protocol_name&gt;. Progress goes out as
	 * com.weldario.mark.app.download_progress_template with "templateName"
	 * (&lt;protocol_name&gt;.zip) and "progress_template" (1 to 99, 100 when installed, -2 on
	 * failure).
	 */
	private void downloadTemplate(TemplateInfo templateInfo) {
		final String zipName = templateInfo.protocol_name + ".zip";
		boolean done = download(templateInfo.down_url, new File(ResourceManager.TEMPLATE_ZIP_PATH, zipName),
				new ProgressListener() {
					@Override
					public void onProgress(int progress) {
						sendTemplateProgress(zipName, progress);
					}
				});
		if (done) {
			TemplateWorker.installNoteTemplate(templateInfo);
			// Success is judged by the installed index.html, not by the download alone.
			done = new File(ResourceManager.TEMPLATE_PATH + File.separator + templateInfo.protocol_name, "index.html").exists();
		}
		sendTemplateProgress(zipName, done ? 100 : -2);
	}

	/**
	 * Letter paper of a theme into THEME_ZIP_PATH/&lt;themeId&gt;/&lt;letterPaper&gt;.zip, installed into
	 * THEME_PATH/&lt;themeId&gt;/&lt;letterPaper&gt;. Progress goes out like a template's, with
	 * "templateName" &lt;letterPaper&gt;.zip.
	 */
	private void downloadTheme(String themeId, String letterPaper, String url) {
		final String zipName = letterPaper + ".zip";
		boolean done = download(url, new File(ResourceManager.THEME_ZIP_PATH + File.separator + themeId, zipName),
				new ProgressListener() {
					@Override
					public void onProgress(int progress) {
						sendTemplateProgress(zipName, progress);
					}
				});
		if (done) {
			TemplateWorker.installThemeTemplate(themeId, letterPaper);
			done = new File(ResourceManager.THEME_PATH + File.separator + themeId + File.separator + letterPaper,
					"index.html").exists();
		}
		sendTemplateProgress(zipName, done ? 100 : -2);
	}

	private void sendTemplateProgress(String zipName, int progress) {
		Intent intent = new Intent("com.weldario.mark.app.download_progress_template");
		intent.putExtra("templateName", zipName);
		intent.putExtra("progress_template", progress);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Collection template into TEMPLATE_ZIP_PATH/&lt;fileName&gt;, unzipped into
	 * COLLECTION_TEMPLATE_PATH/&lt;templateId&gt;.
	 */
	private void downloadFavoriteTemplate(String templateId, String fileName, String url) {
		File zip = new File(ResourceManager.TEMPLATE_ZIP_PATH, fileName);
		// No progress and no broadcast; a failed download leaves nothing unzipped.
		if (download(url, zip, null)) {
			ZipFileProcess.unZip(zip, ResourceManager.COLLECTION_TEMPLATE_PATH + File.separator + templateId);
		}
	}

	/**
	 * Fetches url into file, through file.tmp so that a broken download leaves no partial file.
	 * listener (may be null) gets the progress while the size is known.
	 * @return false when the request fails or the server answers with an error
	 */
	private boolean download(String url, File file, ProgressListener listener) {
		File tmpFile = new File(file.getPath() + ".tmp");
		Response response = null;
		try {
			response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				CommLog.e(TAG, "download " + url + ": " + response.code());
				return false;
			}
			// The mkdirs result is ignored: a folder that cannot be made surfaces as an
			// IOException from FileOutputStream below.
			file.getParentFile().mkdirs();
			// -1 when the server sends no length; then no progress is reported.
			long total = body.contentLength();
			long loaded = 0;
			int lastProgress = 0;
			InputStream in = body.byteStream();
			OutputStream out = new FileOutputStream(tmpFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					loaded += len;
					if (listener != null && total > 0) {
						// Example: 512 of 2048 bytes gives 25. Under 1% still gives 1, and the top
						// is 99, leaving 100 for the finished install.
						int progress = (int) Math.max(1, Math.min(99, loaded * 100 / total));
						// Only changes are sent, so at most 99 progress calls per download.
						if (progress != lastProgress) {
							lastProgress = progress;
							listener.onProgress(progress);
						}
					}
				}
			} finally {
				// The stream must be closed before the rename; the input is released by
				// response.close below.
				out.close();
			}
			// Renaming onto an existing file can fail, so the old file is deleted and the rename
			// tried again; if both fail the result is false and the .tmp file stays.
			return tmpFile.renameTo(file) || (file.delete() && tmpFile.renameTo(file));
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: an address that is not a URL
			CommLog.e(TAG, "download " + url + ": " + e);
			// Drops the partial .tmp file so a later download starts clean.
			tmpFile.delete();
			return false;
		} finally {
			if (response != null) {
				// Closing the response releases its body and the connection.
				response.close();
			}
		}
	}
}
