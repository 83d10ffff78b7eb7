package com.weldario.mark.model.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.TemplateConfigInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.TemplateWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note templates and theme templates: the installed ones (folders under
 * ResourceManager.TEMPLATE_PATH and THEME_PATH/&lt;theme_id&gt;, each with an info.json read by Gson
 * into TemplateInfo), the server's lists through NetManager, and their recovery.
 * <p>
 * A server list ("template_lock", "theme_template_lock") has "configuer", an array of
 * {type, name, color} read into TemplateConfigInfo, and "items", an array of objects that each map
 * a category key to an array of templates. Like the template grids, a template's template_id
 * then holds its category key, and its type_name the key when it has no name of its own.
 */
public class TemplateManager {

	private static final String TAG = "TemplateManager";

	/** How long the blocking server calls wait for NetManager's answer, in seconds. */
	private static final int SERVER_WAIT_SECONDS = 20;

	private static final Gson gson = new Gson();

	private static OkHttpClient downloadClient;

	/** Categories of the last note template list from the server. */
	private static ArrayList<TemplateConfigInfo> templateConfig = new ArrayList<>();

	/** Categories of the last theme template list from the server. */
	private static ArrayList<TemplateConfigInfo> themeConfig = new ArrayList<>();

	// ---------------------------------------------------------------- server lists

	/**
	 * The note templates of the server by category: onSuccess gets an
	 * ArrayList&lt;HashMap&lt;String, ArrayList&lt;TemplateInfo&gt;&gt;&gt;, and getTemplateConfig then
	 * gives the list's categories. Called back on a network thread.
	 */
	public static void asyncGetTemplateList(UserInfo userInfo, final ICallBack iCallBack) {
		NetManager.getTemplate(userInfo, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				// Set before the callback, so getTemplateConfig called from onSuccess already
				// gives this list's categories.
				JSONObject result = (JSONObject) msg[0];
				templateConfig = parseConfig(result);
				iCallBack.onSuccess(parseTemplates(result, null));
			}

			@Override
			public void onFailed(Object... msg) {
				iCallBack.onFailed(msg);
			}
		});
	}

	/**
	 * The templates of one theme by category, for the current user; as asyncGetTemplateList, with
	 * getThemeConfig giving the categories.
	 */
	public static void asyncGetTemplateListByThemeId(final String themeId, final ICallBack iCallBack) {
		NetManager.getTemplateListByThemeId(UserManager.getInstance().getUserInfo(), themeId, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				JSONObject result = (JSONObject) msg[0];
				// Set before the callback, so getThemeConfig inside onSuccess matches this list.
				themeConfig = parseConfig(result);
				iCallBack.onSuccess(parseTemplates(result, themeId));
			}

			@Override
			public void onFailed(Object... msg) {
				iCallBack.onFailed(msg);
			}
		});
	}

	/** Never null; empty before the first list arrives. */
	public static ArrayList<TemplateConfigInfo> getTemplateConfig() {
		return templateConfig;
	}

	/** Never null; empty before the first theme list arrives. */
	public static ArrayList<TemplateConfigInfo> getThemeConfig() {
		return themeConfig;
	}

	/**
	 * The server's themes (one entry per theme letter paper); empty when the server can't be
	 * reached. Blocking.
	 */
	public static ArrayList<ThemeInfo> getThemeList(Context context) {
		try {
			return NetManager.getThemeList();
		} catch (IOException e) {
			CommLog.e(TAG, "getThemeList: " + e);
			return new ArrayList<>();
		}
	}

	/**
	 * All note templates of the server, of every category, with their download address and
	 * version mark; empty when the server can't be reached. Blocking.
	 */
	public static ArrayList<TemplateInfo> getTemplateList() {
		final ArrayList<TemplateInfo> list = new ArrayList<>();
		// Counted down by either callback, so the wait ends on success and on failure alike.
		final CountDownLatch done = new CountDownLatch(1);
		NetManager.getTemplate(UserManager.getInstance().getUserInfo(), new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				list.addAll(flatten(parseTemplates((JSONObject) msg[0], null)));
				done.countDown();
			}

			@Override
			public void onFailed(Object... msg) {
				done.countDown();
			}
		});
		// After the wait ends by timeout or interrupt, the list is returned as it is, empty when
		// no answer came.
		await(done);
		return list;
	}

	/**
	 * The templates of one theme on the server; empty when the server can't be reached. Blocking.
	 */
	public static ArrayList<TemplateInfo> getThemeTemplateList(final String themeId) {
		final ArrayList<TemplateInfo> list = new ArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		NetManager.getTemplateListByThemeId(UserManager.getInstance().getUserInfo(), themeId, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				list.addAll(flatten(parseTemplates((JSONObject) msg[0], themeId)));
				done.countDown();
			}

			@Override
			public void onFailed(Object... msg) {
				done.countDown();
			}
		});
		await(done);
		return list;
	}

	/**
	 * The server's entry of a theme template. Never null: when the server doesn't know it, an
	 * entry with only the theme, folder and name and no addresses. Blocking.
	 */
	public static TemplateInfo getThemeTemplateInfo(String themeId, String templateName) {
		for (TemplateInfo info : getThemeTemplateList(themeId)) {
			// Matched on protocol_name, the folder name, not on template_name.
			if (templateName.equals(info.protocol_name)) {
				return info;
			}
		}
		return localTemplateInfo(themeId, templateName);
	}

	/**
	 * The server's entry of a note template (with its down_url), or null when it is unknown or
	 * the server can't be reached. Blocking.
	 */
	public static TemplateInfo getTemplateUrlByName(String templateName) {
		try {
			return NetManager.getTemplateByName(templateName);
		} catch (IOException e) {
			CommLog.e(TAG, "getTemplateUrlByName: " + e);
			return null;
		}
	}

	// ---------------------------------------------------------------- installed templates

	/**
	 * The installed note templates, sorted by folder name, leaving out the folders named in
	 * filter (may be null). Only folders with a readable info.json count. Null when the template
	 * folder can't be listed.
	 */
	public static ArrayList<TemplateInfo> getAllNativeTemplateList(ArrayList<String> filter) {
		File[] folders = new File(ResourceManager.TEMPLATE_PATH).listFiles();
		if (folders == null) {
			return null;
		}
		ArrayList<TemplateInfo> list = new ArrayList<>();
		for (File folder : sorted(folders)) {
			// filter holds folder names, not template names.
			if (filter != null && filter.contains(folder.getName())) {
				continue;
			}
			TemplateInfo info = readTemplateInfo(folder);
			if (info != null) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * The installed templates (letter papers) of a theme, sorted by folder name, each with its
	 * theme_id. Null when the theme's folder can't be listed.
	 */
	public static ArrayList<TemplateInfo> getAllNativeThemeTemplates(String themeId) {
		File[] folders = new File(ResourceManager.THEME_PATH, themeId).listFiles();
		if (folders == null) {
			return null;
		}
		ArrayList<TemplateInfo> list = new ArrayList<>();
		for (File folder : sorted(folders)) {
			TemplateInfo info = readTemplateInfo(folder);
			if (info != null) {
				// An info.json without theme_id gets the theme of the folder it lies in.
				if (info.theme_id == null || info.theme_id.isEmpty()) {
					info.theme_id = themeId;
				}
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Names of the installed note template folders, or null when the template folder can't be
	 * listed.
	 */
	public static ArrayList<String> getLocalInstalledTemplate() {
		return folderNames(ResourceManager.TEMPLATE_PATH);
	}

	/**
	 * Ids of the installed themes (folders of THEME_PATH), or null when it can't be listed.
	 */
	public static ArrayList<String> getLocalInstalledTheme() {
		return folderNames(ResourceManager.THEME_PATH);
	}

	/**
	 * Writes the template's info.json, the mark of a finished install: into
	 * THEME_PATH/theme_id/protocol_name when that folder exists, else into
	 * TEMPLATE_PATH/protocol_name. Values the info leaves empty keep what an info.json already
	 * there (e.g. from the zip) holds.
	 */
	public static void initTemplateJsonFile(TemplateInfo templateInfo) {
		File folder = new File(ResourceManager.THEME_PATH + File.separator + templateInfo.theme_id,
				templateInfo.protocol_name);
		// The theme folder is only used once it exists, e.g. after unzip; with an empty theme_id
		// the note template folder is used.
		if (templateInfo.theme_id == null || templateInfo.theme_id.isEmpty() || !folder.isDirectory()) {
			folder = new File(ResourceManager.TEMPLATE_PATH, templateInfo.protocol_name);
		}
		File jsonFile = new File(folder, "info.json");
		try {
			JSONObject json = new JSONObject();
			if (jsonFile.exists()) {
				try {
					// An info.json that can't be parsed is replaced, losing its old values.
					json = new JSONObject(FileUtils.getJsonFromSD(jsonFile));
				} catch (JSONException e) {
					json = new JSONObject();
				}
			}
			// Gson leaves out null fields, so a null value never reaches the file.
			JSONObject given = new JSONObject(gson.toJson(templateInfo));
			Iterator<String> keys = given.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every value is written as a string: optString turns a number 3 into "3".
				String value = given.optString(key);
				// A non-empty value replaces the stored one; an empty value only fills a missing
				// key. E.g. stored color "red": given "" keeps "red", given "blue" writes "blue".
				if (!value.isEmpty() || !json.has(key)) {
					json.put(key, value);
				}
			}
			FileUtils.saveContentToFile(json.toString(), jsonFile);
		} catch (JSONException e) {
			CommLog.e(TAG, "initTemplateJsonFile: " + e);
		}
	}

	/**
	 * Deletes a template or theme folder (or file) with all it holds.
	 */
	public static void deleteResource(String path) {
		FileUtils.deleteFile(new File(path));
	}

	// ---------------------------------------------------------------- recovery

	/**
	 * Makes sure TEMPLATE_PATH/templateName/index.html exists, in the background: from the
	 * template's zip, the bundled zip, or else downloaded from the server. onSuccess when the
	 * template is there, onFailed when it can't be had.
	 */
	public static void tryToRecoverNoteTemplate(final String templateName, final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The callback runs on the background thread, not the caller's.
				if (recoverNoteTemplate(templateName)) {
					iCallBack.onSuccess();
				} else {
					iCallBack.onFailed();
				}
			}
		});
	}

	/**
	 * Makes sure THEME_PATH/themeId/templateName/index.html and THEME_PATH/themeId/theme.js
	 * exist, in the background: from the local or bundled zips (TemplateWorker.checkThemeTemplate),
	 * else downloaded from the addresses the server gives. onSuccess when both are there.
	 */
	public static void tryToRecoverThemeTemplate(final String themeId, final String templateName,
			final ICallBack iCallBack) {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (recoverThemeTemplate(themeId, templateName)) {
					iCallBack.onSuccess();
				} else {
					iCallBack.onFailed();
				}
			}
		});
	}

	/**
	 * Restores a note template from its zip or the bundled zip, without the network, and gives it
	 * an info.json when it has none.
	 */
	static boolean recoverNoteTemplateLocally(String templateName) {
		if (!ResourceManager.restoreTemplate(templateName, "template/", ResourceManager.TEMPLATE_PATH)) {
			return false;
		}
		// An info.json that came with the zip is kept; the empty theme id makes
		// initTemplateJsonFile write into TEMPLATE_PATH.
		if (!new File(ResourceManager.TEMPLATE_PATH + File.separator + templateName, "info.json").exists()) {
			initTemplateJsonFile(localTemplateInfo("", templateName));
		}
		return true;
	}

	private static boolean recoverNoteTemplate(String templateName) {
		File index = new File(ResourceManager.TEMPLATE_PATH + File.separator + templateName, "index.html");
		// Order: the installed folder, then the local or bundled zip, and only then the network.
		if (index.exists() || recoverNoteTemplateLocally(templateName)) {
			return true;
		}
		TemplateInfo info = getTemplateUrlByName(templateName);
		if (info == null || info.down_url.isEmpty()) {
			return false;
		}
		// Without it initTemplateJsonFile would write into a folder other than the one unpacked.
		if (info.protocol_name.isEmpty()) {
			info.protocol_name = templateName;
		}
		File zip = new File(ResourceManager.TEMPLATE_ZIP_PATH, templateName + ".zip");
		// The zip stays in TEMPLATE_ZIP_PATH, so a later local recovery can unpack it without the
		// network. info.json is written only when both download and unzip succeed.
		if (download(info.down_url, zip)
				&& ZipFileProcess.unZip(zip, ResourceManager.TEMPLATE_PATH + File.separator + templateName)) {
			initTemplateJsonFile(info);
		}
		// Judged by index.html, not by the download result.
		return index.exists();
	}

	private static boolean recoverThemeTemplate(String themeId, String templateName) {
		File index = new File(ResourceManager.THEME_PATH + File.separator + themeId + File.separator + templateName,
				"index.html");
		File js = new File(ResourceManager.THEME_PATH + File.separator + themeId, "theme.js");
		if (!index.exists()) {
			TemplateWorker.checkThemeTemplate(CommUtils.getContext(), themeId, templateName);
		}
		if (index.exists() && js.exists()) {
			return true;
		}
		// Never null, so down_url and down_js can be read without a null check.
		TemplateInfo info = getThemeTemplateInfo(themeId, templateName);
		if (!index.exists() && !info.down_url.isEmpty()) {
			File zip = new File(ResourceManager.THEME_ZIP_PATH + File.separator + themeId, templateName + ".zip");
			if (download(info.down_url, zip)
					&& ZipFileProcess.unZip(zip, index.getParent())) {
				// After the unzip the theme folder exists, so the info.json goes there when info
				// has a theme_id.
				initTemplateJsonFile(info);
			}
		}
		// theme.js comes from its own address, separate from the template zip.
		if (!js.exists() && !info.down_js.isEmpty()) {
			download(info.down_js, js);
		}
		return index.exists() && js.exists();
	}

	/**
	 * Fetches url into file (replacing it). False, with no file left, when it fails.
	 */
	private static boolean download(String url, File file) {
		// The body goes into a ".part" file first, so a broken download never leaves a partial
		// file under the final name.
		File part = new File(file.getPath() + ".part");
		try {
			Response response = client().newCall(new Request.Builder().url(url).build()).execute();
			try {
				if (!response.isSuccessful() || response.body() == null) {
					return false;
				}
				FileUtils.saveStreamToFile(response.body().byteStream(), part);
			} finally {
				// Closed whether or not the body was saved.
				response.close();
			}
			return part.exists() && part.renameTo(file);
		} catch (IOException | IllegalArgumentException e) {
			CommLog.e(TAG, "download " + url + ": " + e);
			return false;
		} finally {
			// After a successful rename the ".part" file no longer exists; otherwise this removes
			// what is left of it.
			part.delete();
		}
	}

	/**
	 * One client, made on first use, shared by all downloads.
	 */
	private static synchronized OkHttpClient client() {
		if (downloadClient == null) {
			downloadClient = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
		}
		return downloadClient;
	}

	// ---------------------------------------------------------------- helpers

	private static TemplateInfo localTemplateInfo(String themeId, String templateName) {
		TemplateInfo info = new TemplateInfo();
		info.theme_id = themeId;
		info.protocol_name = templateName;
		info.template_name = templateName;
		return info;
	}

	/** The template of a folder from its info.json, or null without a readable one. */
	private static TemplateInfo readTemplateInfo(File folder) {
		File jsonFile = new File(folder, "info.json");
		if (!folder.isDirectory() || !jsonFile.exists()) {
			return null;
		}
		try {
			TemplateInfo info = gson.fromJson(FileUtils.getJsonFromSD(jsonFile), TemplateInfo.class);
			if (info != null && (info.protocol_name == null || info.protocol_name.isEmpty())) {
				// An info.json without protocol_name gets the folder's name.
				info.protocol_name = folder.getName();
			}
			return info;
		} catch (Exception e) {
			CommLog.e(TAG, "readTemplateInfo " + jsonFile + ": " + e);
			return null;
		}
	}

	private static ArrayList<String> folderNames(String path) {
		File[] folders = new File(path).listFiles();
		if (folders == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<>();
		for (File folder : sorted(folders)) {
			// Plain files and folders whose names start with "." are left out.
			if (folder.isDirectory() && !folder.getName().startsWith(".")) {
				names.add(folder.getName());
			}
		}
		return names;
	}

	private static File[] sorted(File[] files) {
		// Sorts the given array in place by path, which in one folder is by name.
		Arrays.sort(files);
		return files;
	}

	private static ArrayList<TemplateConfigInfo> parseConfig(JSONObject result) {
		ArrayList<TemplateConfigInfo> list = new ArrayList<>();
		JSONArray array = result.optJSONArray("configuer");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					TemplateConfigInfo config = new TemplateConfigInfo();
					config.type = obj.optString("type");
					config.name = obj.optString("name");
					config.color = obj.optString("color");
					list.add(config);
				}
			}
		}
		return list;
	}

	/**
	 * The "items" of a server list as category key -> templates, one map per item. Templates of
	 * a theme list get themeId when they lack a theme_id.
	 */
	private static ArrayList<HashMap<String, ArrayList<TemplateInfo>>> parseTemplates(JSONObject result,
			String themeId) {
		ArrayList<HashMap<String, ArrayList<TemplateInfo>>> list = new ArrayList<>();
		JSONArray items = result.optJSONArray("items");
		if (items == null) {
			return list;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			HashMap<String, ArrayList<TemplateInfo>> map = new HashMap<>();
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray array = item.optJSONArray(key);
				ArrayList<TemplateInfo> templates = new ArrayList<>();
				// A key whose value is not an array still gets an entry, with an empty list.
				for (int j = 0; array != null && j < array.length(); j++) {
					JSONObject obj = array.optJSONObject(j);
					if (obj == null) {
						continue;
					}
					TemplateInfo info = new TemplateInfo();
					info.parseJSONObject(obj);
					// template_id is overwritten with the category key, whatever the server sent.
					info.template_id = key;
					if (info.type_name.isEmpty()) {
						info.type_name = key;
					}
					// Note lists pass a null themeId, so their theme_id stays as parsed.
					if (themeId != null && info.theme_id.isEmpty()) {
						info.theme_id = themeId;
					}
					templates.add(info);
				}
				map.put(key, templates);
			}
			list.add(map);
		}
		return list;
	}

	private static ArrayList<TemplateInfo> flatten(ArrayList<HashMap<String, ArrayList<TemplateInfo>>> lists) {
		ArrayList<TemplateInfo> all = new ArrayList<>();
		for (HashMap<String, ArrayList<TemplateInfo>> map : lists) {
			// The categories are lost, and their order follows the HashMap, which is not defined.
			for (ArrayList<TemplateInfo> templates : map.values()) {
				all.addAll(templates);
			}
		}
		return all;
	}

	private static void await(CountDownLatch done) {
		try {
			// The result is not checked: an answer, a failure and a timeout all just return.
			done.await(SERVER_WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
