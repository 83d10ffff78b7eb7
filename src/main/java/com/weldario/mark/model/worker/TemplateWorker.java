package com.weldario.mark.model.worker;

import android.content.Context;
import android.content.Intent;

import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.io.InputStream;

/**
 * App side of the theme downloads: asks DataService for a theme's theme.js, and installs a theme
 * template from the zips already on the device.
 */
public class TemplateWorker {

	/**
	 * Asks DataService to download the theme's script into THEME_PATH/themeId/theme.js (the same
	 * request as the service side's broadcastDownloadThemeJs).
	 */
	public static void broadcastDownloadThemeJs(Context context, String themeId, String url) {
		Intent intent = new Intent();
		intent.putExtra("BaseJsName", themeId);
		intent.putExtra("ThemeJsName", "theme.js");
		intent.putExtra("ThemeJsUrl", url);
		intent.setAction("com.weldario.mark.app.theme_js.download");
		// setPackage makes the intent explicit to this app, which current Android releases require
		// for startService.
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * Installs THEME_PATH/themeId/letterPaper without the network when it is missing: from its
	 * downloaded zip THEME_ZIP_PATH/themeId/letterPaper.zip, else from the theme's bundled package
	 * assets/template/themeId.zip (kept as THEME_ZIP_PATH/themeId/themeId.zip and unpacked into
	 * THEME_PATH, as the service installs the default themes). A template installed so gets an
	 * info.json if it has none.
	 * @return whether the template's index.html is there
	 */
	public static boolean checkThemeTemplate(Context context, String themeId, String letterPaper) {
		String dest = ResourceManager.THEME_PATH + File.separator + themeId + File.separator + letterPaper;
		File index = new File(dest, "index.html");
		// Already installed: nothing is unpacked and info.json is not checked.
		if (index.exists()) {
			return true;
		}
		File zipFolder = new File(ResourceManager.THEME_ZIP_PATH, themeId);
		File zip = new File(zipFolder, letterPaper + ".zip");
		if (zip.exists()) {
			ZipFileProcess.unZip(zip, dest);
		}
		// Reached when there was no downloaded zip or unpacking it gave no index.html.
		if (!index.exists()) {
			File bundled = new File(zipFolder, themeId + ".zip");
			// The bundled zip is copied out of the assets once and reused by later calls.
			if (!bundled.exists()) {
				try {
					InputStream in = context.getAssets().open("template/" + themeId + ".zip");
					FileUtils.saveStreamToFile(in, bundled);
				} catch (Exception e) {
					// No asset for this theme, so it cannot be installed offline.
					return false;
				}
			}
			// Unpacked into THEME_PATH, not dest: the package must hold themeId/letterPaper paths
			// for the index check below to pass, and may install more than this letter paper.
			ZipFileProcess.unZip(bundled, ResourceManager.THEME_PATH);
		}
		if (!index.exists()) {
			return false;
		}
		// An existing info.json is kept as it is.
		if (!new File(dest, "info.json").exists()) {
			TemplateInfo info = new TemplateInfo();
			info.theme_id = themeId;
			info.protocol_name = letterPaper;
			info.template_name = letterPaper;
			TemplateManager.initTemplateJsonFile(info);
		}
		return true;
	}
}
