package com.weldario.webeditor.downloadmanager;

import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the templates of the template grids (TemplateSelectActivity, TemplateDetailActivity)
 * from the addresses of the server's template list, and keeps each one's DownloadInfo. A note
 * template goes to TEMPLATE_ZIP_PATH/&lt;protocol_name&gt;.zip and is unpacked into
 * TEMPLATE_PATH/&lt;protocol_name&gt;; a theme's letter paper (isTheme) to
 * THEME_ZIP_PATH/&lt;theme_id&gt;/&lt;protocol_name&gt;.zip and THEME_PATH/&lt;theme_id&gt;/&lt;protocol_name&gt;,
 * with the theme's theme.js when it is missing. The template's thumbnail is saved as its
 * thumbnail.jpg when the zip has none, and its info.json is written last.
 * <p>
 * A template whose lock is set (anything but "0" or empty) is never downloaded: it stays in state
 * 6, or 7 when it is on the device already. Only a new list from the server (after the account
 * is bound, see ShareTemplateLock) unlocks it; the callers then clear downloadInfoMap.
 * <p>
 * Observers are told from the download's thread.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	/**
	 * The values are the numbers getState reports to the grids.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_WAITING = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_UNPACKING = 3;
	private static final int STATE_DOWNLOADED = 4;
	private static final int STATE_LOCKED = 6;
	private static final int STATE_LOCKED_ON_DEVICE = 7;

	/**
	 * Follows the template grid's changes of download state and progress.
	 */
	public interface DownloadObserver {
		void onDownloadStateChange(DownloadInfo downloadInfo);

		void onDownloadProgressChange(DownloadInfo downloadInfo);
	}

	/** Whether the grid shows a theme's letter papers (set by TemplateSelectActivity). */
	public static boolean isTheme = false;

	private static DownloadManager instance;

	/** The templates' DownloadInfos by id; cleared when a new list is shown. */
	public Map<Integer, DownloadInfo> downloadInfoMap = new ConcurrentHashMap<Integer, DownloadInfo>();

	/**
	 * The download thread goes through the list while the screens register and unregister; an
	 * observer removed during a notice may still get that notice.
	 */
	private final List<DownloadObserver> observers = new CopyOnWriteArrayList<DownloadObserver>();
	private final OkHttpClient client = new OkHttpClient();

	private DownloadManager() {
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public void registerDownloadObserver(DownloadObserver observer) {
		// Duplicates are refused, so each observer hears of a change once.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterDownloadObserver(DownloadObserver observer) {
		observers.remove(observer);
	}

	/**
	 * The template's DownloadInfo, or null when it has none yet.
	 */
	public DownloadInfo getDownloadInfo(TemplateInfo templateInfo) {
		return downloadInfoMap.get(templateInfo.protocol_name.hashCode());
	}

	/**
	 * The template's DownloadInfo; a new one (of the grid's kind, see isTheme) when it has none,
	 * in the state the device and the template's lock give.
	 */
	public synchronized DownloadInfo initInfo(TemplateInfo templateInfo) {
		DownloadInfo info = getDownloadInfo(templateInfo);
		if (info == null) {
			// isTheme is read only here; a template keeps the kind it got first until
			// downloadInfoMap is cleared.
			info = new DownloadInfo(templateInfo, isTheme);
			info.state = restingState(info);
			downloadInfoMap.put(info.getId(), info);
		}
		return info;
	}

	/**
	 * Starts the template's download in the background, unless it is running already, is on the
	 * device, or is locked; the last two only report their state.
	 */
	public synchronized void download(TemplateInfo templateInfo) {
		final DownloadInfo info = initInfo(templateInfo);
		// A download in progress is never started a second time; synchronized keeps two taps from
		// both getting past this check.
		if (info.state == STATE_WAITING || info.state == STATE_DOWNLOADING || info.state == STATE_UNPACKING) {
			return;
		}
		// Read again from the disk, so a template whose files were removed since can be downloaded
		// again.
		info.state = restingState(info);
		if (info.state != STATE_NONE) {
			notifyState(info);
			return;
		}
		// Set before the task is queued, so a tap while it waits returns above.
		info.state = STATE_WAITING;
		// A retry shows its progress from 0 again.
		info.currentLength = 0;
		notifyState(info);
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				install(info);
			}
		});
	}

	/** The folder a template is installed in. */
	static File folder(TemplateInfo templateInfo, boolean theme) {
		return theme
				? new File(ResourceManager.THEME_PATH + File.separator + templateInfo.theme_id, templateInfo.protocol_name)
				: new File(ResourceManager.TEMPLATE_PATH, templateInfo.protocol_name);
	}

	/** 6 or 7 for a locked template, else 4 when it is on the device and 0 when not. */
	private static int restingState(DownloadInfo info) {
		// Only index.html marks a template as installed; a folder without it counts as not on the
		// device.
		boolean onDevice = new File(folder(info.template, info.theme), "index.html").exists();
		String lock = info.template.lock;
		// null, "" and "0" mean unlocked; any other value, e.g. "1", locks it.
		if (lock != null && !lock.isEmpty() && !"0".equals(lock)) {
			return onDevice ? STATE_LOCKED_ON_DEVICE : STATE_LOCKED;
		}
		return onDevice ? STATE_DOWNLOADED : STATE_NONE;
	}

	private void install(DownloadInfo info) {
		TemplateInfo template = info.template;
		File folder = folder(template, info.theme);
		File zip = info.theme
				? new File(ResourceManager.THEME_ZIP_PATH + File.separator + template.theme_id, template.protocol_name + ".zip")
				: new File(ResourceManager.TEMPLATE_ZIP_PATH, template.protocol_name + ".zip");
		info.state = STATE_DOWNLOADING;
		notifyState(info);
		boolean done = fetch(template.down_url, zip, info);
		if (done) {
			info.state = STATE_UNPACKING;
			notifyState(info);
			// The zip is unpacked only after fetch has renamed the whole file into place.
			done = ZipFileProcess.unZip(zip, folder.getAbsolutePath());
		}
		if (done) {
			// theme.js lies one level above the paper's folder, in THEME_PATH/theme_id, shared by
			// all the theme's papers.
			File themeJs = new File(folder.getParentFile(), "theme.js");
			if (info.theme && !themeJs.exists() && template.down_js != null && !template.down_js.isEmpty()) {
				// Fetched with no info, so there is no progress, and a failure doesn't fail the
				// install.
				fetch(template.down_js, themeJs, null);
			}
			File thumbnail = new File(folder, "thumbnail.jpg");
			// The zip's own thumbnail wins; a failed thumbnail fetch is ignored.
			if (!thumbnail.exists() && template.thumbnail_url != null && !template.thumbnail_url.isEmpty()) {
				fetch(template.thumbnail_url, thumbnail, null);
			}
			TemplateManager.initTemplateJsonFile(template);
			// Success rests on index.html: a zip that unpacks without one ends in state 0.
			done = new File(folder, "index.html").exists();
		}
		// A failure goes back to 0, not to a locked state, so download can be tapped again.
		info.state = done ? STATE_DOWNLOADED : STATE_NONE;
		if (!done) {
			CommUtils.showToast("下载失败，请稍后重试");
		}
		notifyState(info);
	}

	/**
	 * Fetches url into file (replacing it, through file.tmp). With an info, its lengths follow the
	 * download and the observers are told of each new percent.
	 */
	private boolean fetch(String url, File file, DownloadInfo info) {
		// The download goes to file.tmp first, so an existing file is replaced only by a complete
		// download.
		File tmp = new File(file.getPath() + ".tmp");
		Response response = null;
		try {
			response = client.newCall(new Request.Builder().url(url).build()).execute();
			ResponseBody body = response.body();
			// The early return still closes the response in the finally below.
			if (!response.isSuccessful() || body == null) {
				CommLog.e(TAG, "download " + url + ": " + response.code());
				return false;
			}
			// The zip's folder, e.g. THEME_ZIP_PATH/theme_id, may not exist yet.
			file.getParentFile().mkdirs();
			long total = body.contentLength();
			if (info != null) {
				// contentLength is -1 when the server gives no length; the template's size from
				// the list is used then, or 0.
				info.size = total > 0 ? total : parseSize(info.template.size);
			}
			InputStream in = body.byteStream();
			OutputStream out = new FileOutputStream(tmp);
			long loaded = 0;
			int percent = -1;
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					loaded += len;
					if (info != null) {
						info.currentLength = loaded;
						// The multiplication is done in long: 3,500,000 of 7,000,000 bytes gives
						// 50. Notices go out only when the percent changes.
						int now = info.size > 0 ? (int) (loaded * 100 / info.size) : 0;
						if (now != percent) {
							percent = now;
							notifyProgress(info);
						}
					}
				}
			} finally {
				out.close();
			}
			// When no size was known, the size becomes the bytes received, once they are all in.
			if (info != null && info.size <= 0) {
				info.size = loaded;
			}
			// The old file is removed first, since renameTo may fail when the target exists.
			file.delete();
			return tmp.renameTo(file);
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: an address that is not a URL
			CommLog.e(TAG, "download " + url + ": " + e);
			// A partial .tmp is removed after an error on the read or write.
			tmp.delete();
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * The template's size text in bytes; null or anything not a number gives 0 (Long.parseLong
	 * throws NumberFormatException for null too).
	 */
	private static long parseSize(String size) {
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void notifyState(DownloadInfo info) {
		for (DownloadObserver observer : observers) {
			observer.onDownloadStateChange(info);
		}
	}

	private void notifyProgress(DownloadInfo info) {
		for (DownloadObserver observer : observers) {
			observer.onDownloadProgressChange(info);
		}
	}
}
