/*
 * downLoadApk starts a thread that streams the file to a temporary .part file, reporting percent
 * steps to one notification. When the stream ends, it renames the .part file to update.apk, swaps
 * the notification for one that opens the installer, and launches the installer straight away. An
 * IOException at any step replaces the notification with a failure notice.
 */
package com.weldario.app.unit.compoment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK (the address the version check returned) in the background,
 * shows the progress in the notification bar, and opens the installer when it is complete. A
 * failed download is reported in the notification too.
 */
public class ApkDownloadManager {

	/**
	 * Progress, done and failure all post under this one id, so each replaces the last instead of
	 * stacking.
	 */
	private static final int NOTIFY_ID = 0x41504b;
	private static final String CHANNEL_ID = "apk_download";

	private final Context mContext;
	private final NotificationManager mNotificationManager;

	public ApkDownloadManager(Context context) {
		// The application context is kept, so the manager never holds on to an activity.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel. Low importance keeps the frequent progress
		// updates silent.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
		}
	}

	public void downLoadApk(final String url) {
		new Thread("apk-download") {
			@Override
			public void run() {
				try {
					File apk = download(url);
					// The done notification is posted before the installer is started, so the
					// notification is still there if the installer cannot be opened.
					notifyDone(apk);
					install(apk);
				} catch (IOException e) {
					e.printStackTrace();
					notifyFailed();
				}
			}
		}.start();
	}

	private File download(String url) throws IOException {
		// getExternalFilesDir returns null when shared storage is not available. The app's
		// internal files folder is used instead.
		File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(mContext.getFilesDir(), "download");
		}
		dir.mkdirs();
		File apk = new File(dir, "update.apk");
		// Bytes go to the .part file and are only renamed at the end, so update.apk never names a
		// half-written download.
		File part = new File(dir, "update.apk.part");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			// Any status other than 200 throws, which the thread turns into the failure
			// notification.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the size is unknown. Then only the 0% notification
			// is ever shown.
			long total = conn.getContentLength();
			notifyProgress(0);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						// For example, 4096 bytes done of 8192 gives 50. A notification is posted
						// only when the whole percent changes, which caps the updates at about one
						// hundred.
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							notifyProgress(percent);
						}
					}
				}
			} finally {
				// The finally blocks close the streams and the connection even when reading or
				// writing fails.
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		if (apk.exists()) {
			// Any earlier update.apk is deleted first, because renameTo may fail when the target
			// already exists.
			apk.delete();
		}
		if (!part.renameTo(apk)) {
			throw new IOException("cannot move " + part);
		}
		return apk;
	}

	private Notification.Builder builder() {
		// The channel constructor exists only from API 26, so older versions use the plain
		// builder.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(mContext, CHANNEL_ID)
				: new Notification.Builder(mContext);
		return builder.setContentTitle("版本更新").setWhen(System.currentTimeMillis());
	}

	private void notifyProgress(int percent) {
		Notification notification = builder()
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentText("正在下载 " + percent + "%")
				.setProgress(100, percent, false)
				.setOngoing(true)
				.build();
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	private void notifyDone(File apk) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			// FLAG_IMMUTABLE exists from API 23. Below that, only FLAG_UPDATE_CURRENT is passed.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getActivity(mContext, 0, installIntent(apk), flags);
		Notification notification = builder()
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentText("下载完成，点击安装")
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	private void notifyFailed() {
		Notification notification = builder()
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentText("下载失败，请稍后重试")
				.setAutoCancel(true)
				.build();
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	private Intent installIntent(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** Opens the installer; without one, the notification still offers the file. */
	private void install(File apk) {
		try {
			mContext.startActivity(installIntent(apk));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
