package com.weldario.mark.service.manager;

import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.mail.MailConfig;
import com.weldario.mark.common.mail.MailSMTP;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.UserInfo;

import java.io.File;

import javax.mail.Store;

/**
 * The mails of one user's records for the data service: writes a record's .eml file, sends it,
 * fetches and deletes mails in the mailbox and maps a fetched mail into the database. The work is
 * done by the model MailManager (mark.model.manager).
 */
public class MailManager {

	private UserInfo userInfo;

	public MailManager(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * The .eml file of a record: &lt;category folder of the user&gt;/&lt;dataId&gt;.eml.
	 */
	public static String getMailPath(String userid, DbDataInfo info) {
		return com.weldario.mark.model.manager.MailManager.getMailPath(userid, info);
	}

	/**
	 * Writes the record as the mail file info.mailPath: the body is the record's text, the
	 * attachments are its files and the record itself as &lt;dataId&gt;.json (the layout that
	 * CacheManager.extractMailToCache reads back). The json is written into the record's cache
	 * folder.
	 */
	public void saveDbInfoToMail(DbDataInfo info, UserMailConfig mailConfig) {
		// The json sits in a folder of its own, <dataCacheDir>/<dataId>/<dataId>.json. It is
		// written before the mail is built because getMailInfo takes its absolute path to attach
		// it.
		File jsonFile = new File(new File(GlobalFileAccessor.getInstance().dataCacheDir, info.dataId), info.dataId + ".json");
		FileUtils.saveContentToFile(info.buildJSONString(), jsonFile);
		File mailFile = new File(info.mailPath);
		// Creates the category folder, so the first mail of a category can still be written.
		mailFile.getParentFile().mkdirs();
		MailSMTP.saveMailToFile(mailFile, info.getMailInfo(jsonFile.getAbsolutePath()), mailConfig);
	}

	/**
	 * Sends the record's mail file; 1 when sent, a MailSMTP error code (or -1 without a file)
	 * else.
	 */
	public int sendMail(DbDataInfo info, UserMailConfig mailConfig) {
		return com.weldario.mark.model.manager.MailManager.sendMail(info, mailConfig);
	}

	/**
	 * Deletes the mails of dataId from the mailbox folder of its category.
	 */
	public boolean deleteMailByIMAP(String dataId, UserMailConfig mailConfig) {
		return com.weldario.mark.model.manager.MailManager.deleteMailByIMAP(dataId, mailConfig);
	}

	/**
	 * Fetches the mail of dataId from the folder into the file mailFilePath; null when the
	 * mailbox can't be reached or holds no such mail.
	 */
	public File receiveMailToFileByDataId(String folder, String dataId, String mailFilePath, MailConfig mailConfig) {
		// The store is opened here and closed in the finally below. It is closed whether the fetch
		// returns a file, returns null or throws.
		Store store = com.weldario.mark.model.manager.MailManager.getStore(mailConfig);
		if (store == null) {
			return null;
		}
		try {
			return com.weldario.mark.model.manager.MailManager.receiveMailToFileByDataId(folder, dataId, mailFilePath, store);
		} finally {
			com.weldario.mark.model.manager.MailManager.closeStore(store);
		}
	}

	/**
	 * Stores the record of a fetched mail (with its files in the cache) in the user's database;
	 * false when the mail can't be read.
	 */
	public boolean mapMailToSQL(DBManager dbManager, File mailFile, MailConfig mailConfig) {
		// The record goes into the database of the userInfo this manager was built with.
		return com.weldario.mark.model.manager.MailManager.mapMailToSQL(userInfo, mailFile, mailConfig);
	}
}
