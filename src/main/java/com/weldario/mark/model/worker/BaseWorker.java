package com.weldario.mark.model.worker;

import android.content.Context;
import android.content.Intent;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.media.ImagePrcessor;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.pluginlib.PluginLameMp3Encoder;

import java.io.File;

/**
 * App side base of the workers: the requests that the app sends to the data service, and the copy
 * of one attachment into a record's cache folder.
 *
 * Requests go out the way the service side's TemplateWorker sends its downloads: an intent with
 * an action and the extras "userid" and "dataid", restricted to this package and handed to
 * startService, so the data service starts if it is not running and gets the intent in
 * onStartCommand.
 */
public class BaseWorker {

	/** Build the mail of a saved record and queue it for sync. */
	public static void broadcastBuildData(String userid, String dataid) {
		sendToDataService("com.weldario.mark.app.data.build", userid, dataid);
	}

	/** Same as broadcastBuildData, but the service waits a moment so that quick edits build once. */
	public static void broadcastDelayBuildData(String userid, String dataid) {
		sendToDataService("com.weldario.mark.app.data.delay_build", userid, dataid);
	}

	/** The record was deleted for good: remove its mail from the mailbox too. */
	public static void broadcastDeleteData(String userid, String dataid) {
		sendToDataService("com.weldario.mark.app.data.delete", userid, dataid);
	}

	/** The record is already queued for sync (SyncManager); sync it now. */
	public static void broadcastManualSyncData(String userid, String dataid) {
		sendToDataService("com.weldario.mark.app.data.manual_sync", userid, dataid);
	}

	/** The record's mail file is missing locally: fetch it again from the mailbox. */
	public static void broadcastPullLostData(String userid, String dataid) {
		sendToDataService("com.weldario.mark.app.data.pull_lost", userid, dataid);
	}

	/** After a login: pull the user's profile (category 1000) first. */
	public static void broadcastPullProfileData(String userid) {
		sendToDataService("com.weldario.mark.app.profile.pull", userid, null);
	}

	/** Reminders changed: the service refreshes the reminder notification. */
	public static void broadcastUpdateNotification() {
		sendToDataService("com.weldario.mark.app.notification.update", null, null);
	}

	private static void sendToDataService(String action, String userid, String dataid) {
		Context context = CommUtils.getContext();
		Intent intent = new Intent();
		intent.setAction(action);
		// Null values are left out, so the service sees a missing extra rather than a null one.
		if (userid != null) {
			intent.putExtra("userid", userid);
		}
		if (dataid != null) {
			intent.putExtra("dataid", dataid);
		}
		// Restricting the intent to this package makes it explicit. Newer Android releases reject
		// startService with an implicit intent.
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * Copies or converts one attachment into destpath and repoints fileInfo at the copy, returning
	 * true only when a new file was written. A file whose folder already contains destpath is left
	 * as it is; a "wav" recording is encoded to mp3; a picture is copied (and shrunk when big, by
	 * level, the number of files of the record); anything else is copied as is.
	 */
	public static Boolean ProcessFile(String destpath, FileInfo fileInfo, int level) {
		// An entry without a file name is skipped and nothing is written.
		if (fileInfo.filename.equals("")) {
			return false;
		}
		// This is a substring test. A file already under destpath is not copied onto itself when a
		// record is processed again.
		if (fileInfo.filepath.contains(destpath)) {
			return false;
		}

		File fromFile = new File(fileInfo.filepath, fileInfo.filename);
		File toFile = new File(destpath, fileInfo.filename);
		if (fileInfo.filetype.equals("wav")) {
			//录音压缩为mp3
			String name = fileInfo.filename;
			// Only the last extension is replaced: "rec.wav" gives "rec.mp3", and "rec" gives
			// "rec.mp3".
			int dot = name.lastIndexOf('.');
			toFile = new File(destpath, (dot < 0 ? name : name.substring(0, dot)) + ".mp3");

			PluginLameMp3Encoder lameMp3Encoder = PluginResource.getInstance().getPluginLameMp3Encoder();
			// mono 16 kHz recordings, as the recorder writes them
			lameMp3Encoder.init(16000, 1, 16000, 16);
			lameMp3Encoder.encodewav2mp3(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
			// The encoder is set up and closed for each file.
			lameMp3Encoder.close();
		} else if (ImagePrcessor.isImg(fileInfo)) {
			// level lets the image copy decide how much to shrink a big picture.
			ImagePrcessor.copyFileToFile(fromFile, toFile, level);
		} else {
			FileUtils.fileChannelCopy(fromFile, toFile);
		}

		// Callers read the path before and after this call to rewrite the old path in textContent.
		// For a wav file the name changes too.
		fileInfo.setFile(toFile.getAbsolutePath());
		return true;
	}
}
