/*
 * Installs the app's built-in templates and themes from bundled assets into local folders, checks
 * installed templates against version data, and starts the app's own download service for new or
 * outdated items. loadDefaultTemplate is the startup entry: it creates the zip cache folders,
 * installs the defaults, then runs both update checks. Each default template is cached as a zip
 * first and unpacked only when its target folder is missing or empty. When a version check finds a
 * mismatch, it deletes the local info.json before asking for a download. For themes, a missing
 * info.json is what loadThemeTemplate reads as "not installed" on the next run.
 */
package com.weldario.mark.service.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.FavoriteTemplateInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateWorker extends BaseWorker {

	/**
	 * Starts a service in this app's own package, not a broadcast, passing the whole TemplateInfo
	 * as a serializable extra under "templateInfo".
	 */
	public static void broadcastDownloadTemplate(Context context, TemplateInfo info) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putSerializable("templateInfo", info);
		intent.putExtras(data);
		intent.setAction("com.weldario.mark.app.template.download");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * The theme id goes out as the base name and the script file name is always "theme.js", so the
	 * service gets a folder, a file name and a URL.
	 */
	public static void broadcastDownloadThemeJs(Context context, ThemeInfo info) {
		Intent intent = new Intent();
		intent.putExtra("BaseJsName", info.theme_id);
		intent.putExtra("ThemeJsName", "theme.js");
		intent.putExtra("ThemeJsUrl", info.down_js);
		intent.setAction("com.weldario.mark.app.theme_js.download");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	/**
	 * The letter_paper value is sent as the theme file name and theme_id as the base name,
	 * alongside the download URL.
	 */
	public static void broadcastDownloadTheme(Context context, ThemeInfo info) {
		Intent intent = new Intent();
		intent.putExtra("BaseName", info.theme_id);
		intent.putExtra("ThemeName", info.letter_paper);
		intent.putExtra("ThemeUrl", info.down_url);
		intent.setAction("com.weldario.mark.app.theme.download");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	/**
	 * The template id is used both as the name and, with ".zip" added, as the file name. For
	 * example, id "A1" gives "A1.zip".
	 */
	public static void broadcastDownloadFavoriteTemplate(Context context,
			FavoriteTemplateInfo info) {
		Intent intent = new Intent();
		intent.putExtra("FavoriteTemplateName", info.template_id);
		intent.putExtra("FavoriteTemplateFile", info.template_id + ".zip");
		intent.putExtra("FavoriteTemplateUrl", info.down_url);
		intent.setAction("com.weldario.mark.app.favtemplate.download");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	/**
	 * Always returns true; failures inside the steps are caught within them and never reach the
	 * caller.
	 */
	public static Boolean loadDefaultTemplate(Context ctx) {
		try {
			File templatePath = new File(ResourceManager.TEMPLATE_ZIP_PATH);
			if (!templatePath.exists()) {
				templatePath.mkdirs();
			}
		} catch (Exception e) {
		}
		
		try {
			File templatePath = new File(ResourceManager.THEME_ZIP_PATH);
			if (!templatePath.exists()) {
				templatePath.mkdirs();
			}
		} catch (Exception e) {
		}
		
		// Themes must come first. loadDefaultTheme copies zips into THEME_ZIP_PATH subfolders, and
		// loadThemeTemplate then scans those same subfolders to install per-theme templates.
		loadDefaultTheme(ctx);
		loadThemeTemplate(ctx);
		
		loadNoteTemplate(ctx);
		loadCollectionTemplate(ctx);
		loadExportTemplate(ctx);
		
		loadStoryTemplate(ctx);
		
		// The update checks run last, so they see the templates that were just installed.
		checkThemeTemplateUpdate(ctx);
		checkNoteTemplateUpdate(ctx);
		return true;
	}
	
	/**
	 * Unzips THEME_ZIP_PATH/themeId/templateName.zip into THEME_PATH/themeId/templateName, then
	 * sets up the template's JSON through TemplateManager, but only if unzip reports success. A
	 * missing zip is a silent no-op.
	 */
	public static void installThemeTemplate(String themeId, String templateName) {
		File zipTemplatePath = new File(ResourceManager.THEME_ZIP_PATH + File.separator + themeId,
				templateName + ".zip");
		// 目标解压目录
        String destFile = ResourceManager.THEME_PATH + File.separator +
        		themeId + File.separator + templateName;
        try {
        	if (!zipTemplatePath.exists()) return;
			if (ZipFileProcess.unZip(zipTemplatePath, destFile)) {
				TemplateInfo tmpTemplateInfo = TemplateManager.getThemeTemplateInfo(themeId, templateName);
				TemplateManager.initTemplateJsonFile(tmpTemplateInfo);
			}
        } catch (Exception e) {
		}
	}
	
	/**
	 * Note templates are flat: the zip is TEMPLATE_ZIP_PATH/<protocol_name>.zip and it unpacks
	 * into TEMPLATE_PATH/<protocol_name>. The JSON setup runs only after a successful unzip.
	 */
	public static void installNoteTemplate(TemplateInfo templateInfo) {
		File zipTemplatePath = new File(ResourceManager.TEMPLATE_ZIP_PATH,
				templateInfo.protocol_name + ".zip");
		// 目标解压目录
        String destFile = ResourceManager.TEMPLATE_PATH + File.separator + templateInfo.protocol_name;
        if (!zipTemplatePath.exists()) return;
        if (ZipFileProcess.unZip(zipTemplatePath, destFile)) {
        	TemplateManager.initTemplateJsonFile(templateInfo);
        }
	}
	
	/**
	 * For each template of each locally installed theme, compares the "update" value in its
	 * installed info.json with the one in TemplateInfo. A local file without an "update" key is
	 * left alone, and JSON that fails to parse is skipped.
	 */
	public static void checkThemeTemplateUpdate(Context context) {
		ArrayList<String> themeList = TemplateManager.getLocalInstalledTheme();
		if (themeList != null){
			for (String theme_id : themeList) {
				ArrayList<TemplateInfo> templateList = TemplateManager.getThemeTemplateList(theme_id);
				for (TemplateInfo templateInfo : templateList) {
					File templateInfoFile = new File(ResourceManager.THEME_PATH + File.separator
							+ theme_id + File.separator
							+ templateInfo.protocol_name, "info.json");
					if (templateInfoFile.exists()) {
						String strResult = FileUtils.getJsonFromSD(templateInfoFile);
						try {
							JSONObject jsonObject = new JSONObject(strResult);
							if (jsonObject.has("update")) {
								if (!jsonObject.getString("update").equals(templateInfo.update)) {
									// Removing info.json means loadThemeTemplate will reinstall
									// this template from its zip on the next start, even if the
									// download does not finish.
									FileUtils.deleteFile(templateInfoFile);
									
									final ThemeInfo themeInfo = new ThemeInfo();
									themeInfo.initFromTemplateInfo(templateInfo);
									broadcastDownloadTheme(context, themeInfo);
								}
							}
						} catch (JSONException e) {
						}
					}
				}
			}
		}  
	}
	
	/**
	 * The three names are bundled theme folders. Each is restored from assets/template/<name>.zip
	 * when its folder under THEME_PATH is missing or empty.
	 */
	public static void loadDefaultTheme(Context ctx) {

		String templates[] = { "DiaryTheme", "PictureStoryTheme", "DigestTheme" };
		for (String tname : templates) {
			
			File unzipedFile = new File(ResourceManager.THEME_PATH + File.separator + tname );
			if (!unzipedFile.exists()) {
				unzipedFile.mkdirs();
			}
			
			// The folder was just created, so an empty or unreadable (null) listing means "not
			// installed". A folder with any entry counts as installed.
			if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
				// The zip is stored as THEME_ZIP_PATH/<name>/<name>.zip, which is the layout
				// loadThemeTemplate scans. For example, "DiaryTheme" leads it to check
				// THEME_PATH/DiaryTheme/DiaryTheme/info.json.
				File zippedPathFile = new File(ResourceManager.THEME_ZIP_PATH, tname);
				if (!zippedPathFile.exists()) {
					zippedPathFile.mkdirs();
				}
				
				String templateFileName = tname + ".zip";
				File temFile = new File(zippedPathFile, templateFileName);
				if (!temFile.exists()) {
					// The copy has its own try, so a failed asset copy does not stop the other
					// names, and the unzip below is still attempted.
					try {
						InputStream temFileStream = ctx.getAssets().open("template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
					} catch (Exception e) {
					}
					
				}
				
				// Unlike the template loaders, this unpacks into the THEME_PATH root rather than
				// into the per-name folder.
				ZipFileProcess.unZip(temFile, ResourceManager.THEME_PATH);
			}
			
		}
	}

	/**
	 * 默认笔记模板
	 * @param ctx
	 */
	public static void loadNoteTemplate(Context ctx) {

		// 读取assets目录下的默认笔记模板
		try {
			// All three names share one try block, so an exception on one name skips the names
			// after it.
			String templates[] = { "TheWhite", "TheOne", "TheClassic" };
			
			for (String tname : templates) {
				File unzipedFile = new File(ResourceManager.TEMPLATE_PATH + File.separator + tname );
				if (!unzipedFile.exists()) {
					unzipedFile.mkdirs();
				}
				
				if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
					String templateFileName = tname + ".zip";
					// The cached zip is reused when present, and the asset is copied only the
					// first time.
					File temFile = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateFileName);
					if (!temFile.exists()) {
						InputStream temFileStream = ctx.getAssets().open("template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
						
					}
					
					ZipFileProcess.unZip(temFile, ResourceManager.TEMPLATE_PATH + File.separator + tname);
				}
			
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 默认收藏模板
	 * @param ctx
	 */
	public static void loadCollectionTemplate(Context ctx) {

		// 读取assets目录下的默认收藏模板
		try {
			// Same flow as the note loader, but the unpacked files go under
			// COLLECTION_TEMPLATE_PATH while the zip cache stays in TEMPLATE_ZIP_PATH.
			String CollectionTemplates[] = { "TheFavorite" };
			String destFilePath = ResourceManager.COLLECTION_TEMPLATE_PATH;
			
			for (String tname : CollectionTemplates) {
				File unzipedFile = new File(destFilePath + File.separator + tname);
				if (!unzipedFile.exists()) {
					unzipedFile.mkdirs();
				}
				
				
				if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
					String templateFileName = tname + ".zip";
					File temFile = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateFileName);
					if (!temFile.exists()) {
						InputStream temFileStream = ctx.getAssets().open("template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
					}
					
					ZipFileProcess.unZip(temFile, destFilePath + File.separator + tname);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 默认导出模板
	 * @param ctx
	 */
	public static void loadExportTemplate(Context ctx) {

		// 读取assets目录下的默认导出模板
		try {
			// Reads from the export_template asset folder and unpacks under EXPORT_TEMPLATE_PATH.
			String templates[] = { "ExportOne" };
			String destFilePath = ResourceManager.EXPORT_TEMPLATE_PATH;
			
			for (String tname : templates) {
				File unzipedFile = new File(destFilePath + File.separator + tname);
				if (!unzipedFile.exists()) {
					unzipedFile.mkdirs();
				}
				
				
				if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
					String templateFileName = tname + ".zip";
					// The cache folder is shared with the other loaders and keyed only by file
					// name, so each zip name maps to one cached file.
					File temFile = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateFileName);
					if (!temFile.exists()) {
						InputStream temFileStream = ctx.getAssets().open("export_template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
					}
					
					ZipFileProcess.unZip(temFile, destFilePath + File.separator + tname);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 默认回忆录模板
	 * @param ctx
	 */
	public static void loadStoryTemplate(Context ctx) {

		// 读取assets目录下的默认回忆录模板
		try {
			// Reads from the story_template asset folder and unpacks under
			// CARDSTORY_TEMPLATE_PATH.
			String StoryTemplates[] = { "PicstorytheOne" };
			String destFilePath = ResourceManager.CARDSTORY_TEMPLATE_PATH;
			
			for (String tname : StoryTemplates) {
				File unzipedFile = new File(destFilePath + File.separator + tname);
				if (!unzipedFile.exists()) {
					unzipedFile.mkdirs();
				}
				
				
				if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
					String templateFileName = tname + ".zip";
					File temFile = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateFileName);
					if (!temFile.exists()) {
						InputStream temFileStream = ctx.getAssets().open("story_template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
					}					
					ZipFileProcess.unZip(temFile, destFilePath + File.separator + tname);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 默认主题内置模板
	 * @param ctx
	 */
	public static void loadThemeTemplate(Context ctx) {
		try {
			// Each subfolder of THEME_ZIP_PATH is treated as a theme id, and each zip inside it as
			// one template of that theme.
			File rootPath = new File(ResourceManager.THEME_ZIP_PATH);
			File[] files = rootPath.listFiles();
			if (files == null) return;
			for (File f : files) {
				// Paths containing "/." are skipped, which excludes hidden folders such as
				// ".cache".
				if (f.isDirectory() && !f.getPath().contains("/.")) {
					String theme_id = f.getName();
					List<String> ziplist = FileUtils.GetFiles(f.getAbsolutePath(), "zip", false);
					if (ziplist.isEmpty()) continue;
					
					for (String path : ziplist) {
						// The template name is the zip's file name with ".zip" removed. For
						// example, "Night.zip" becomes "Night".
						String templateName = FileUtils.getFileName(path).replace(".zip", "");
						String destFile = ResourceManager.THEME_PATH + File.separator + theme_id + File.separator + templateName;
						// An existing info.json marks the template as installed. This check does
						// not look at version data.
						if (new File(destFile, "info.json").exists()) continue;
						installThemeTemplate(theme_id, templateName);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Not called from loadDefaultTemplate. It reads card_template/Default.zip and returns true
	 * whatever happens, and only IOException is caught here.
	 */
	public static Boolean loadCardTemplate(Context ctx) {

		String templates[] = { "Default" };
		String destFilePath = ResourceManager.CARD_TEMPLATE_PATH;
		try {
			for (String tname : templates) {
				File unzipedFile = new File(destFilePath + File.separator + tname);
				if (!unzipedFile.exists()) {
					unzipedFile.mkdirs();
				}
				
				
				if (unzipedFile.list() == null || unzipedFile.list().length == 0) {
					String templateFileName = tname + ".zip";
					File temFile = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateFileName);
					if (!temFile.exists()) {
						InputStream temFileStream = ctx.getAssets().open("card_template/" + templateFileName);
						FileUtils.saveStreamToFile(temFileStream, temFile);
					}
					ZipFileProcess.unZip(temFile, destFilePath + File.separator + tname);
				}
			}
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * 检查本地收藏模板是否有问题
	 * @param info
	 * @return
	 */
	public static Boolean checkLocalFavoriteTemplate(FavoriteTemplateInfo info) {
		// Starts at true and only ever changes to false, so any failed check decides the result.
		Boolean initstatus = true;
		String Basepath = ResourceManager.COLLECTION_TEMPLATE_PATH + File.separator + info.template_id;
		
		File jsonFile = new File(Basepath, "info.json");
		try {
			File baseDirectory = new File(Basepath);
			// The base folder is created even when the result turns out false.
			if (!baseDirectory.exists())
				baseDirectory.mkdirs();
			
			// 检查info.json文件：客户端版本与服务端版本是否一致，不一致则返回false
			if (jsonFile.exists()) {
				String strResult = FileUtils.getJsonFromSD(jsonFile);
				JSONObject jsonObject = new JSONObject(strResult);
				if (jsonObject.has("update")) {
					// An info.json without an "update" key counts as valid here, while the note
					// update check treats that case as outdated.
					if (!jsonObject.getString("update").equals(info.update)) {
						initstatus = false;
					}
				}
			} else {
				initstatus = false;
			}
		} catch (Exception e) {
			// Any read or parse error counts the template as broken.
			e.printStackTrace();
			initstatus = false;
		}

		return initstatus;

	}
	
	/**
	 * 笔记模板升级检查
	 * @param context
	 */
	public static void checkNoteTemplateUpdate(Context context) {
		// This list is used only for the null check. The loop below works through
		// TemplateManager.getTemplateList() instead.
		ArrayList<String> templateList = TemplateManager.getLocalInstalledTemplate();
		if (templateList != null){
			final ArrayList<TemplateInfo> tmpTemplateList = TemplateManager.getTemplateList();
			for (TemplateInfo templateInfo : tmpTemplateList){
				final File templateInfoFile = new File(ResourceManager.TEMPLATE_PATH + File.separator
						+ templateInfo.protocol_name, "info.json");
				if (templateInfoFile.exists()) {
					String strResult = FileUtils.getJsonFromSD(templateInfoFile);
					try {
						JSONObject jsonObject = new JSONObject(strResult);
						// 没有update字段或版本不一致时重新下载
						if (!jsonObject.has("update")
								|| !jsonObject.getString("update").equals(templateInfo.update)) {
							// Deleting info.json first means a failed download leaves no file that
							// claims the old version is current.
							FileUtils.deleteFile(templateInfoFile);
							broadcastDownloadTemplate(context, templateInfo);
						}
					} catch (JSONException e) {
					}
				}
			}
		}  
	}
	
}
