/*
 * Part of the replacement for the app's HTTP backend (see BackendServer), which can't be had:
 * the accounts it knows, the SMS codes it has issued, and per account the records that sync
 * reported. Kept in memory only; each server starts empty.
 */
package com.weldario.stubs.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts, SMS codes and synced records. Not thread-safe: BackendServer calls it under its own
 * lock.
 */
class BackendStore {

	/** Register types: by name, by mobile, by QQ, by WeChat. */
	static final int REGISTER_NAME = 0;
	static final int REGISTER_MOBILE = 1;
	static final int REGISTER_QQ = 2;
	static final int REGISTER_WX = 3;

	/** One account; the fields are the ones the app reads back. */
	static class User {
		String uid;
		String username;
		String loginname;
		/** As the app sends it (an md5). */
		String password;
		String email;
		String nickname = "";
		String mobile = "";
		String useremail = "";
		String userwx = "";
		String userqq = "";
		/** Key of the user's encrypted data ("usersign"): 32 hex characters. */
		String usersign;
		String headImg = "";
		int registerType;
		String token = "";
		String countersign = "";
		/** Set only by BackendServer.bindTemplateAccount. */
		boolean templateBound;
		List<String> collectedUrls = new ArrayList<String>();
		/** Highest version handed out to this account's records. */
		long lastVersion;
		/** Latest record of each dataId, in order of first report. */
		Map<String, Record> records = new LinkedHashMap<String, Record>();
	}

	/** The latest state of one dataId: what the app's PullInfo reads as s, o, v and folder. */
	static class Record {
		String dataId;
		/** "a" added or updated, "d" deleted. */
		String operate;
		long version;
		String folder;
		/** The record's JSON as asyn_mail sent it, or null. */
		String json;
	}

	/** Suffix the app adds to account names (NetManager.ChangeUsername). */
	private static final String ACCOUNT_SUFFIX = "@notes.example";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private int nextUid = 10001;

	/**
	 * The account a name stands for: its username (with or without the account suffix), its
	 * loginname or its bound mobile. null when none matches.
	 */
	User find(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String key = name.trim();
		String bare = key.endsWith(ACCOUNT_SUFFIX) ? key.substring(0, key.length() - ACCOUNT_SUFFIX.length()) : key;
		for (User u : users.values()) {
			if (u.username.equals(bare) || u.loginname.equals(key) || u.loginname.equals(bare) || key.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	Collection<User> users() {
		return users.values();
	}

	User findByUid(String uid) {
		return users.get(uid);
	}

	User findByMobile(String mobile) {
		if (mobile == null || mobile.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	/** The account bound to a QQ ("qq") or WeChat ("wx") openid, or null. */
	User findByThird(String channel, String openid) {
		if (openid == null || openid.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (openid.equals("qq".equals(channel) ? u.userqq : u.userwx)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * A new account. The username is the loginname when that is a plain name, otherwise "u" + uid
	 * (a plain name never has that form);
	 * the mail address is the username at the mail domain (system property story.mail.domain,
	 * default "@notes.example", as the app's MailHostInfo).
	 */
	User create(String loginname, String password, int registerType) {
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.loginname = loginname;
		boolean plain = loginname.matches("[A-Za-z][A-Za-z0-9_.]{1,31}") && !loginname.matches("u\\d+");
		u.username = plain ? loginname : "u" + u.uid;
		u.password = password;
		u.email = u.username + System.getProperty("story.mail.domain", "@notes.example");
		u.usersign = randomHex(16);
		u.registerType = registerType;
		users.put(u.uid, u);
		return u;
	}

	void delete(User u) {
		users.remove(u.uid);
	}

	/** Issues a new six-digit code for the mobile, replacing any earlier one. */
	String newSmsCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		return code;
	}

	String lastSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** true when the code is the mobile's current one; the code is then used up. */
	boolean useSmsCode(String mobile, String code) {
		if (code == null || code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
			return false;
		}
		smsCodes.remove(mobile);
		return true;
	}

	/** Records the dataId's new state under the account's next version. */
	Record record(User u, String dataId, String operate, String json) {
		Record r = new Record();
		r.dataId = dataId;
		r.operate = operate;
		r.version = ++u.lastVersion;
		r.folder = mailFolder(dataId);
		r.json = json;
		u.records.remove(dataId);
		u.records.put(dataId, r);
		return r;
	}

	/**
	 * Records older than a version (version 0: all records), or newer than it, ordered by
	 * version.
	 */
	List<Record> records(User u, long version, boolean newer) {
		List<Record> list = new ArrayList<Record>();
		for (Record r : u.records.values()) {
			if (newer ? r.version > version : (version == 0 || r.version < version)) {
				list.add(r);
			}
		}
		list.sort((a, b) -> Long.compare(a.version, b.version));
		return list;
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b) {
			hex.append(String.format("%02x", x & 0xff));
		}
		return hex.toString();
	}

	/**
	 * The mailbox folder a record's mail is kept in, by the app's own layout (the category is the
	 * first four characters of the dataId, a timestamp follows the fifth): 1005 in INBOX;
	 * 1000, 1002, 1004 in a folder of that name; 1001, 1003 in "yyyy_MM/<category>"; other
	 * categories in INBOX, where the mail arrives.
	 */
	static String mailFolder(String dataId) {
		String category = dataId.length() >= 4 ? dataId.substring(0, 4) : "";
		switch (category) {
			case "1000":
			case "1002":
			case "1004":
				return category;
			case "1001":
			case "1003":
				try {
					long time = Long.parseLong(dataId.substring(5));
					return new SimpleDateFormat("yyyy_MM").format(new Date(time)) + "/" + category;
				} catch (RuntimeException e) {
					return "INBOX";
				}
			default:
				return "INBOX";
		}
	}
}
