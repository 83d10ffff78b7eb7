/*
 * Runs DataService under Robolectric through its binder, against the TestServers mail server and
 * backend. New accounts are registered and logged in, notes are synced to the account's mailbox,
 * pulled back after the local data is wiped, and deleted for good. A font is downloaded, and pulls
 * are expected to fail without a network and after the account is deleted. A receiver registered
 * in setUp records every pull, sync and progress broadcast in broadcasts, and await idles the main
 * looper so those broadcasts get delivered while it polls. Robolectric only records services the
 * code starts, so handOver takes the next recorded intent and passes it to onStartCommand by hand.
 */
package com.weldario.mark.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.Const;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.PullInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.BaseWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/** DataService driven as the app drives it, against GreenMail and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataServiceTest {

	static {
		TestServers.start();
	}

	/**
	 * Random login names and note times keep accounts and notes apart on the servers that all
	 * tests share.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Used both as the app password and as the mailbox password.
	 */
	private static final String PWD = CommUtils.md5("secret1");
	private static final String PULL = "com.weldario.mark.service.data_pull";
	private static final String SYNC = "com.weldario.mark.service.data_sync";
	private static final String PROGRESS = "com.weldario.mark.app.download_progress";

	private Application app;
	private DataService service;
	private DataService.DataBinder binder;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CommUtils.initUitls(app);
		// The actions must match those the service broadcasts, or awaitEnd never sees an end.
		IntentFilter filter = new IntentFilter(PULL);
		filter.addAction(SYNC);
		filter.addAction(PROGRESS);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		startService();
	}

	/** A new service process: the binder that the screens get. */
	private void startService() {
		// A new instance drops any in-memory state, which the fresh-install test relies on.
		service = Robolectric.buildService(DataService.class).create().get();
		binder = (DataService.DataBinder) service.onBind(new Intent());
	}

	/** Idles the main looper (delivering broadcasts) until check gives non-null, for up to 30 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		// 30 s deadline; a check that stays null fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		T value;
		while ((value = check.call()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Delivers queued broadcasts to the receiver so the next check can see them.
			ShadowLooper.idleMainLooper();
		}
		return value;
	}

	/** The next end broadcast (no "<kind>_dataid": not a progress one) of a pull or a sync. */
	private int awaitEnd(final String action, final String kind) throws Exception {
		Intent end = await(() -> {
			for (Intent i : broadcasts) {
				// Progress broadcasts carry <kind>_dataid and end ones do not; removing while
				// iterating is safe because the method returns at once.
				if (i.getAction().equals(action) && !i.hasExtra(kind + "_dataid")) {
					broadcasts.remove(i);
					return i;
				}
			}
			return null;
		});
		// A missing status reads as 0.
		return end.getIntExtra(kind + "_status", 0);
	}

	/** Hands the intent the app started the service with to the service, as the system would. */
	private void handOver(String action) {
		// The oldest recorded start must carry the expected action, so each handOver matches one
		// start in order.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(action, intent.getAction());
		service.onStartCommand(intent, 0, 1);
	}


	/** Logs the account in as the login screens do and tells the service; its mailbox exists. */
	private UserInfo logIn(String name) throws Exception {
		UserInfo login = new UserInfo();
		login.loginname = name;
		login.password = PWD;
		Result result = new Result();
		UserManager.login(login, result);
		assertTrue(result.await().ok);
		// The current user is switched to the id the login returned before the binder is told.
		UserManager.getInstance().swapUser(((UserInfo) result.msg[0]).userid, false);
		UserInfo user = UserManager.getInstance().getUserInfo();
		binder.userLogin(user.userid, user.password);
		return user;
	}

	private UserInfo newAccount() throws Exception {
		UserInfo user = new UserInfo();
		user.loginname = "svc" + RANDOM.nextInt(1 << 30);
		user.password = PWD;
		// The error message becomes the failure text if registration fails.
		assertTrue(user.errorMsg, NetManager.register(user));
		user = logIn(user.loginname);
		// Creates the mailbox with the account's email as login and PWD as password.
		TestServers.mail.setUser(user.email, user.email, PWD);
		return user;
	}

	/** The subjects of the mails in the account's INBOX. */
	private static Set<String> mailbox(UserInfo user) throws Exception {
		// Reads INBOX straight from the mail server's store, not through the app.
		GreenMailUser owner = TestServers.mail.getManagers().getUserManager().getUser(user.email);
		Set<String> subjects = new HashSet<String>();
		for (StoredMessage m : TestServers.mail.getManagers().getImapHostManager().getInbox(owner).getMessages()) {
			subjects.add(m.getMimeMessage().getSubject());
		}
		return subjects;
	}

	/**
	 * Writes notes as the editor saves them, syncs them, and records a version on the server for
	 * each mail that arrived, as the mail server does (nothing in the app reports a mailed note).
	 */
	private List<String> syncedNotes(UserInfo user, String... titles) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String title : titles) {
			NoteDataInfo note = new NoteDataInfo();
			// A random createTime gives each note its own id.
			note.createTime = 1500000000000L + RANDOM.nextInt(1 << 30);
			note.dataTitle = title;
			note.dataContent = title + " text";
			final String id = NoteManager.addNoteData(note);
			handOver("com.weldario.mark.app.data.build");
			// Waits until the build intent has queued a sync task for the note.
			await(() -> DBManager.getSyncDAO(app, user.userid).findDataById(id));
			ids.add(id);
		}
		binder.doPullAndSyncData(user.userid);
		assertEquals(200, awaitEnd(PULL, "pull"));
		// A pull is expected to end with status 200, and the sync after it with 100.
		assertEquals(100, awaitEnd(SYNC, "sync"));
		for (String subject : mailbox(user)) {
			// Each subject is recorded on the backend with operate "a" and must return a positive
			// result.
			assertTrue(TestServers.backend.recordData(user.username, subject, "a") > 0);
		}
		return ids;
	}

	@Test
	public void notesOfAnAccountSyncToItsMailboxAndGetVersions() throws Exception {
		UserInfo user = newAccount();
		List<String> ids = syncedNotes(user, "早安", "晚安");

		// The mail subjects are exactly the note ids.
		assertEquals(new HashSet<String>(ids), mailbox(user));
		// A successful sync empties the queue.
		assertTrue(DBManager.getSyncDAO(app, user.userid).findDataByAll().isEmpty());
		Set<String> versioned = new HashSet<String>();
		for (PullInfo item : NetManager.checkoutOldData(user, 0)) {
			assertEquals("a", item.operate);
			versioned.add(item.dataId);
		}
		assertEquals(new HashSet<String>(ids), versioned);
	}

	@Test
	public void aFreshInstallPullsTheNotesBack() throws Exception {
		UserInfo user = newAccount();
		List<String> ids = syncedNotes(user, "春", "秋");
		// Deleting the database file, the note files and each note's cache directory leaves only
		// what the servers hold.
		assertTrue(app.deleteDatabase("mark_" + user.userid + ".db"));
		deleteTree(FileAccessor.getInstance(user.userid).categoryNotePath.getParentFile());
		for (String id : ids) {
			deleteTree(new File(GlobalFileAccessor.getInstance().dataCacheDir, id));
		}
		startService();
		logIn(user.loginname);

		// The two recorded versions are what the server reports as waiting to be pulled.
		assertEquals(2, binder.checkPullDataNum(user.userid));
		// Cleared so that only this pull's broadcasts are counted below.
		broadcasts.clear();
		binder.doPullAndSyncData(user.userid);
		assertEquals(200, awaitEnd(PULL, "pull"));
		Set<String> pulled = new HashSet<String>();
		for (Intent progress : broadcasts) {
			if (progress.getAction().equals(PULL)) {
				// Every progress broadcast reports a total of 2 and one pulled id.
				assertEquals(2, progress.getIntExtra("pull_total_num", 0));
				pulled.add(progress.getStringExtra("pull_dataid"));
			}
		}
		assertEquals(new HashSet<String>(ids), pulled);
		assertTrue(DBManager.getPullDAO(app, user.userid).findDataByAll().isEmpty());
		Set<String> titles = new HashSet<String>();
		for (String id : ids) {
			DbDataInfo row = DBManager.getDataDAO(app, user.userid).findDataById(id);
			// The text rebuilt from the mail is the title plus " text", as written in syncedNotes.
			assertEquals(row.dataTitle + " text", row.textContent);
			assertTrue(new File(row.mailPath).isFile());
			assertTrue(new File(GlobalFileAccessor.getInstance().dataCacheDir, id).isDirectory());
			titles.add(row.dataTitle);
		}
		assertEquals(new HashSet<String>(Arrays.asList("春", "秋")), titles);
	}

	/**
	 * Depth first; listFiles gives null for a plain or missing file, so the loop is skipped and
	 * only delete runs.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	@Test
	public void aNoteDeletedForGoodIsDeletedFromTheMailbox() throws Exception {
		UserInfo user = newAccount();
		final String id = syncedNotes(user, "草稿").get(0);
		assertEquals(Collections.singleton(id), mailbox(user));
		String mailPath = DBManager.getDataDAO(app, user.userid).findDataById(id).mailPath;
		Result trashed = new Result();
		// Trashing alone is synced first and must end with status 100.
		TrashManager.asyncMoveToTrashBatch(new ArrayList<String>(Arrays.asList(id)), trashed);
		trashed.await();
		handOver("com.weldario.mark.app.data.manual_sync");
		assertEquals(100, awaitEnd(SYNC, "sync"));

		TrashManager.deleteTrashData(new ArrayList<String>(Arrays.asList(id)));
		handOver("com.weldario.mark.app.data.delete");
		await(() -> {
			SyncInfo queued = DBManager.getSyncDAO(app, user.userid).findDataById(id);
			// Waits until the queued task for the note has operate 2003.
			return queued != null && queued.operate.equals("2003") ? queued : null;
		});
		// This call starts a manual_sync intent, which handOver then passes to the service.
		BaseWorker.broadcastManualSyncData(user.userid, id);
		handOver("com.weldario.mark.app.data.manual_sync");
		assertEquals(100, awaitEnd(SYNC, "sync"));

		assertTrue(mailbox(user).isEmpty());
		assertNull(DBManager.getSyncDAO(app, user.userid).findDataById(id));
		assertNull(DBManager.getDataDAO(app, user.userid).findDataById(id));
		// Afterwards the mailbox, the queue entry, the row and the local mail file are all gone.
		assertFalse(new File(mailPath).exists());
	}

	@Test
	public void aFontArrivesUnzippedWithItsProgress() throws Exception {
		Intent intent = new Intent("com.weldario.mark.app.font.download");
		intent.putExtra("fontName", "kai.zip");
		// With the package set, startService records the intent for handOver.
		intent.setPackage(app.getPackageName());
		app.startService(intent);
		handOver("com.weldario.mark.app.font.download");

		int last = await(() -> {
			int progress = broadcasts.isEmpty() ? 0 : broadcasts.get(broadcasts.size() - 1).getIntExtra("progress", 0);
			// Waits until the latest progress is 100 or -2, then expects 100.
			return progress == 100 || progress == -2 ? progress : null;
		});
		assertEquals(100, last);
		last = 0;
		for (Intent progress : broadcasts) {
			assertEquals("kai.ttf", progress.getStringExtra("tag"));
			// Each progress value must be greater than the one before, and every broadcast tags
			// the unzipped kai.ttf.
			assertTrue(progress.getIntExtra("progress", 0) > last);
			last = progress.getIntExtra("progress", 0);
		}
		assertTrue(broadcasts.size() > 2);
		// The installed font must equal the backend's stub file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend-files/fonts/kai.ttf").toPath()),
				Files.readAllBytes(new File(Const.FONT_PATH, "kai.ttf").toPath()));
	}

	@Test
	public void aPullFailsWithoutNetworkAndForAnAccountGoneFromTheServer() throws Exception {
		UserInfo user = newAccount();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network both pull and sync are expected to end with status -101.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		binder.doPullAndSyncData(user.userid);
		assertEquals(-101, awaitEnd(PULL, "pull"));
		assertEquals(-101, awaitEnd(SYNC, "sync"));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Result deleted = new Result();
		// Once the account is deleted on the server, a pull ends with -202 and the user is logged
		// out.
		UserManager.getInstance().deleteUser(deleted);
		assertTrue(deleted.await().ok);
		binder.doPullAndSyncData(user.userid);
		assertEquals(-202, awaitEnd(PULL, "pull"));
		assertFalse(UserManager.getInstance().isLogin());
	}
}
