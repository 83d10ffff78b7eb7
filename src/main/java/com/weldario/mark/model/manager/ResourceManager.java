package com.weldario.mark.model.manager;

import android.content.Context;
import android.os.Environment;

import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.Const;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.worker.TemplateWorker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Where the app keeps its resources: templates, themes, fonts, the editor's scripts, css and
 * images, notebook covers. All folders lie in the app's internal files folder, the folder of
 * Const.FONT_PATH; only YINJINOTE_PATH, where pictures are saved for the user, lies on the
 * external storage. init sets the paths when the application starts (CommUtils.initUitls) and
 * copies the bundled editor files from the assets: assets/script/* into SCRIPT_PATH and
 * assets/web/* (editor.css, theme_editor.css, btn_cut.png, btn_delete.png, play_audio.png) into
 * the folder of the WEB_*_PATH files.
 */
public class ResourceManager {

	/**
	 * Tag of this class's log lines.
	 */
	private static final String TAG = "ResourceManager";

	private static ResourceManager instance;

	/** The app's files folder: voice recordings and picked pictures. */
	public static String FILES_ABSOLUTE_PATH;

	/** Editor fonts (def.ttf, young.ttf, kai.ttf, xingkai.ttf); the same as Const.FONT_PATH. */
	public static String FONT_PATH;

	/** Editor and viewer scripts (web_edit_v3.10.js, jquery-1.11.3.min.js, base.css, ...). */
	public static String SCRIPT_PATH;

	/** Css and images that the editor's html links by file:// path. */
	public static String WEB_CSS_PATH;
	public static String WEB_THEME_CSS_PATH;
	public static String WEB_CUT_PATH;
	public static String WEB_DELETE_PATH;
	public static String WEB_PLAY_AUDIO_PATH;

	/** Note templates, one folder per protocol_name with index.html and info.json. */
	public static String TEMPLATE_PATH;

	/** Zip files of note, collection, story and card templates: &lt;name&gt;.zip. */
	public static String TEMPLATE_ZIP_PATH;

	/** Themes: &lt;theme_id&gt;/theme.js and &lt;theme_id&gt;/&lt;letter_paper&gt;/index.html. */
	public static String THEME_PATH;

	/** Zip files of the theme templates: &lt;theme_id&gt;/&lt;letter_paper&gt;.zip. */
	public static String THEME_ZIP_PATH;

	/** Templates of collections (favorites), of picture stories, of cards and of exports. */
	public static String COLLECTION_TEMPLATE_PATH;
	public static String CARDSTORY_TEMPLATE_PATH;
	public static String CARD_TEMPLATE_PATH;
	public static String EXPORT_TEMPLATE_PATH;

	/** Notebook covers; the built-in ones are NOTEBOOK_COVER_LIST, indexed by a cover's resourceId. */
	public static String NOTEBOOK_COVER_PATH;
	public static final String[] NOTEBOOK_COVER_LIST = {"cover_default.png"};

	/** Pictures the user saves from the picture viewer. */
	public static String YINJINOTE_PATH;

	private static String WEB_PATH;

	private ResourceManager() {
	}

	/**
	 * Created on first use; synchronized so two threads never make two instances.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	/**
	 * Sets every path for the given application, creates the folders and copies the bundled
	 * editor files that are not there yet. Called by CommUtils.initUitls after Const.FONT_PATH.
	 */
	public static void init(Context context) {
		File root = context.getFilesDir();
		FILES_ABSOLUTE_PATH = root.getAbsolutePath();
		// Const.FONT_PATH must already be set here, as the fonts folder is created from it below.
		FONT_PATH = Const.FONT_PATH;
		SCRIPT_PATH = path(root, "script");
		WEB_PATH = path(root, "web");
		WEB_CSS_PATH = WEB_PATH + File.separator + "editor.css";
		WEB_THEME_CSS_PATH = WEB_PATH + File.separator + "theme_editor.css";
		WEB_CUT_PATH = WEB_PATH + File.separator + "btn_cut.png";
		WEB_DELETE_PATH = WEB_PATH + File.separator + "btn_delete.png";
		WEB_PLAY_AUDIO_PATH = WEB_PATH + File.separator + "play_audio.png";
		TEMPLATE_PATH = path(root, "template");
		TEMPLATE_ZIP_PATH = path(root, "template_zip");
		THEME_PATH = path(root, "theme");
		THEME_ZIP_PATH = path(root, "theme_zip");
		COLLECTION_TEMPLATE_PATH = path(root, "collection_template");
		CARDSTORY_TEMPLATE_PATH = path(root, "story_template");
		CARD_TEMPLATE_PATH = path(root, "card_template");
		EXPORT_TEMPLATE_PATH = path(root, "export_template");
		NOTEBOOK_COVER_PATH = path(root, "notebook_cover");
		// The path is set even without external storage, but the folder is only made when
		// CommUtils.hasSDCard says there is one.
		YINJINOTE_PATH = new File(Environment.getExternalStorageDirectory(), "YinjiNote").getAbsolutePath();
		if (CommUtils.hasSDCard()) {
			new File(YINJINOTE_PATH).mkdirs();
		}
		new File(FONT_PATH).mkdirs();
		instance = null;

		CommUtils.copyFiles2Assets(context, "script", SCRIPT_PATH, false);
		CommUtils.copyFiles2Assets(context, "web", WEB_PATH, false);
	}

	/**
	 * Creates the folder as a side effect and returns its absolute path even when mkdirs fails.
	 */
	private static String path(File root, String name) {
		File dir = new File(root, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Restores the listed files ("file://" + absolute path) that a page failed to load: scripts,
	 * css and images from the assets, templates from their zip files or the bundled zips (a theme
	 * template through TemplateWorker.checkThemeTemplate). Nothing is downloaded.
	 * @return true when every listed file exists afterwards
	 */
	public boolean checkLoadFileList(ArrayList<String> loadFileList) {
		boolean allLoaded = true;
		for (String url : loadFileList) {
			String filePath = url.startsWith("file://") ? url.substring("file://".length()) : url;
			File file = new File(filePath);
			if (!file.exists()) {
				recover(filePath);
			}
			// Checked again because recover reports nothing; this check alone decides the result.
			if (!file.exists()) {
				CommLog.e(TAG, "checkLoadFileList: cannot restore " + filePath);
				allLoaded = false;
			}
		}
		return allLoaded;
	}

	private void recover(String filePath) {
		Context context = CommUtils.getContext();
		String name;
		// Scripts and web files match at any depth; the template roots need a folder below them
		// (firstFolder), so a file lying directly in a template root is never restored.
		if ((name = subPath(SCRIPT_PATH, filePath)) != null) {
			CommUtils.copyFiles2Assets(context, "script/" + name, filePath, false);
		} else if ((name = subPath(WEB_PATH, filePath)) != null) {
			CommUtils.copyFiles2Assets(context, "web/" + name, filePath, false);
		} else if ((name = firstFolder(TEMPLATE_PATH, filePath)) != null) {
			TemplateManager.recoverNoteTemplateLocally(name);
		} else if ((name = firstFolder(COLLECTION_TEMPLATE_PATH, filePath)) != null) {
			restoreTemplate(name, "collection_template/", COLLECTION_TEMPLATE_PATH);
		} else if ((name = firstFolder(CARDSTORY_TEMPLATE_PATH, filePath)) != null) {
			restoreTemplate(name, "story_template/", CARDSTORY_TEMPLATE_PATH);
		} else if ((name = firstFolder(CARD_TEMPLATE_PATH, filePath)) != null) {
			restoreTemplate(name, "card_template/", CARD_TEMPLATE_PATH);
		} else if ((name = firstFolder(EXPORT_TEMPLATE_PATH, filePath)) != null) {
			restoreTemplate(name, "export_template/", EXPORT_TEMPLATE_PATH);
		} else if ((name = subPath(THEME_PATH, filePath)) != null) {
			// A theme page needs theme_id/letter_paper/file, e.g. "t1/paper/index.html" gives 3
			// parts; "t1/theme.js" gives 2 and is not restored here.
			String[] parts = name.split("/");
			if (parts.length > 2) {
				TemplateWorker.checkThemeTemplate(context, parts[0], parts[1]);
			}
		}
	}

	/**
	 * Unpacks TEMPLATE_ZIP_PATH/name.zip into destRoot/name, first copying the zip from the asset
	 * folder assetDir when it is not there.
	 * @return whether destRoot/name holds an index.html afterwards
	 */
	static boolean restoreTemplate(String name, String assetDir, String destRoot) {
		File zip = new File(TEMPLATE_ZIP_PATH, name + ".zip");
		// An existing zip is unpacked as it is; the asset copy is only made when none is there.
		if (!zip.exists()) {
			try {
				InputStream in = CommUtils.getContext().getAssets().open(assetDir + name + ".zip");
				FileUtils.saveStreamToFile(in, zip);
			} catch (Exception e) {
				// No such zip in the assets: nothing is unpacked and the caller gets false.
				return false;
			}
		}
		String dest = destRoot + File.separator + name;
		// unZip's result is not used; index.html alone decides success.
		ZipFileProcess.unZip(zip, dest);
		return new File(dest, "index.html").exists();
	}

	/** The part of path below dir ("a/b.js"), or null when path is not inside dir. */
	private static String subPath(String dir, String path) {
		String prefix = dir + File.separator;
		// A path equal to dir plus separator gives null, so the returned part is never empty. E.g.
		// dir "/d", path "/d/a/b.js" gives "a/b.js".
		if (path.startsWith(prefix) && path.length() > prefix.length()) {
			return path.substring(prefix.length());
		}
		return null;
	}

	/** The name of the folder directly inside dir that holds path, or null. */
	private static String firstFolder(String dir, String path) {
		String sub = subPath(dir, path);
		// No slash means a file directly in dir, and a leading slash would give an empty name;
		// both give null. E.g. "tpl1/index.html" gives "tpl1".
		if (sub == null || sub.indexOf('/') <= 0) {
			return null;
		}
		return sub.substring(0, sub.indexOf('/'));
	}
}
