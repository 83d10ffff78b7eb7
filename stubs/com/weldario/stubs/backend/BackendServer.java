/*
 * Replacement for the app's HTTP backend (NetManager's index.php and log.php), which can't be
 * had. It runs on this machine only (127.0.0.1), with the JDK's HTTP server, and answers every
 * "method" that NetManager posts with the envelope and fields NetManager reads:
 * {status: "success" | "error", msg, data}. Each request must carry a valid signature
 * (NetworkUtils: "sign" = md5 of the other fields sorted by key). Accounts, SMS codes and the
 * versions of the records that sync reports live in memory (BackendStore).
 *
 * It also serves the files whose addresses it hands out: template, letter-paper and font zips,
 * theme.js files and thumbnails, built from the files in stubs/backend-files (system property
 * story.backend.files, or the constructor, names another folder), the published app package, and
 * the pages of share links.
 *
 * What a real server would do out of band is left to the caller of the public methods: reading
 * the SMS code that was "sent" (getLastSmsCode), unlocking the shared templates of an account
 * (bindTemplateAccount; nothing else unlocks them), publishing a new app version
 * (setCurrentVersion) or a notice (setNotice), and recording a record whose mail arrived
 * (recordData).
 *
 * Alone, from the repository root: java -cp <classes>:<gson.jar>
 * com.weldario.stubs.backend.BackendServer [port, default 8080]
 */
package com.weldario.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The backend replacement: start(port), then point the app's settings story.post.url and
 * story.log.url at getPostUrl() and getLogUrl().
 */
public class BackendServer {

	private static final String NAME = "[A-Za-z0-9_]+";

	private final File filesDir;
	private final BackendStore store = new BackendStore();
	private final List<String> logs = new ArrayList<String>();

	private JsonObject catalog;
	private HttpServer server;
	private ExecutorService executor;
	private String baseUrl;

	private String currentVersion;
	private String currentVersionUrl = "";
	private String currentVersionContent = "";
	private JsonObject notice;

	/** Serves the files in stubs/backend-files, or in the folder named by story.backend.files. */
	public BackendServer() {
		this(new File(System.getProperty("story.backend.files", "stubs/backend-files")));
	}

	public BackendServer(File filesDir) {
		this.filesDir = filesDir;
	}

	/**
	 * Listens on 127.0.0.1:port (0 picks a free port) and loads the catalog of templates and
	 * themes.
	 */
	public synchronized void start(int port) throws IOException {
		catalog = JsonParser.parseString(read(new File(filesDir, "catalog.json"))).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** "http://127.0.0.1:<port>" */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** The address for story.post.url. */
	public String getPostUrl() {
		return baseUrl + "/index.php";
	}

	/** The address for story.log.url. */
	public String getLogUrl() {
		return baseUrl + "/log.php";
	}

	/** The last code issued for a mobile (by mobile_reg, bindphonenum or phonefindpwd), or null. */
	public synchronized String getLastSmsCode(String mobile) {
		return store.lastSmsCode(mobile);
	}

	/**
	 * Binds an account (by username, loginname or mobile) for the shared templates: from now on
	 * checktemplatebind answers "yes" and its templates are listed unlocked. false when there is
	 * no such account.
	 */
	public synchronized boolean bindTemplateAccount(String username) {
		BackendStore.User u = store.find(username);
		if (u == null) {
			return false;
		}
		u.templateBound = true;
		return true;
	}

	/**
	 * The current app version: checkversion and checkupdate offer url and content to an app whose
	 * version is lower. A null version means no version is published (the app is told it is up to
	 * date). While a version is published, /files/apk/<name>.apk serves its package (a small zip
	 * standing in for the APK), so url may point there.
	 */
	public synchronized void setCurrentVersion(String version, String url, String content) {
		currentVersion = version;
		currentVersionUrl = url;
		currentVersionContent = content;
	}

	/** The notice that sdk_notice returns; a null img clears it. */
	public synchronized void setNotice(String img, String url, String time) {
		if (img == null) {
			notice = null;
			return;
		}
		notice = new JsonObject();
		notice.addProperty("img", img);
		notice.addProperty("url", url);
		notice.addProperty("time", time);
	}

	/**
	 * Records that a record of the account changed ("a") or was deleted ("d"), as the mail
	 * server would report a mail that arrived or was removed. Returns the new version, or -1 when
	 * there is no such account.
	 */
	public synchronized long recordData(String username, String dataId, String operate) {
		BackendStore.User u = store.find(username);
		return u == null ? -1 : store.record(u, dataId, operate, null).version;
	}

	/** The log files uploaded through log.php, oldest first. */
	public synchronized List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	public static void main(String[] args) throws IOException {
		BackendServer backend = new BackendServer();
		backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(backend.getBaseUrl());
		System.out.println("story.post.url=" + backend.getPostUrl());
		System.out.println("story.log.url=" + backend.getLogUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && (path.equals("/index.php") || path.equals("/log.php"))) {
				Map<String, String> fields = parseForm(read(exchange.getRequestBody()));
				JsonObject reply;
				synchronized (this) {
					reply = answer(path.equals("/log.php"), fields);
				}
				send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange, path);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	/** true when "sign" is the md5 of "k1=v1&k2=v2..." over the other fields sorted by key. */
	private static boolean signed(Map<String, String> fields) {
		String sign = fields.get("sign");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(fields).entrySet()) {
			if (entry.getKey().equals("sign")) {
				continue;
			}
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sign != null && sign.equals(md5(text.toString()));
	}

	// ---------------------------------------------------------------- methods

	private JsonObject answer(boolean logEndpoint, Map<String, String> f) {
		if (!signed(f)) {
			return error("签名错误");
		}
		String method = f.containsKey("method") ? f.get("method") : "";
		if (logEndpoint) {
			if (!method.equals("locallog")) {
				return error("未知的请求");
			}
			logs.add(f.containsKey("data") ? f.get("data") : "");
			return success(JsonNull.INSTANCE);
		}
		switch (method) {
			case "login": return login(f);
			case "login_third": return loginThird(f);
			case "register": return register(f);
			case "mobile_reg": return mobileRegister(f);
			case "checkuserinfo":
			case "getuserinfo": return userInfo(f);
			case "modifypwd": return modifyPassword(f);
			case "userinfo": return updateNickname(f);
			case "deleteuser": return deleteUser(f);
			case "unbinduser": return unbindUser(f);
			case "bindthird": return bindThird(f);
			case "bindphonenum": return bindPhone(f);
			case "phonefindpwd": return findPasswordByPhone(f);
			case "makeusertoken": return makeToken(f);
			case "userinvitation": return countersign(f);
			case "sharecontent": return shareContent(f);
			case "checkversion":
			case "checkupdate": return checkVersion(f);
			case "sdk_notice": return sdkNotice();
			case "template_lock": return f.containsKey("protocol_name") ? templateByName(f.get("protocol_name")) : templateList(f);
			case "theme_template_lock": return themeTemplateList(f);
			case "checktemplatebind": return checkTemplateBind(f);
			case "theme": return themeList();
			case "collect_config": return success(catalog.getAsJsonArray("collect_config"));
			case "collect_url": return collectUrl(f);
			case "asyn_mail": return asynMail(f);
			case "versionfolder": return versionFolder(f);
			case "checkout_old": return checkout(f, false);
			case "checkout_new": return checkout(f, true);
			default: return error("未知的请求");
		}
	}

	private static JsonObject success(JsonElement data) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "success");
		reply.addProperty("msg", "");
		if (data != null) {
			reply.add("data", data);
		}
		return reply;
	}

	private static JsonObject success(String msg) {
		JsonObject reply = success((JsonElement) null);
		reply.addProperty("msg", msg);
		return reply;
	}

	/** A failure carries no "data": several readers take the presence of "data" as success. */
	private static JsonObject error(String msg) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "error");
		reply.addProperty("msg", msg);
		return reply;
	}

	/** The error for a missing account or a wrong password, or null when both are right. */
	private static JsonObject denied(BackendStore.User u, String password) {
		if (u == null) {
			return error("用户不存在");
		}
		return u.password.equals(password) ? null : error("密码错误");
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The account fields that login, register and the user-info readers take. */
	private static JsonObject account(BackendStore.User u) {
		JsonObject data = new JsonObject();
		data.addProperty("uid", u.uid);
		data.addProperty("username", u.username);
		data.addProperty("password", u.password);
		data.addProperty("loginname", u.loginname);
		data.addProperty("email", u.email);
		data.addProperty("nickname", u.nickname);
		data.addProperty("mobile", u.mobile);
		data.addProperty("useremail", u.useremail);
		data.addProperty("userwx", u.userwx);
		data.addProperty("userqq", u.userqq);
		data.addProperty("usersign", u.usersign);
		data.addProperty("registerType", String.valueOf(u.registerType));
		data.addProperty("headImg", u.headImg);
		return data;
	}

	/** act "mobile" looks the name up as a bound mobile only; act "all" as any name. */
	private JsonObject login(Map<String, String> f) {
		BackendStore.User u = "mobile".equals(f.get("act")) ? store.findByMobile(f.get("username")) : store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		return denied != null ? denied : success(account(u));
	}

	/**
	 * Signs in with a QQ or WeChat openid; an openid that no account has yet makes a new account,
	 * whose password the server draws. The nickname comes from str when it is JSON with one.
	 */
	private JsonObject loginThird(Map<String, String> f) {
		String channel = f.get("channel");
		String openid = f.get("openid");
		if (!"qq".equals(channel) && !"wx".equals(channel) || empty(openid)) {
			return error("授权信息不完整");
		}
		BackendStore.User u = store.findByThird(channel, openid);
		if (u == null) {
			u = store.create(channel + "_" + openid, store.randomHex(16), "qq".equals(channel) ? BackendStore.REGISTER_QQ : BackendStore.REGISTER_WX);
			if ("qq".equals(channel)) {
				u.userqq = openid;
			} else {
				u.userwx = openid;
			}
			try {
				JsonObject info = JsonParser.parseString(f.get("str")).getAsJsonObject();
				if (info.has("nickname")) {
					u.nickname = info.get("nickname").getAsString();
				}
			} catch (RuntimeException e) {
				// str is not JSON with a nickname: the account keeps an empty one.
			}
		}
		return success(account(u));
	}

	private JsonObject register(Map<String, String> f) {
		String loginname = f.get("username");
		if (empty(loginname) || empty(f.get("password"))) {
			return error("用户名和密码不能为空");
		}
		if (store.find(loginname) != null) {
			return error("该用户名已被注册");
		}
		int type = loginname.trim().matches("1\\d{10}") ? BackendStore.REGISTER_MOBILE : BackendStore.REGISTER_NAME;
		BackendStore.User u = store.create(loginname.trim(), f.get("password"), type);
		if (type == BackendStore.REGISTER_MOBILE) {
			u.mobile = u.loginname;
		}
		return success(account(u));
	}

	/**
	 * Without a password: sends a code to a mobile that has no account yet. With a password: checks
	 * the code and makes the account, whose loginname is the mobile.
	 */
	private JsonObject mobileRegister(Map<String, String> f) {
		String mobile = f.get("mobile");
		if (empty(mobile)) {
			return error("手机号不能为空");
		}
		if (store.findByMobile(mobile) != null || store.find(mobile) != null) {
			return error("该手机号已注册");
		}
		if (!f.containsKey("password")) {
			store.newSmsCode(mobile);
			return success("验证码已发送");
		}
		if (empty(f.get("password"))) {
			return error("密码不能为空");
		}
		if (!store.useSmsCode(mobile, f.get("checknum"))) {
			return error("验证码错误");
		}
		BackendStore.User u = store.create(mobile, f.get("password"), BackendStore.REGISTER_MOBILE);
		u.mobile = mobile;
		return success(account(u));
	}

	private JsonObject userInfo(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		return denied != null ? denied : success(account(u));
	}

	private JsonObject modifyPassword(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password_old"));
		if (denied != null) {
			return denied.get("msg").getAsString().equals("密码错误") ? error("原密码错误") : denied;
		}
		if (empty(f.get("password_new"))) {
			return error("新密码不能为空");
		}
		u.password = f.get("password_new");
		return success(account(u));
	}

	private JsonObject updateNickname(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		if (empty(f.get("nickname"))) {
			return error("昵称不能为空");
		}
		u.nickname = f.get("nickname");
		return success("修改成功");
	}

	private JsonObject deleteUser(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		store.delete(u);
		return success("账号已注销");
	}

	private JsonObject unbindUser(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String channel = f.get("channel");
		if ("qq".equals(channel) && !u.userqq.isEmpty()) {
			u.userqq = "";
		} else if ("wx".equals(channel) && !u.userwx.isEmpty()) {
			u.userwx = "";
		} else {
			return error("未绑定该账号");
		}
		return success("解绑成功");
	}

	private JsonObject bindThird(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String channel = f.get("channel");
		String openid = f.get("openid");
		if (!"qq".equals(channel) && !"wx".equals(channel) || empty(openid)) {
			return error("授权信息不完整");
		}
		BackendStore.User other = store.findByThird(channel, openid);
		if (other != null && other != u) {
			return error("该账号已绑定其他用户");
		}
		if ("qq".equals(channel)) {
			u.userqq = openid;
		} else {
			u.userwx = openid;
		}
		JsonObject data = new JsonObject();
		data.addProperty("username", u.username);
		data.addProperty("loginname", u.loginname);
		data.addProperty("userwx", u.userwx);
		data.addProperty("userqq", u.userqq);
		return success(data);
	}

	/** An empty checknum sends a code to the mobile; a code binds the mobile to the account. */
	private JsonObject bindPhone(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String mobile = f.get("mobile");
		if (empty(mobile)) {
			return error("手机号不能为空");
		}
		BackendStore.User other = store.findByMobile(mobile);
		if (other != null && other != u) {
			return error("该手机号已被其他账号绑定");
		}
		if (empty(f.get("checknum"))) {
			store.newSmsCode(mobile);
			return success("验证码已发送");
		}
		if (!store.useSmsCode(mobile, f.get("checknum"))) {
			return error("验证码错误");
		}
		u.mobile = mobile;
		return success("绑定成功");
	}

	/** An empty checknum sends a code; a code and two equal passwords set the new password. */
	private JsonObject findPasswordByPhone(Map<String, String> f) {
		String mobile = f.get("mobile");
		BackendStore.User u = store.findByMobile(mobile);
		if (u == null) {
			return error("该手机号未绑定账号");
		}
		if (empty(f.get("checknum"))) {
			store.newSmsCode(mobile);
			return success("验证码已发送");
		}
		String pwd = f.get("password_new1");
		if (empty(pwd) || !pwd.equals(f.get("password_new2"))) {
			return error("两次输入的密码不一致");
		}
		if (!store.useSmsCode(mobile, f.get("checknum"))) {
			return error("验证码错误");
		}
		u.password = pwd;
		return success("密码已重置");
	}

	private JsonObject makeToken(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		u.token = store.randomHex(16);
		JsonObject data = new JsonObject();
		data.addProperty("token", u.token);
		return success(data);
	}

	private JsonObject countersign(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String countersign = f.get("countersign");
		if (empty(countersign)) {
			return error("口令不能为空");
		}
		for (BackendStore.User other : store.users()) {
			if (other != u && countersign.equals(other.countersign)) {
				return error("该口令已被使用");
			}
		}
		u.countersign = countersign;
		return success("口令已创建");
	}

	/** The share link is a page of this server: /share/<uid>/<dataId>. */
	private JsonObject shareContent(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String dataId = f.get("dataid");
		if (empty(dataId) || !dataId.matches("[A-Za-z0-9_]+")) {
			return error("分享的内容不存在");
		}
		JsonObject data = new JsonObject();
		data.addProperty("email", u.email);
		data.addProperty("share_url", baseUrl + "/share/" + u.uid + "/" + dataId);
		return success(data);
	}

	/** data is null when the app is up to date, else {url, content, version}. */
	private JsonObject checkVersion(Map<String, String> f) {
		if (currentVersion == null || compareVersions(f.get("version"), currentVersion) >= 0) {
			return success(JsonNull.INSTANCE);
		}
		JsonObject data = new JsonObject();
		data.addProperty("version", currentVersion);
		data.addProperty("url", currentVersionUrl);
		data.addProperty("content", currentVersionContent);
		return success(data);
	}

	/** Compares dotted versions number by number ("1.10" is above "1.9"). */
	private static int compareVersions(String a, String b) {
		String[] pa = (a == null ? "" : a).split("\\D+");
		String[] pb = b.split("\\D+");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
			long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/** notice is "" when there is none. */
	private JsonObject sdkNotice() {
		JsonObject data = new JsonObject();
		if (notice == null) {
			data.addProperty("notice", "");
		} else {
			data.add("notice", notice);
		}
		return success(data);
	}

	private JsonObject checkTemplateBind(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		JsonObject data = new JsonObject();
		data.addProperty("bind", u.templateBound ? "yes" : "no");
		return success(data);
	}

	/** Whether the request's account is one that bindTemplateAccount unlocked. */
	private boolean unlocked(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		return u != null && u.password.equals(f.get("password")) && u.templateBound;
	}

	/** The note templates and their categories ("configuer"); locked unless the account is bound. */
	private JsonObject templateList(Map<String, String> f) {
		String lock = unlocked(f) ? "0" : "1";
		List<JsonObject> templates = new ArrayList<JsonObject>();
		for (String name : folders(new File(filesDir, "templates"))) {
			templates.add(templateItem(name, lock));
		}
		JsonObject data = new JsonObject();
		data.add("configuer", catalog.getAsJsonArray("configuer"));
		data.add("items", byCategory(templates));
		return success(data);
	}

	/** Asked without an account, so the template is answered locked. */
	private JsonObject templateByName(String name) {
		if (!name.matches(NAME) || !new File(filesDir, "templates/" + name + "/info.json").isFile()) {
			return error("模板不存在");
		}
		return success(templateItem(name, "1"));
	}

	private JsonObject templateItem(String name, String lock) {
		File dir = new File(filesDir, "templates/" + name);
		JsonObject item = JsonParser.parseString(read(new File(dir, "info.json"))).getAsJsonObject();
		item.addProperty("protocol_name", name);
		item.addProperty("lock", lock);
		item.addProperty("down_url", baseUrl + "/files/template/" + name + ".zip");
		item.addProperty("thumbnail_url", baseUrl + "/files/thumb/" + name + ".png");
		addSize(item, dir);
		return item;
	}

	/** The letter papers of a theme, as templates of that theme. */
	private JsonObject themeTemplateList(Map<String, String> f) {
		String themeId = f.get("theme_id");
		if (themeId == null || !themeId.matches(NAME) || !new File(filesDir, "themes/" + themeId).isDirectory()) {
			return error("主题不存在");
		}
		String lock = unlocked(f) ? "0" : "1";
		List<JsonObject> papers = new ArrayList<JsonObject>();
		for (String paper : folders(new File(filesDir, "themes/" + themeId))) {
			File dir = new File(filesDir, "themes/" + themeId + "/" + paper);
			JsonObject item = JsonParser.parseString(read(new File(dir, "info.json"))).getAsJsonObject();
			item.addProperty("theme_id", themeId);
			item.addProperty("protocol_name", paper);
			item.addProperty("lock", lock);
			item.addProperty("down_url", baseUrl + "/files/theme/" + themeId + "/" + paper + ".zip");
			item.addProperty("down_js", baseUrl + "/files/theme/" + themeId + "/theme.js");
			item.addProperty("thumbnail_url", baseUrl + "/files/thumb/" + paper + ".png");
			addSize(item, dir);
			papers.add(item);
		}
		JsonObject data = new JsonObject();
		data.add("configuer", new JsonArray());
		data.add("items", byCategory(papers));
		return success(data);
	}

	/**
	 * The items of a template list as the app reads them (TemplateManager, TemplateSelectActivity):
	 * one object per category, mapping its key (the templates' template_id) to its templates.
	 */
	private static JsonArray byCategory(List<JsonObject> templates) {
		Map<String, JsonArray> categories = new LinkedHashMap<String, JsonArray>();
		for (JsonObject template : templates) {
			String key = template.has("template_id") ? template.get("template_id").getAsString() : "";
			categories.computeIfAbsent(key, k -> new JsonArray()).add(template);
		}
		JsonArray items = new JsonArray();
		for (Map.Entry<String, JsonArray> category : categories.entrySet()) {
			JsonObject item = new JsonObject();
			item.add(category.getKey(), category.getValue());
			items.add(item);
		}
		return items;
	}

	/** Each theme with its first letter paper. */
	private JsonObject themeList() {
		JsonArray items = new JsonArray();
		JsonObject names = catalog.getAsJsonObject("themes");
		for (String themeId : folders(new File(filesDir, "themes"))) {
			List<String> papers = folders(new File(filesDir, "themes/" + themeId));
			if (papers.isEmpty()) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("theme_id", themeId);
			item.addProperty("letter_paper", papers.get(0));
			item.addProperty("down_js", baseUrl + "/files/theme/" + themeId + "/theme.js");
			item.addProperty("down_url", baseUrl + "/files/theme/" + themeId + "/" + papers.get(0) + ".zip");
			JsonObject name = names.has(themeId) ? names.getAsJsonObject(themeId) : new JsonObject();
			item.addProperty("theme_name", name.has("theme_name") ? name.get("theme_name").getAsString() : themeId);
			item.addProperty("theme_desc", name.has("theme_desc") ? name.get("theme_desc").getAsString() : "");
			item.addProperty("thumbnail_url", baseUrl + "/files/thumb/" + themeId + ".png");
			items.add(item);
		}
		JsonObject data = new JsonObject();
		data.add("items", items);
		return success(data);
	}

	private void addSize(JsonObject item, File dir) {
		int bytes = zipFolder(dir).length;
		item.addProperty("size", String.valueOf(bytes));
		item.addProperty("templateSize", ((bytes + 1023) / 1024) + "KB");
	}

	private JsonObject collectUrl(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		if (empty(f.get("url"))) {
			return error("收藏地址不能为空");
		}
		u.collectedUrls.add(f.get("channel") + " " + f.get("url"));
		return success("收藏成功");
	}

	/**
	 * str is a record's JSON (DbDataInfo.buildJSONString); the record is stored under the
	 * account's next version as changed ("a").
	 */
	private JsonObject asynMail(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		String dataId;
		try {
			dataId = JsonParser.parseString(f.get("str")).getAsJsonObject().get("dataId").getAsString();
		} catch (RuntimeException e) {
			return error("数据格式错误");
		}
		if (empty(dataId)) {
			return error("数据格式错误");
		}
		store.record(u, dataId, "a", f.get("str"));
		JsonObject data = new JsonObject();
		data.addProperty("asyn", "success");
		return success(data);
	}

	private static JsonObject item(BackendStore.Record r) {
		JsonObject item = new JsonObject();
		item.addProperty("s", r.dataId);
		item.addProperty("o", r.operate);
		item.addProperty("v", r.version);
		item.addProperty("folder", r.folder);
		return item;
	}

	/** The record of one dataId: data.items is that one item. */
	private JsonObject versionFolder(Map<String, String> f) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			return denied;
		}
		BackendStore.Record r = u.records.get(f.get("dataid"));
		if (r == null) {
			return error("数据不存在");
		}
		JsonObject data = new JsonObject();
		data.add("items", item(r));
		return success(data);
	}

	/**
	 * The records older than version (all of them for version 0) or newer than it: data.items
	 * is an array. A missing account is answered with code "2400" (the account was cleared).
	 */
	private JsonObject checkout(Map<String, String> f, boolean newer) {
		BackendStore.User u = store.find(f.get("username"));
		JsonObject denied = denied(u, f.get("password"));
		if (denied != null) {
			if (u == null) {
				denied.addProperty("code", "2400");
			}
			return denied;
		}
		long version;
		try {
			version = Long.parseLong(f.get("version"));
		} catch (RuntimeException e) {
			return error("版本号错误");
		}
		JsonArray items = new JsonArray();
		for (BackendStore.Record r : store.records(u, version, newer)) {
			items.add(item(r));
		}
		JsonObject data = new JsonObject();
		data.add("items", items);
		return success(data);
	}

	// ---------------------------------------------------------------- files

	/**
	 * /files/template/<name>.zip, /files/theme/<theme>/<paper>.zip, /files/theme/<theme>/theme.js,
	 * /files/font/<name>.zip, /files/thumb/<name>.png, /files/apk/<name>.apk and /share/<uid>/<dataId>.
	 */
	private void serveFile(HttpExchange exchange, String path) throws IOException {
		String[] p = path.substring(1).split("/");
		for (String part : p) {
			if (!part.matches("[A-Za-z0-9_.]+") || part.startsWith(".")) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		String where = String.join("/", Arrays.copyOf(p, Math.min(p.length, 2)));
		byte[] body = null;
		String type = "application/zip";
		if (where.equals("files/template") && p.length == 3 && p[2].endsWith(".zip")) {
			body = zipFolder(new File(filesDir, "templates/" + p[2].replace(".zip", "")));
		} else if (where.equals("files/theme") && p.length == 4 && p[3].equals("theme.js")) {
			body = readBytes(new File(filesDir, "themes/" + p[2] + "/theme.js"));
			type = "application/javascript; charset=utf-8";
		} else if (where.equals("files/theme") && p.length == 4 && p[3].endsWith(".zip")) {
			body = zipFolder(new File(filesDir, "themes/" + p[2] + "/" + p[3].replace(".zip", "")));
		} else if (where.equals("files/font") && p.length == 3 && p[2].endsWith(".zip")) {
			String ttf = p[2].replace(".zip", ".ttf");
			byte[] font = readBytes(new File(filesDir, "fonts/" + ttf));
			body = font == null ? null : zip(ttf, font);
		} else if (where.equals("files/thumb") && p.length == 3 && p[2].endsWith(".png")) {
			body = thumbnail(p[2]);
			type = "image/png";
		} else if (where.equals("files/apk") && p.length == 3 && p[2].endsWith(".apk") && currentVersion != null) {
			body = zip("AndroidManifest.xml", ("<manifest versionName=\"" + currentVersion + "\"/>").getBytes(StandardCharsets.UTF_8));
			type = "application/vnd.android.package-archive";
		} else if (where.startsWith("share/") && p.length == 3) {
			body = sharePage(p[1], p[2]);
			type = "text/html; charset=utf-8";
		}
		if (body == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, type, body);
		}
	}

	/** The folder's files at the top of the zip, as the app unzips them into the template's folder. */
	private static byte[] zipFolder(File dir) {
		if (!new File(dir, "info.json").isFile()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, "");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static byte[] zip(String name, byte[] content) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** A plain 120x180 card in a colour of its own for each name. */
	private static byte[] thumbnail(String name) throws IOException {
		BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.25f, 0.9f);
		g.setColor(color);
		g.fillRect(0, 0, 120, 180);
		g.setColor(color.darker());
		g.fillRect(0, 150, 120, 30);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** The page of a share link: the record's title and description when sync reported them. */
	private byte[] sharePage(String uid, String dataId) {
		String title = dataId;
		String describe = "";
		synchronized (this) {
			BackendStore.User u = store.findByUid(uid);
			if (u == null) {
				return null;
			}
			BackendStore.Record r = u.records.get(dataId);
			if (r != null && r.json != null) {
				JsonObject json = JsonParser.parseString(r.json).getAsJsonObject();
				title = json.has("dataTitle") ? json.get("dataTitle").getAsString() : title;
				describe = json.has("describe") ? json.get("describe").getAsString() : "";
			}
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>"
				+ "<body><h1>" + escape(title) + "</h1><p>" + escape(describe) + "</p></body></html>";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The sub-folders (names only), sorted. */
	private static List<String> folders(File dir) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && file.getName().matches(NAME)) {
					names.add(file.getName());
				}
			}
		}
		names.sort(null);
		return names;
	}

	private static byte[] readBytes(File file) {
		try {
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(File file) {
		byte[] bytes = readBytes(file);
		if (bytes == null) {
			throw new IllegalStateException("missing " + file);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
