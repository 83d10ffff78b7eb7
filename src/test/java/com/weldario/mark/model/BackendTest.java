/*
 * Drives the account, version, notice, template, theme, share and delete calls through the
 * managers the screens use, against the servers started by TestServers. register creates an
 * account with a random name. login runs UserManager.login and waits for its Result callback, and
 * logIn also makes that account current, which later calls such as token, templates and delete act
 * on. Some tests change the backend's state directly, setting a version, a notice or a template
 * binding, and then check what the app's call reports.
 */
package com.weldario.mark.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.VersionInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** The account and server calls as the screens make them, answered by the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendTest {

	static {
		// Started once when the class loads, before any test talks to the servers.
		TestServers.start();
	}

	/**
	 * One generator serves all account names in the run.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Passwords are passed as MD5 hex strings, as in the other account tests.
	 */
	private static final String PWD = CommUtils.md5("secret1");

	@Before
	public void setUp() {
		CommUtils.initUitls(RuntimeEnvironment.getApplication());
	}


	/** A new account on the server, named as a mobile number when mobile. */
	private static String register(boolean mobile) throws Exception {
		UserInfo user = new UserInfo();
		// A mobile name is 139 plus eight zero-padded digits, so 42 gives 13900000042, eleven
		// digits in all; other names get the acct prefix and a random number.
		user.loginname = mobile ? String.format("139%08d", RANDOM.nextInt(100000000)) : "acct" + RANDOM.nextInt(1 << 30);
		user.password = PWD;
		assertTrue(user.errorMsg, NetManager.register(user));
		return user.loginname;
	}

	/** Logs in as the login screens do; the callback's result. */
	private static Result login(String loginname, String password) throws Exception {
		UserInfo user = new UserInfo();
		user.loginname = loginname;
		user.password = password;
		Result result = new Result();
		UserManager.login(user, result);
		// await blocks until the callback has filled the result; on refusal, msg[0] is still a
		// UserInfo that carries errorMsg.
		return result.await();
	}

	/** Logs in and makes the account current, as StoryOtherLoginController does. */
	private static UserInfo logIn(String loginname) throws Exception {
		Result result = login(loginname, PWD);
		assertTrue(result.ok);
		UserInfo user = (UserInfo) result.msg[0];
		// Makes the account current, so getUserInfo then returns it.
		UserManager.getInstance().swapUser(user.userid, false);
		return UserManager.getInstance().getUserInfo();
	}

	@Test
	public void registersLogsInWithTheRightPasswordOnlyAndGetsAToken() throws Exception {
		String name = register(false);
		Result refused = login(name, CommUtils.md5("wrong"));
		assertFalse(refused.ok);
		assertEquals("密码错误", ((UserInfo) refused.msg[0]).errorMsg);

		UserInfo user = logIn(name);
		assertTrue(UserManager.getInstance().isLogin());
		assertEquals(name, user.username);
		assertEquals(name + "@notes.example", user.email);
		// The secret key comes back 32 characters long.
		assertEquals(32, user.secKey.length());

		Result token = new Result();
		UserManager.getInstance().getToken(token);
		assertTrue(token.await().ok);
		// The token is 32 lowercase hex characters.
		assertTrue(((String) token.msg[0]).matches("[0-9a-f]{32}"));
	}

	@Test
	public void aChangedPasswordReplacesTheOldOne() throws Exception {
		String name = register(false);
		UserInfo user = logIn(name);
		// A wrong current password is refused, and the old password stays in force.
		user.password = CommUtils.md5("wrong");
		user.newPassword = CommUtils.md5("secret2");
		assertFalse(NetManager.modifyPassword(user));
		assertEquals("原密码错误", user.errorMsg);

		user.password = PWD;
		assertTrue(NetManager.modifyPassword(user));
		// On success the object's password field takes the new value, and only the new password
		// logs in.
		assertEquals(user.newPassword, user.password);
		assertFalse(login(name, PWD).ok);
		assertTrue(login(name, user.newPassword).ok);
	}

	@Test
	public void resetsThePasswordWithTheSmsCodeOnly() throws Exception {
		String phone = register(true);
		// The reset calls take whatever user info is current along with the phone number.
		UserInfo carrier = UserManager.getInstance().getUserInfo();
		Result sent = new Result();
		UserManager.sendSetPasswordBySms(carrier, phone, sent);
		assertTrue(sent.await().ok);
		// The backend replacement keeps the last code it sent to each number, so the test can read
		// it.
		String code = TestServers.backend.getLastSmsCode(phone);
		String newPwd = CommUtils.md5("secret3");

		Result wrong = new Result();
		// This wrong code always differs from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		UserManager.SetPasswordBySms(carrier, phone, code.equals("000000") ? "111111" : "000000", newPwd, newPwd, wrong);
		assertFalse(wrong.await().ok);
		assertEquals("验证码错误", wrong.msg[0]);
		// The refused reset left the password unchanged.
		assertFalse(login(phone, newPwd).ok);

		Result reset = new Result();
		UserManager.SetPasswordBySms(carrier, phone, code, newPwd, newPwd, reset);
		assertTrue(reset.await().ok);
		assertTrue(login(phone, newPwd).ok);
	}

	@Test
	public void aNewNicknameIsKeptByTheServerAndLocally() throws Exception {
		String name = register(false);
		UserInfo user = logIn(name);
		user.nickname = "小明";
		assertTrue(NetManager.updateUserInfo(user));
		// Stores the change locally after the server has accepted it.
		UserManager.modifyUserInfo(user);

		UserInfo fromServer = new UserInfo();
		// A fresh object with only name and password; checkUserInfo fills it from the server.
		fromServer.username = name;
		fromServer.password = PWD;
		assertTrue(NetManager.checkUserInfo(fromServer));
		assertEquals("小明", fromServer.nickname);
		assertEquals("小明", UserManager.getInstance().getUserInfo().nickname);
	}

	@Test
	public void offersOnlyAVersionNewerThanTheApp() throws Exception {
		// With the server at the app's own version no update is offered, and the url stays empty.
		TestServers.backend.setCurrentVersion(CommUtils.getVersion(), "", "");
		VersionInfo current = DataManager.checkVersion();
		assertEquals("现在是最新版本", current.info);
		assertEquals("", current.url);

		String url = TestServers.backend.getBaseUrl() + "/app.apk";
		TestServers.backend.setCurrentVersion("9.0.0", url, "新功能");
		VersionInfo newer = DataManager.checkVersion();
		// Reset before the assertions, so a failure cannot leave the newer version in place for
		// other tests.
		TestServers.backend.setCurrentVersion(null, "", "");
		assertEquals(url, newer.url);
		assertEquals("新功能", newer.info);
	}

	@Test
	public void theStartUpNoticeShowsOnlyWhenTheServerHasOne() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		String img = TestServers.backend.getBaseUrl() + "/files/thumb/n.png";
		// Sets the notice's picture, link and display time.
		TestServers.backend.setNotice(img, "http://notes.example/n", "3");
		Result shown = new Result();
		UserManager.getIndexNotice(pkg, shown);
		assertTrue(shown.await().ok);
		HashMap<?, ?> notice = (HashMap<?, ?>) shown.msg[0];
		// the picture comes as a local file
		try (InputStream served = new URL(img).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File((String) notice.get("img")).toPath()));
		}
		assertEquals("3", notice.get("time"));

		// With no notice on the server, the call reports failure.
		TestServers.backend.setNotice(null, null, null);
		Result none = new Result();
		UserManager.getIndexNotice(pkg, none);
		assertFalse(none.await().ok);
	}

	/** The lock of the first template of the list that TemplateSelectActivity asks for. */
	private static String templateLock(UserInfo user) throws Exception {
		Result list = new Result();
		TemplateManager.asyncGetTemplateList(user, list);
		assertTrue(list.await().ok);
		// The list holds maps from category to template list, and the first template of the first
		// category is taken.
		HashMap<?, ?> category = (HashMap<?, ?>) ((ArrayList<?>) list.msg[0]).get(0);
		TemplateInfo template = (TemplateInfo) ((ArrayList<?>) category.values().iterator().next()).get(0);
		assertEquals("TheLetter", template.protocol_name);
		return template.lock;
	}

	@Test
	public void templatesStayLockedUntilTheServerBindsTheAccount() throws Exception {
		// Two accounts are made; the second is current after its logIn.
		UserInfo other = logIn(register(false));
		UserInfo user = logIn(register(false));
		assertEquals("1", templateLock(user));
		assertFalse(NetManager.checkTemplateBindStatus(user));
		// The template config is available even though the account is not bound.
		assertFalse(TemplateManager.getTemplateConfig().isEmpty());

		assertTrue(TestServers.backend.bindTemplateAccount(user.username));
		assertTrue(NetManager.checkTemplateBindStatus(user));
		// Binding unlocks the template for the bound account only, and the other account stays
		// locked.
		assertEquals("0", templateLock(user));
		assertEquals("1", templateLock(other));
		// The lock from the lookup by name is unchanged by the binding.
		assertEquals("1", TemplateManager.getTemplateUrlByName("TheLetter").lock);
	}

	@Test
	public void listsThemesWithTheirLetterPapers() throws Exception {
		// Themes are listed without a logged-in account.
		ArrayList<ThemeInfo> themes = TemplateManager.getThemeList(RuntimeEnvironment.getApplication());
		assertEquals(1, themes.size());
		ThemeInfo theme = themes.get(0);
		assertEquals("InkTheme", theme.theme_id);
		assertEquals("InkOne", theme.letter_paper);
		assertEquals(TestServers.backend.getBaseUrl() + "/files/theme/InkTheme/theme.js", theme.down_js);

		// A current account is set before asking for the theme's templates.
		logIn(register(false));
		ArrayList<TemplateInfo> papers = TemplateManager.getThemeTemplateList("InkTheme");
		assertEquals(1, papers.size());
		assertEquals("InkTheme", papers.get(0).theme_id);
		assertEquals("1", papers.get(0).lock);
	}

	@Test
	public void aNoteGetsItsShareUrlFromTheServerAndKeepsIt() throws Exception {
		UserInfo user = logIn(register(false));
		DbDataInfo row = new DbDataInfo();
		// The row is put straight into the user's database, so the share call can find and update
		// it.
		row.dataId = "1001_1500000000000";
		row.dataCategory = "1001";
		DBManager.getDataDAO(RuntimeEnvironment.getApplication(), user.userid).addData(row);
		NoteDataInfo note = new NoteDataInfo();
		note.dataId = row.dataId;

		Result shared = new Result();
		DataManager.shareUrl(user, note, shared);
		assertTrue(shared.await().ok);
		// The share url is built from the base url, the user id and the note id.
		String url = TestServers.backend.getBaseUrl() + "/share/" + user.userid + "/" + row.dataId;
		assertEquals(url, note.shareUrl);
		// The url is also written back to the note's row, not only to the object.
		assertEquals(url, DBManager.getDataDAO(RuntimeEnvironment.getApplication(), user.userid)
				.findDataById(row.dataId).shareUrl);
	}

	@Test
	public void aDeletedAccountCanNoLongerLogIn() throws Exception {
		String name = register(false);
		UserInfo user = logIn(name);
		Result deleted = new Result();
		// Deletes the current account on the server.
		UserManager.getInstance().deleteUser(deleted);
		assertTrue(deleted.await().ok);

		Result refused = login(name, PWD);
		assertFalse(refused.ok);
		assertEquals("用户不存在", ((UserInfo) refused.msg[0]).errorMsg);
		// Opens the user's local database to check that its user table was emptied.
		SQLiteDatabase db = new MarkDBHelper(RuntimeEnvironment.getApplication(), user.userid).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, MarkDBHelper.TB_NEWUSER));
		// Closed here, since this helper instance was opened for the check alone.
		db.close();
	}
}
