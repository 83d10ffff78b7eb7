package com.weldario.mark.common.mail;

import com.weldario.mark.common.utils.CommLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FromStringTerm;
import javax.mail.search.SubjectTerm;

/**
 * Reads and files the account's mail over IMAP. A data mail is the one whose subject is its
 * dataId; when several carry the same dataId the last one to arrive is the current version.
 * Mail sent by the app arrives in INBOX, so a named folder that does not exist on the server
 * (yet) stands for INBOX.
 */
public class MailIMAP {

	private static final String INBOX = "INBOX";

	/**
	 * Connects to the account's IMAP server; null when the connection or login fails.
	 */
	public static Store getStore(MailConfig mailConfig) {
		Store store = null;
		try {
			// A new session for each connection; host and port are passed again to connect.
			Session session = Session.getInstance(mailConfig.getSSLImapProperties());
			store = session.getStore("imap");
			store.connect(mailConfig.receiveMailServerHost, mailConfig.receiveMailServerPort,
					mailConfig.userName, mailConfig.password);
		} catch (MessagingException e) {
			CommLog.e("getStore " + mailConfig.userName + ": " + e.toString());
			// Callers must check for null before using the store.
			store = null;
		}
		return store;
	}

	public static void closeStore(Store store) {
		if (store == null)
			return;
		try {
			// Errors on close are only logged.
			store.close();
		} catch (MessagingException e) {
			CommLog.d("closeStore " + e.toString());
		}
	}

	/**
	 * Creates the folder if it is missing. A non-empty checkdata is put into the folder as a
	 * small mail with that subject (once), so isMailExits(store, folder, checkdata) tells later
	 * that the folder is in place.
	 */
	public static boolean addFolder(String folderName, String checkdata, MailConfig mailConfig) {
		boolean ret = false;
		Store store = getStore(mailConfig);
		if (store == null)
			return ret;
		try {
			Folder folder = store.getFolder(folderName);
			// HOLDS_MESSAGES: the folder can take mails.
			if (!folder.exists())
				folder.create(Folder.HOLDS_MESSAGES);
			if (checkdata != null && !checkdata.equals("")) {
				folder.open(Folder.READ_WRITE);
				// The check mail goes in only if none with this subject is there, so repeated
				// calls add it once.
				if (findMails(folder, checkdata).isEmpty()) {
					// The mail is appended straight to the folder and never sent; the session only
					// serves to build it.
					MimeMessage check = new MimeMessage(Session.getInstance(mailConfig.getSSLImapProperties()));
					check.setFrom(new InternetAddress(mailConfig.fromAddress));
					check.setRecipient(Message.RecipientType.TO, new InternetAddress(mailConfig.toAddress));
					check.setSubject(checkdata);
					check.setSentDate(new Date());
					check.setText(checkdata, "utf-8");
					folder.appendMessages(new Message[] { check });
				}
				// false: nothing is expunged.
				folder.close(false);
			}
			ret = true;
		} catch (MessagingException e) {
			CommLog.e("addFolder " + folderName + ": " + e.toString());
		} finally {
			closeStore(store);
		}
		return ret;
	}

	/**
	 * Deletes every mail of dataId from the folder. True when the folder was searched and
	 * expunged, also if no such mail was there.
	 */
	public static boolean deleteMail(String folderName, String dataId, MailConfig mailConfig) {
		boolean ret = false;
		Store store = getStore(mailConfig);
		if (store == null)
			return ret;
		try {
			// A missing folder falls back to INBOX, so the mails of dataId are then deleted from
			// INBOX.
			Folder folder = openFolder(store, folderName, Folder.READ_WRITE);
			for (Message msg : findMails(folder, dataId)) {
				msg.setFlag(Flags.Flag.DELETED, true);
			}
			// true expunges the flagged mails; only this removes them.
			folder.close(true);
			ret = true;
			CommLog.d("deleteMail " + folder.getFullName() + " " + dataId);
		} catch (MessagingException e) {
			CommLog.e("deleteMail " + dataId + ": " + e.toString());
		} finally {
			closeStore(store);
		}
		return ret;
	}

	/**
	 * Files the mails of dataId from INBOX into the folder, creating it if missing. True when
	 * the move ran, also if INBOX held no such mail.
	 */
	public static boolean moveMail(String folderName, String dataId, MailConfig mailConfig) {
		boolean ret = false;
		Store store = getStore(mailConfig);
		if (store == null)
			return ret;
		try {
			Folder target = store.getFolder(folderName);
			if (!target.exists())
				target.create(Folder.HOLDS_MESSAGES);
			Folder inbox = store.getFolder(INBOX);
			// IMAP treats the INBOX name regardless of case. Filing INBOX into itself would copy
			// the mails and then delete the originals, so it is skipped.
			if (!target.getFullName().equalsIgnoreCase(inbox.getFullName())) {
				inbox.open(Folder.READ_WRITE);
				ArrayList<Message> msgs = findMails(inbox, dataId);
				if (!msgs.isEmpty()) {
					// The copy runs before the originals are flagged; if it throws, nothing is
					// flagged and INBOX keeps the mails.
					inbox.copyMessages(msgs.toArray(new Message[msgs.size()]), target);
					for (Message msg : msgs) {
						msg.setFlag(Flags.Flag.DELETED, true);
					}
				}
				// Expunging removes the originals and completes the move.
				inbox.close(true);
			}
			ret = true;
		} catch (MessagingException e) {
			CommLog.e("moveMail " + dataId + " to " + folderName + ": " + e.toString());
		} finally {
			closeStore(store);
		}
		return ret;
	}

	/**
	 * True when any folder of the account holds a mail whose subject is searchStr.
	 */
	public static boolean searchMail(String searchStr, MailConfig mailConfig) {
		boolean ret = false;
		Store store = getStore(mailConfig);
		if (store == null)
			return ret;
		try {
			// "*" lists folders at every depth; folders that only hold subfolders are skipped.
			for (Folder folder : store.getDefaultFolder().list("*")) {
				if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0)
					continue;
				folder.open(Folder.READ_ONLY);
				// Stops at the first folder with a match.
				ret = !findMails(folder, searchStr).isEmpty();
				folder.close(false);
				if (ret)
					break;
			}
		} catch (MessagingException e) {
			CommLog.e("searchMail " + searchStr + ": " + e.toString());
		} finally {
			closeStore(store);
		}
		return ret;
	}

	/**
	 * True when the folder holds a mail of dataId; false also when store is null (no connection).
	 */
	public static boolean isMailExits(Store store, String folderName, String dataId) {
		// The store belongs to the caller and stays open.
		boolean ret = false;
		if (store == null)
			return ret;
		try {
			// Falls back to INBOX, as deleteMail does.
			Folder folder = openFolder(store, folderName, Folder.READ_ONLY);
			ret = !findMails(folder, dataId).isEmpty();
			folder.close(false);
		} catch (MessagingException e) {
			CommLog.e("isMailExits " + dataId + ": " + e.toString());
		}
		return ret;
	}

	/**
	 * Saves the current mail of dataId in the folder as the .eml file mailFilePath (replacing
	 * it); null when there is no such mail or it cannot be saved.
	 */
	public static File receiveMailToFileByDataId(String folderName, String dataId, String mailFilePath, Store store) {
		File file = null;
		try {
			// The store belongs to the caller and is not closed here.
			Folder folder = openFolder(store, folderName, Folder.READ_ONLY);
			ArrayList<Message> msgs = findMails(folder, dataId);
			if (!msgs.isEmpty()) {
				File mailFile = new File(mailFilePath);
				mailFile.getParentFile().mkdirs();
				// The last match is the latest arrival, the current version.
				if (writeMailToFile(msgs.get(msgs.size() - 1), mailFile))
					file = mailFile;
			}
			folder.close(false);
		} catch (MessagingException e) {
			CommLog.e("receiveMailToFileByDataId " + dataId + ": " + e.toString());
		}
		return file;
	}

	/**
	 * Saves every mail from fromEmail in the folder into the directory saveFilePath as
	 * &lt;subject&gt;.eml (a later mail with the same subject replaces the earlier one). Mails whose
	 * subject is not a plain file name are skipped. Returns the files written, null when the
	 * folder cannot be read.
	 */
	public static File[] receiveMailToFile(String folderName, String fromEmail, String saveFilePath, MailConfig mailConfig) {
		File[] files = null;
		Store store = getStore(mailConfig);
		if (store == null)
			return files;
		try {
			Folder folder = openFolder(store, folderName, Folder.READ_ONLY);
			// FromStringTerm matches fromEmail anywhere in the sender's address, ignoring case.
			Message[] msgs = folder.search(new FromStringTerm(fromEmail));
			File dir = new File(saveFilePath);
			dir.mkdirs();
			Map<String, File> saved = new LinkedHashMap<String, File>();
			for (Message msg : msgs) {
				String subject = msg.getSubject();
				// The subject becomes a file name in dir. Empty, "." and ".." and any subject with
				// a separator are rejected, so every file stays directly in dir.
				if (subject == null || subject.equals("") || subject.equals(".") || subject.equals("..")
						|| !new File(subject).getName().equals(subject)) {
					CommLog.d("receiveMailToFile skip subject " + subject);
					continue;
				}
				File mailFile = new File(dir, subject + ".eml");
				if (writeMailToFile(msg, mailFile))
					saved.put(subject, mailFile);
			}
			folder.close(false);
			// An empty array when no mail qualifies; null only on failure.
			files = saved.values().toArray(new File[saved.size()]);
		} catch (MessagingException e) {
			CommLog.e("receiveMailToFile " + folderName + ": " + e.toString());
		} finally {
			closeStore(store);
		}
		return files;
	}

	/**
	 * Opens the named folder, or INBOX when the name is empty or no such folder exists.
	 */
	private static Folder openFolder(Store store, String folderName, int mode) throws MessagingException {
		Folder folder = null;
		if (folderName != null && !folderName.equals(""))
			folder = store.getFolder(folderName);
		// getFolder gives a folder object whether or not it exists, so exists() decides the
		// fallback; folder is null only for an empty name.
		if (folder == null || !folder.exists())
			folder = store.getFolder(INBOX);
		folder.open(mode);
		return folder;
	}

	/**
	 * The mails of the open folder whose subject is exactly dataId, in arrival order.
	 */
	private static ArrayList<Message> findMails(Folder folder, String dataId) throws MessagingException {
		ArrayList<Message> list = new ArrayList<Message>();
		// SubjectTerm matches substrings, so the subject is compared again.
		for (Message msg : folder.search(new SubjectTerm(dataId))) {
			// getSubject may be null, and equals then gives false.
			if (dataId.equals(msg.getSubject()))
				list.add(msg);
		}
		return list;
	}

	private static boolean writeMailToFile(Message msg, File file) {
		boolean ret = false;
		// Opening the stream truncates an existing file, so after a failed write no earlier copy
		// survives.
		try (OutputStream out = new FileOutputStream(file)) {
			msg.writeTo(out);
			ret = true;
		} catch (IOException | MessagingException e) {
			CommLog.e("writeMailToFile " + file.getAbsolutePath() + ": " + e.toString());
		}
		// The stream is closed by now, so the half-written .eml can be removed.
		if (!ret)
			file.delete();
		return ret;
	}
}
