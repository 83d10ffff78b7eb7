package com.weldario.app.unit.compoment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.ResourceManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.util.ArrayList;

/**
 * Exports the current user's notes (diaries, reminders, pictures and card stories) as web pages
 * of the export template (ExportOne, which TemplateWorker installs): one page per note with its
 * pictures copied beside it, and an index.html listing them, newest first, with the template's
 * style folder. They go to a new folder YinjiNote/export/&lt;time&gt; on the device storage. Notes of
 * locked notebooks are not exported.
 */
public class ExportNoteUtils {

	private static final String[] CATEGORIES = {"1001", "1002", "1003", "1009"};
	private static final String TEMPLATE = "ExportOne";

	private final Activity mActivity;
	private ProgressDialog mProgressDialog;

	public ExportNoteUtils(Activity activity) {
		mActivity = activity;
	}

	public void showExportDialog() {
		if (!CommUtils.hasSDCard()) {
			ToastUtil.makeText(mActivity, "没有可用的存储空间，无法导出");
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle("批量导出")
				.setMessage("将全部日记导出为网页文件，保存在手机存储的 YinjiNote/export 目录下。加密笔记本中的日记不会导出。")
				.setPositiveButton("导出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startExport();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void startExport() {
		// Shown before the background work starts, and dismissed on the UI thread once it ends.
		mProgressDialog = ProgressDialog.show(mActivity, null, "正在导出...");
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Each export gets a new folder named by the second it started. Two exports in the
				// same second share a folder.
				final File dir = new File(ResourceManager.YINJINOTE_PATH, "export" + File.separator
						+ CommUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
				final int count = exportTo(dir);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
						showResult(count, dir);
					}
				});
			}
		});
	}

	private void showResult(int count, File dir) {
		String message;
		// -1 means failure, 0 means nothing to export, anything else is the number of notes
		// written.
		if (count < 0) {
			message = "导出失败，请检查存储空间";
		} else if (count == 0) {
			message = "没有可以导出的日记";
		} else {
			message = "已导出 " + count + " 篇日记到：\n" + dir.getAbsolutePath();
		}
		new AlertDialog.Builder(mActivity).setTitle("批量导出").setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Writes the pages; the number of notes written, or -1 when the folder can't be made or the
	 * template can't be had.
	 */
	private int exportTo(File dir) {
		ArrayList<String> categories = new ArrayList<String>();
		for (String category : CATEGORIES) {
			categories.add(category);
		}
		// Without the secret, the notes of locked notebooks are left out.
		ArrayList<DbDataInfo> rows = DataManager.getDbDataByLimit(false, categories, 0, 0, 0, 0);
		// With nothing to export, no folder is made.
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		File template = new File(ResourceManager.EXPORT_TEMPLATE_PATH, TEMPLATE);
		ArrayList<String> templateFiles = new ArrayList<String>();
		templateFiles.add("file://" + new File(template, "index.html").getAbsolutePath());
		// Fails when the template's index.html can't be had, or when the folder can neither be
		// made nor already exists. mkdirs returns false for an existing folder, hence the
		// isDirectory check.
		if (!ResourceManager.getInstance().checkLoadFileList(templateFiles) || (!dir.mkdirs() && !dir.isDirectory())) {
			return -1;
		}
		// Copied before any page is written, so the pages and index find their style beside them.
		copyTree(new File(template, "style"), new File(dir, "style"));
		Document index = page(template, "日记导出");
		Element list = index.getElementById("template_content").appendElement("ul");
		int count = 0;
		// count rises only for rows that resolve to a note, so the page files run 0001.html,
		// 0002.html… with no gaps. Past 9999 the names just grow to five digits.
		for (DbDataInfo row : rows) {
			BaseDataInfo info = DataManager.getDataInfoById(row.dataId);
			if (info == null) {
				continue;
			}
			count++;
			String title = CommUtils.getDateTitle(info.dataTitle, info.dataDescribe);
			if (title.isEmpty()) {
				title = "无标题";
			}
			String time = CommUtils.formatDate(info.createTime, "yyyy-MM-dd HH:mm");
			String fileName = String.format("%04d.html", count);

			Document note = page(template, title);
			Element text = note.getElementById("template_content");
			text.appendElement("h1").text(title);
			text.appendElement("p").addClass("time").text(time);
			Element content = text.appendElement("div").addClass("content");
			// The note's content is parsed as HTML, and script elements are dropped from the
			// exported page.
			content.html(info.dataContent == null ? "" : info.dataContent);
			content.select("script").remove();
			// The pictures must be copied before the page is saved, so the saved page points at
			// the copies.
			copyPictures(content, dir, count);
			FileUtils.saveContentToFile(note.outerHtml(), new File(dir, fileName));

			Element item = list.appendElement("li");
			item.appendElement("a").attr("href", fileName).text(title);
			item.appendElement("span").addClass("time").text("  " + time);
		}
		// The index is written last, after every note page exists.
		FileUtils.saveContentToFile(index.outerHtml(), new File(dir, "index.html"));
		return count;
	}

	/** Copies the note's local pictures into images/ and points the page at the copies. */
	private static void copyPictures(Element content, File dir, int noteNumber) {
		int n = 0;
		for (Element img : content.select("img[src]")) {
			String src = img.attr("src");
			String path = src.startsWith("file://") ? src.substring("file://".length()) : src;
			File picture = new File(path);
			// Only absolute paths to existing files are copied. Remote addresses and missing files
			// keep their original src.
			if (!path.startsWith("/") || !picture.isFile()) {
				continue;
			}
			// Prefixed with the note number and picture number, e.g. "3_2_a.jpg", so same-named
			// pictures from different notes don't overwrite each other.
			String name = noteNumber + "_" + (++n) + "_" + picture.getName();
			File copy = new File(new File(dir, "images"), name);
			copy.getParentFile().mkdirs();
			FileUtils.fileChannelCopy(picture, copy);
			img.attr("src", "images/" + name);
		}
	}

	/** A page of the template with the given title; its text goes into #template_content. */
	private static Document page(File template, String title) {
		// The template is read afresh for each page, so no page inherits another's content.
		Document doc = Jsoup.parse(FileUtils.getFileContent(new File(template, "index.html").getAbsolutePath()));
		doc.title(title);
		return doc;
	}

	private static void copyTree(File from, File to) {
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				copyTree(files[i], target);
			} else {
				// The target folder is made only when a file is copied into it. A missing style
				// folder copies nothing and raises no error.
				to.mkdirs();
				FileUtils.fileChannelCopy(files[i], target);
			}
		}
	}
}
