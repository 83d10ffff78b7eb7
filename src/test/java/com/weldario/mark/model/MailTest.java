/*
 * Creates a note through NoteManager and saves it as an .eml holding its picture and a JSON copy
 * of its row. It then follows three paths: importing that mail into another user's empty database
 * with MailManager.mapMailToSQL, encrypting it to a .sec file and reading it back, and sending it
 * over SMTP to the TestServers mail server before fetching it back over IMAP. The mail servers
 * start in a static block when the class loads. setUp switches to the device user, who owns the
 * note that saveNoteAsMail creates, and builds one UserMailConfig from a fixed account, alice,
 * that both tests use for writing and reading mail.
 */
package com.weldario.mark.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.mail.MailConfig;
import com.weldario.mark.common.mail.MailSMTP;
import com.weldario.mark.common.mail.ReceiveMailInfo;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.MailManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.NoteWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Store;

/** A note as a mail: its .eml with a picture, mapped back into SQL, its encrypted copy, and its round trip through SMTP and IMAP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailTest {

	static {
		TestServers.start();
	}

	private static final ArrayList<String> NOTES = new ArrayList<String>(Arrays.asList("1001"));
	/**
	 * Fixed bytes written as the picture file, compared byte for byte once the mail has been
	 * imported again.
	 */
	private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
	private UserInfo alice;
	private MailConfig config;

	@Before
	public void setUp() {
		CommUtils.initUitls(RuntimeEnvironment.getApplication());
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
		alice = new UserInfo();
		alice.userid = "1234";
		alice.username = "alice";
		alice.password = "secret";
		// The same config is used to write the .eml, to map it back, and to send and receive it.
		config = new UserMailConfig(alice.getMailUserInfo());
	}

	/** A note with a picture, added from the editor, saved as its .eml the way the data service builds it. */
	private DbDataInfo saveNoteAsMail() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
		Files.write(picture.toPath(), PICTURE);
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = "海边";
		note.dataContent = "<p>sea<img src=\"file://" + picture.getPath() + "\"></p>";
		note.notebookId = "1010_1";
		note.dataTags.add("travel");
		note.filelist.add(new FileInfo(picture.getPath()));
		Result added = new Result();
		NoteManager.asyncAddNoteData(note, added);
		// The Result carries the new note's id, and the row is reloaded to get mailPath and the
		// stored fields.
		DbDataInfo row = DataManager.getDbDataInfoById(added.<String>get());

		// The row's JSON is saved to <dataId>.json, and its path passed to getMailInfo puts that
		// file in the mail as a second attachment.
		File json = new File(RuntimeEnvironment.getApplication().getCacheDir(), row.dataId + ".json");
		FileUtils.saveContentToFile(row.buildJSONString(), json);
		assertTrue(MailSMTP.saveMailToFile(new File(row.mailPath), row.getMailInfo(json.getPath()), config));
		return row;
	}

	@Test
	public void aNoteMailMapsBackIntoSqlAndItsSecCopyReadsBack() throws Exception {
		DbDataInfo row = saveNoteAsMail();
		File eml = new File(row.mailPath);
		// The stored copy of the picture is deleted, so the bytes checked after the import can
		// only come from the mail's attachment.
		assertTrue(new File(NoteWorker.GetFileList(row).get(0).getPathFilename()).delete());
		UserManager.modifyUserInfo(alice);
		UserManager.getInstance().swapUser(alice.userid, false);
		// alice's database starts with no notes, so mapMailToSQL has to create the row and its
		// tag.
		assertTrue(DataManager.getDataIdsByCategory(NOTES).isEmpty());
		assertTrue(MailManager.mapMailToSQL(UserManager.getInstance().getUserInfo(), eml, config));

		assertEquals(Arrays.asList(row.dataId), DataManager.getDataIdsByTag("travel", NOTES));
		DataInfo back = new DataInfo();
		DataManager.getDbDataInfoById(row.dataId).iniDataInfo(back);
		assertEquals("海边", back.dataTitle);
		assertEquals("1010_1", back.notebookId);
		assertEquals(Arrays.asList("travel"), back.dataTags);
		// The imported row's mailPath points at the .eml it was read from.
		assertEquals(eml.getAbsolutePath(), back.mailPath);
		File picture = new File(back.metaDataNewNoteInfo.filelist.get(0).getPathFilename());
		assertArrayEquals(PICTURE, Files.readAllBytes(picture.toPath()));
		assertTrue(back.fullContent, back.fullContent.contains("file://" + picture.getPath()));

		// The key is the md5 of a fixed string; the same key encrypts and decrypts.
		String seckey = CommUtils.md5("usersign");
		String sec = MailManager.saveMailToSecMail(seckey, new FileInfo(eml.getPath()));
		assertTrue(sec.endsWith(row.dataId + ".sec"));
		// The encrypted file must not contain the note id in plain text.
		assertFalse(FileUtils.getFileContent(sec).contains(row.dataId));
		assertEquals(FileUtils.getFileContent(eml.getPath()), MailManager.readSecMailToString(seckey, new FileInfo(sec)));
	}

	@Test
	public void aNoteMailIsSentOverSmtpAndReceivedOverImap() throws Exception {
		// Creates the mailbox login that config uses, with alice's password.
		TestServers.mail.setUser(config.userName, config.userName, "secret");
		DbDataInfo row = saveNoteAsMail();
		// The count before sending lets the wait below expect exactly one more message.
		int received = TestServers.mail.getReceivedMessages().length;
		assertEquals(MailSMTP.MAIL_SEND_STEP_OK, MailManager.sendMail(row, config));
		assertTrue(TestServers.mail.waitForIncomingEmail(5000, received + 1));

		Store store = MailManager.getStore(config);
		assertNotNull(store);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pulled.eml").getPath();
		// The mail is fetched by note id from INBOX into a cache file; the store is closed before
		// the checks.
		File pulled = MailManager.receiveMailToFileByDataId("INBOX", row.dataId, path, store);
		MailManager.closeStore(store);
		assertNotNull(pulled);
		ReceiveMailInfo mail = MailManager.readMailInfoFromFile(pulled, config);
		assertEquals(row.dataId, mail.subject);
		assertTrue(mail.from, mail.from.contains("alice@notes.example"));
		// Attachments are expected in the order picture, then the JSON file.
		assertEquals(Arrays.asList("beach.png", row.dataId + ".json"), mail.attachFileNames);
		// In the sent HTML the picture is referenced by cid: instead of a local file path.
		assertTrue(mail.content, mail.content.contains("cid:beach.png"));
	}
}
