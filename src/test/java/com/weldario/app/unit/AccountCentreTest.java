/*
 * Drives the app's account-centre screens end to end under Robolectric, against test servers that
 * start once when the class loads. setUp registers and logs in a fresh random account, points the
 * test mail server at that account's mailbox, hands any started services to a single DataService,
 * and waits for the bundled templates. Each test then moves through the screens by clicking views.
 * The helpers next, start and open take the next started activity intent from the shadow
 * application, check its class and build that activity on it. Pages in WebViews are checked
 * through the shadow's last loaded URL or data, and their script bridges are called by reflection;
 * asynchronous work is awaited by polling while the main looper idles.
 */
package com.weldario.app.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.activity.BottleCommentsActivity;
import com.weldario.app.note.activity.CollectActivity;
import com.weldario.app.note.activity.CollectMarkListActivity;
import com.weldario.app.note.activity.MarkViewActivity;
import com.weldario.app.note.activity.MyMessagesActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.ScoopBottleActivity;
import com.weldario.app.note.activity.WebCollectEditorActivity;
import com.weldario.app.note.fragment.CollectFragment;
import com.weldario.app.note.fragment.MemoFragment;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.unit.activity.AboutUsActivity;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.CollectionAssistantActivity;
import com.weldario.app.unit.activity.DownloadManagementActivity;
import com.weldario.app.unit.activity.FeedBackActivity;
import com.weldario.app.unit.activity.FeedBackAddActivity;
import com.weldario.app.unit.activity.FeedBackViewActivity;
import com.weldario.app.unit.activity.MainStyleSetupActivity;
import com.weldario.app.unit.activity.PluginManagerActivity;
import com.weldario.app.unit.activity.SyncDataListActivity;
import com.weldario.app.unit.activity.VoiceDeclareActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.ThemeFragment;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.FeedbackManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.SettingManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;
import com.weldario.webeditor.activity.DefaultSetActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

/**
 * The account centre as a user runs it: the main screen's user button opens AccountActivity, and
 * its rows open the feedback, about, version, export and settings screens. Also the screens that
 * no route reaches in this flavour, opened on their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {

	static {
		// Runs once when the class loads, before any setUp registers an account, so the backend
		// and mail servers are up for every test in the class.
		TestServers.start();
	}

	/**
	 * The shadow of this application records started activities, services and broadcasts, and the
	 * helpers below drain those records.
	 */
	private Application app;
	/**
	 * Created lazily by serve on the first started service and then reused, so every later intent
	 * in a test reaches the same instance.
	 */
	private DataService service;
	/**
	 * The account logged in by setUp; tests compare mail recipients with its email and look up
	 * data by its userid.
	 */
	private UserInfo user;
	/**
	 * Set by account() and reused by notebookColumns, which must bring the main screen back after
	 * the account centre has covered it; it is null until account() runs.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted, so any code that checks the storage state before
		// writing under the resource paths finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		user = logIn();
		// Hands over whatever the login started; the template check below can only pass once the
		// service is running.
		serve();
		// the service installs the bundled templates when it starts
		await(() -> new File(ResourceManager.CARDSTORY_TEMPLATE_PATH, "PicstorytheOne/index.html").isFile());
	}

	/** A new account, logged in as the login screen does; its mailbox exists. */
	private UserInfo logIn() throws Exception {
		UserInfo login = new UserInfo();
		// The bound 1 << 30 gives names from acc0 to acc1073741823, so repeated runs against the
		// same server almost never collide when registering.
		login.loginname = "acc" + new Random().nextInt(1 << 30);
		// The password is stored as the md5 hash of the plain text, and register and login both
		// take it in that form.
		login.password = CommUtils.md5("secret1");
		// If registration fails, the assertion message is whatever register wrote into errorMsg.
		assertTrue(login.errorMsg, NetManager.register(login));
		Result result = new Result();
		// login fills result, and the userid of the user it holds is then swapped in as the
		// current user.
		UserManager.login(login, result);
		UserManager.getInstance().swapUser(result.<UserInfo>get().userid, false);
		UserInfo current = UserManager.getInstance().getUserInfo();
		// Creates the mail server account with the user's email as both login and address, so mail
		// sent to that address can be read back.
		TestServers.mail.setUser(current.email, current.email, current.password);
		// Returns the UserManager's current user rather than the login object, so fields filled
		// during login, such as email, are present.
		return current;
	}

	/** Hands what the app started to the DataService, as the system would. */
	private void serve() {
		Intent intent;
		// Drains every service intent started since the last call, in order, including intents
		// from earlier steps.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The service is built only once; every intent after the first goes to the existing
			// instance.
			if (service == null) {
				service = Robolectric.buildService(DataService.class).create().get();
			}
			// onStartCommand is called directly with flags 0 and start id 1 each time, so the
			// service never sees distinct start ids.
			service.onStartCommand(intent, 0, 1);
		}
	}

	/** Idles the main looper until check gives non-null and not false, for up to 30 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		// The deadline is 30000 ms from the first call, not from each poll.
		long end = System.currentTimeMillis() + 30000;
		T value;
		// The loop stops on any non-null value except Boolean.FALSE. A Boolean check therefore
		// returns TRUE, and a lookup returns the object it found; for example, null retries, false
		// retries, and a found dialog is returned.
		while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
			// Asserts before sleeping, so a timeout fails with "timed out" instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// The sleep gives background threads time to finish, and idling runs the callbacks
			// they posted to the main thread.
			ShadowLooper.idleMainLooper();
		}
		return value;
	}

	/** The next screen the app started, which must be of type cls. */
	private Intent next(Class<?> cls) {
		// Idling first runs any posted click handlers, so an activity they start is recorded
		// before the intent is read.
		ShadowLooper.idleMainLooper();
		// Reading consumes the intent, so each started screen can be taken only once, and calls
		// must follow the order in which the screens were started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> ActivityController<T> start(Class<T> cls) {
		// Building on the recorded intent gives the activity the extras its caller put in; setup
		// takes it through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, next(cls)).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private <T extends Activity> T open(Class<T> cls) {
		// The controller is dropped, so this activity's lifecycle can't be driven later; tests
		// that need the lifecycle use start.
		return start(cls).get();
	}

	/** The account centre, opened from the main screen's user button. */
	private AccountActivity account() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		// Clears the intents MainActivity started during setup, so next finds the one the user
		// button starts.
		shadowOf(app).clearNextStartedActivities();
		main.get().findViewById(com.weldario.app.story.R.id.main_user).performClick();
		// Pauses and stops main as the system would once another screen covers it; notebookColumns
		// restarts it later.
		main.pause().stop();
		return open(AccountActivity.class);
	}

	/** How many notebooks a row the home page's notebooks tab shows, once it is back in front. */
	private int notebookColumns() {
		// Restarting, starting and resuming mirrors a return to the main screen after another
		// screen covered it.
		main.restart().start().resume();
		frame();
		RecyclerView books = null;
		// Looks through the child fragments of the first top-level fragment for the MemoFragment
		// that holds the notebook list.
		for (Fragment page : main.get().getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
			if (page instanceof MemoFragment) {
				books = page.getView().findViewById(R.id.rv_container);
			}
		}
		main.pause().stop();
		// Divides the list's width by the width of its first item and rounds. For example, a width
		// of 1080 with items 360 wide gives 3, and items 370 wide give 2.92, which rounds to 3, so
		// padding doesn't change the count.
		return Math.round((float) books.getWidth() / books.getChildAt(0).getWidth());
	}

	/** The page a screen has put into the view, once it has. */
	private static ShadowWebView.LoadDataWithBaseURL loaded(WebView view) throws Exception {
		// The shadow's last loadDataWithBaseURL stays null until the screen calls it, so await
		// polls until the page has been put in.
		return await(() -> shadowOf(view).getLastLoadDataWithBaseURL());
	}

	/** Lets the screens lay out (a few frames). */
	private static void frame() {
		// Runs the messages due within 100 ms of looper time, including layout passes and delayed
		// posts within that window.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Calls a bridge method that a page's script calls. */
	private static void page(WebView view, String bridge, String method, Object... args) throws Exception {
		// bridge is the name under which the screen added the object with addJavascriptInterface.
		Object target = shadowOf(view).getJavascriptInterface(bridge);
		// Matches only by name and takes the first declared method with that name; the args must
		// fit its parameters, and inherited methods are not searched.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				// setAccessible allows calls on bridge objects whose class is not public.
				m.setAccessible(true);
				m.invoke(target, args);
				// Runs whatever the bridge method posted to the main thread before returning.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no " + bridge + "." + method);
	}

	private static void clickDialogButton(int which) {
		// The latest dialog is the last one created; it is cast to AlertDialog to reach its
		// buttons.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void feedbackIsWrittenSentAsAMailAndShown() throws Exception {
		account().findViewById(R.id.ll_feedback).performClick();
		ActivityController<FeedBackActivity> list = start(FeedBackActivity.class);
		// The placeholder is visible because the new account has no feedback yet.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.tv_feedback_null).getVisibility());

		list.get().findViewById(R.id.feedback_add).performClick();
		FeedBackAddActivity add = open(FeedBackAddActivity.class);
		WebView editor = add.findViewById(R.id.dwv_diary_view);
		// Saving only asks the page for its HTML through a javascript: URL; the answer arrives
		// through the bridge call below.
		add.findViewById(R.id.tv_save).performClick();
		assertEquals("javascript:zss_editor.getHTML()", shadowOf(editor).getLastLoadedUrl());
		// an empty feedback: the page answers with no text
		page(editor, "getHtml", "showSource", "<p><br></p>");
		assertEquals("内容不能为空哦……", ShadowToast.getTextOfLatestToast());
		// Empty content is rejected before anything is stored.
		assertTrue(FeedbackManager.getAllFeedback().isEmpty());

		page(editor, "getHtml", "showSource", "<p>希望能加上按月导出的功能</p>");
		// Delivers to DataService the service start that the save triggered, which is what results
		// in the mail being sent.
		serve();
		MimeMessage mail = await(() -> {
			for (MimeMessage m : TestServers.mail.getReceivedMessages()) {
				// Filters on both the subject prefix and the first recipient, because the shared
				// mail server also holds messages for other accounts.
				if (m.getSubject().startsWith("1004_") && m.getAllRecipients()[0].toString().equals(user.email)) {
					return m;
				}
			}
			return null;
		});
		// Checks the whole recipient list in order: first the user's own address, then the
		// feedback address.
		assertEquals("[" + user.email + ", feedback@diary-app.example]", Arrays.toString(mail.getAllRecipients()));
		// The positive button of the dialog shown after the send finishes the add screen.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());

		// The list screen is cycled as it would be on returning from the add screen, and then
		// shows the stored entry.
		list.pause().resume();
		ShadowLooper.idleMainLooper();
		ListView sent = list.get().findViewById(R.id.lv_feed_back_list);
		assertEquals(View.GONE, list.get().findViewById(R.id.tv_feedback_null).getVisibility());
		assertEquals(1, sent.getAdapter().getCount());
		// getView with a null convertView builds a fresh row, and clicking that row opens the
		// viewer.
		sent.getAdapter().getView(0, null, sent).performClick();
		FeedBackViewActivity view = open(FeedBackViewActivity.class);
		WebView shown = view.findViewById(R.id.feedback_container);
		// The viewer renders the feedback into a template page; the text is read from the element
		// with id template_content.
		assertEquals("希望能加上按月导出的功能", Jsoup.parse(loaded(shown).data).getElementById("template_content").text());
	}

	@Test
	public void aboutUsOpensThePrivacyPageAndRatingOpensTheMarket() throws Exception {
		AccountActivity account = account();
		account.findViewById(R.id.ll_about_us).performClick();
		AboutUsActivity about = open(AboutUsActivity.class);
		assertEquals("V1.0.1", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		about.findViewById(R.id.ll_privacy_policy).performClick();
		WebViewActivity privacy = open(WebViewActivity.class);
		assertEquals("https://m.diary.example/htmlfile/diaryuseragreement/index.html",
				shadowOf(privacy.webview_container).getLastLoadedUrl());

		account.findViewById(R.id.ll_opinions).performClick();
		// Read directly rather than through next, because an implicit VIEW intent has no component
		// class to compare.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.weldario.app.story", market.getDataString());
	}

	@Test
	public void versionCheckDownloadsTheNewerVersionOrSaysThereIsNone() throws Exception {
		// The apk file is served by the backend under its base URL.
		String apkUrl = TestServers.backend.getBaseUrl() + "/files/apk/story_1.0.2.apk";
		// The backend advertises 1.0.2 with a release note, which is newer than the V1.0.1 shown
		// on the about screen.
		TestServers.backend.setCurrentVersion("1.0.2", apkUrl, "修复了同步的问题");
		try {
			AccountActivity account = account();
			account.findViewById(R.id.ll_version_check).performClick();
			// Matching on the message skips any other dialog that happens to be latest while
			// polling.
			AlertDialog offer = await(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && "修复了同步的问题".equals(shadowOf((AlertDialog) d).getMessage().toString())
						? (AlertDialog) d : null;
			});
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The install intent is started only after the download finishes, so it is polled for.
			Intent install = await(() -> shadowOf(app).getNextStartedActivity());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file opens as a zip and contains a manifest, which shows a whole apk
			// arrived at the intent's path.
			try (ZipFile apk = new ZipFile(new File(install.getData().getPath()))) {
				assertNotNull(apk.getEntry("AndroidManifest.xml"));
			}

			// Advertising the installed version gives no offer, only a toast.
			TestServers.backend.setCurrentVersion("1.0.1", apkUrl, "");
			account.findViewById(R.id.ll_version_check).performClick();
			await(() -> "现在是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// A null version resets the backend so that later tests see no update.
			TestServers.backend.setCurrentVersion(null, "", "");
		}
	}

	@Test
	public void exportWritesTheNotesIntoTheExportTemplate() throws Exception {
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = "雨天";
		note.dataContent = "<p>窗外在下雨</p>";
		// The note is stored directly, before the account centre opens, so the export has exactly
		// one note.
		NoteManager.addNoteData(note);

		account().findViewById(R.id.ll_export_manager).performClick();
		// Confirms the export prompt.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		AlertDialog result = await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing()
					&& shadowOf((AlertDialog) d).getMessage().toString().startsWith("已导出 1 篇") ? (AlertDialog) d : null;
		});
		String message = shadowOf(result).getMessage().toString();
		// The second line of the message is the export folder. For example, "header\n/x/export/y"
		// gives /x/export/y.
		File dir = new File(message.substring(message.indexOf('\n') + 1));
		// Each export goes into its own subfolder of the export directory.
		assertEquals(new File(ResourceManager.YINJINOTE_PATH, "export"), dir.getParentFile());
		assertTrue(new File(dir, "style/index.css").isFile());
		// Notes are written as numbered pages starting at 0001.html.
		Document page = Jsoup.parse(new File(dir, "0001.html"), "UTF-8");
		// The stylesheet link is relative, so the folder works wherever it is copied.
		assertEquals("style/index.css", page.select("link[rel=stylesheet]").attr("href"));
		assertTrue(page.getElementById("template_content").text().contains("窗外在下雨"));
		Document index = Jsoup.parse(new File(dir, "index.html"), "UTF-8");
		// The index page links to each note page.
		assertEquals("0001.html", index.getElementById("template_content").select("a").attr("href"));
	}

	@Test
	public void settingsPagesAsThisFlavourShowsThem() throws Exception {
		AccountActivity account = account();
		// rows this flavour hides, and the night mode that stays off
		assertEquals(View.GONE, account.findViewById(R.id.ll_night_mode).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.ll_download_manager).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.ll_editor_def_settings).getVisibility());
		assertFalse(NightModeToggle.getState());
		// mCurrentTheme is the theme the account screen applied.
		assertEquals(R.style.DayTheme, account.mCurrentTheme);

		account.findViewById(R.id.ll_plugin_manager).performClick();
		PluginManagerActivity plugins = open(PluginManagerActivity.class);
		assertEquals("未安装", ((TextView) plugins.findViewById(R.id.tv_plugin_state)).getText().toString());

		account.findViewById(R.id.ll_main_style).performClick();
		MainStyleSetupActivity style = open(MainStyleSetupActivity.class);
		style.findViewById(R.id.ll_style_small).performClick();
		// The small style stores 9 under main_style; 4 is only the default read when nothing is
		// stored.
		assertEquals(9, CommUtils.getPreferenceInt("main_style", 4));
		assertEquals(View.VISIBLE, style.findViewById(R.id.tv_style_small_check).getVisibility());
		// Small style shows three notebooks per row on the home page and big style shows two; each
		// count is taken after going back to the main screen.
		assertEquals(3, notebookColumns());
		style.findViewById(R.id.ll_style_big).performClick();
		assertEquals(2, notebookColumns());

		account.findViewById(R.id.wechat_public_entrance).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The entrance copies an account name to the clipboard and shows a notice, whose cancel
		// view closes it.
		assertEquals("example_account", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Dialog notice = ShadowDialog.getLatestDialog();
		notice.findViewById(R.id.tv_cancel).performClick();
		assertFalse(notice.isShowing());

		// the editor's default settings, whose row is hidden: the screen opens on its intent
		DefaultSetActivity defaults = Robolectric.buildActivity(DefaultSetActivity.class,
				new Intent(app, DefaultSetActivity.class).putExtra("theme", account.mCurrentTheme)).setup().get();
		defaults.findViewById(R.id.ib_template_select).performClick();
		frame();
		GridView templates = defaults.findViewById(R.id.grid);
		int theOne = -1;
		// Finds the TheOne template by protocol_name; if it is absent, theOne stays -1.
		for (int i = 0; i < templates.getAdapter().getCount(); i++) {
			if ("TheOne".equals(((TemplateInfo) templates.getAdapter().getItem(i)).protocol_name)) {
				theOne = i;
			}
		}
		// Clicks the item with a null view; the position and the id are both the index.
		templates.performItemClick(null, theOne, theOne);
		// the palette's cyan, whose red part is below 0x10
		defaults.findViewById(R.id.ib_size_and_color).performClick();
		frame();
		((Gallery) defaults.findViewById(R.id.gl_wheel_color)).performItemClick(null, 7, 7);
		defaults.findViewById(R.id.tv_setting_save).performClick();
		// The yes view of the confirmation dialog saves the settings and finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(defaults.isFinishing());
		assertEquals("TheOne", SettingManager.getInstance().getAllSetting().templateName);
		// The colour is saved as lowercase hex with two digits for each channel, so a red part
		// below 0x10 keeps its leading zero.
		assertEquals("#00acc1", SettingManager.getInstance().getAllSetting().fontColor);

		// download management, whose row is hidden: it lists the downloaded letter paper and deletes it
		Result downloaded = new Result();
		// The letter paper is put in place first, so the management screen has exactly one item to
		// list.
		TemplateManager.tryToRecoverNoteTemplate("TheLetter", downloaded);
		downloaded.get();
		DownloadManagementActivity downloads = Robolectric.buildActivity(DownloadManagementActivity.class,
				new Intent(app, DownloadManagementActivity.class)).setup().get();
		frame();
		RecyclerView papers = downloads.findViewById(R.id.container);
		assertEquals(1, papers.getAdapter().getItemCount());
		// The item is listed under its display name, not its folder name.
		assertEquals("信笺", ((TextView) papers.getChildAt(0).findViewById(R.id.tv_paper_name)).getText().toString());
		papers.getChildAt(0).findViewById(R.id.tv_paper_delete).performClick();
		// Confirms the delete.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		frame();
		// The delete removes the files from disk, empties the list and shows the no-data
		// placeholder.
		assertFalse(new File(ResourceManager.TEMPLATE_PATH, "TheLetter").exists());
		assertEquals(0, papers.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.page_no_data).getVisibility());
	}

	@Test
	public void screensThatNoRouteReachesOpenOnTheirIntentsAndWork() throws Exception {
		// a collected page, saved as the viewer saves one and filed as the app does at start
		FavoriteInfo page = new FavoriteInfo();
		page.createTime = System.currentTimeMillis();
		// The id joins the category and the creation time, so pages made in different milliseconds
		// get different ids.
		page.dataId = "1006_" + page.createTime;
		page.dataCategory = "1006";
		page.dataTitle = "春天的文章";
		page.dataContent = "<p>春天来了，花开了。</p>";
		page.url = "https://example.org/spring";
		// editFavoriteDelay saves the page and archiveFavorite files it into a notebook; the await
		// reads this user's database until the page's notebookId is set.
		FavoriteManager.editFavoriteDelay(page);
		FavoriteManager.archiveFavorite();
		await(() -> "1010_1470585600008".equals(DBManager.getDataDAO(app, user.userid).findDataById(page.dataId).notebookId));

		// ThemeFragment lists the downloaded themes
		new File(ResourceManager.THEME_PATH, "InkTheme/InkOne").mkdirs();
		FragmentActivity themesHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ThemeFragment themes = new ThemeFragment();
		// commitNow attaches the fragment at once, so its view exists on the next line.
		themesHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, themes).commitNow();
		frame();
		assertTrue(((RecyclerView) themes.getView().findViewById(R.id.container)).getAdapter().getItemCount() > 0);
		assertEquals(View.GONE, themes.getView().findViewById(R.id.page_no_data).getVisibility());

		// CollectFragment lists the favorite notebooks; CollectActivity the pages of one
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CollectFragment notebooks = new CollectFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, notebooks).commitNow();
		RecyclerView books = notebooks.getView().findViewById(R.id.rv_container);
		// Each poll runs a frame first so layout creates the item views; a count of one means only
		// the page's notebook is shown.
		await(() -> {
			frame();
			return books.getChildCount() == 1;
		});
		books.getChildAt(0).performClick();
		CollectActivity pages = open(CollectActivity.class);
		await(() -> pages.collectListViewAdapter.getCount() == 1);
		pages.main_listview.performItemClick(null, 0, 0);
		NoteViewFragmentActivity viewer = open(NoteViewFragmentActivity.class);
		// The viewer sits inside a fragment, so it is found by type anywhere in the window's view
		// tree.
		DiaryViewer shown = find(viewer.getWindow().getDecorView(), DiaryViewer.class);
		assertTrue(loaded(shown).data.contains("春天来了，花开了。"));

		// a comment (摘记) on selected text: WebCollectEditorActivity writes it, MarkViewActivity shows it
		page(shown, "MarkComment", "markComment", "mark_1", "花开了");
		WebCollectEditorActivity editor = open(WebCollectEditorActivity.class);
		// The editor loads the page with the digest theme folder as its base URL.
		assertTrue(loaded(editor.dwv_diary_view).baseUrl.endsWith("/theme/DigestTheme/DigestOne/"));
		editor.tv_note_save.performClick();
		// Saving asks the page for its fields through a javascript: URL with the sync argument.
		assertEquals("javascript:cj_editor.getHTML('sync')", shadowOf(editor.dwv_diary_view).getLastLoadedUrl());
		// The page's answer: the digest text, the thought, a title and a description; after
		// saving, the editor starts MarkViewActivity.
		page(editor.dwv_diary_view, "getHtmlJson", "getHtmlJson", "{\"yinji_templates_digest_content\":{\"type\":\"text\","
				+ "\"attachment\":false,\"value\":\"花开了\"},\"yinji_templates_think\":{\"type\":\"text\",\"attachment\":false,"
				+ "\"value\":\"写得真好\"},\"yinji_title\":\"花开了\",\"yinji_describe\":\"写得真好\"}");
		Intent markIntent = await(() -> {
			frame();
			return shadowOf(app).getNextStartedActivity();
		});
		// Built on the intent that await already consumed, since next would find nothing left.
		MarkViewActivity mark = Robolectric.buildActivity(MarkViewActivity.class, markIntent).setup().get();
		loaded(mark.mContainer);
		// The shadow WebView doesn't run pages, so page-finished is called by hand; the screen
		// then pushes its data in through a setDate javascript: URL.
		shadowOf(mark.mContainer).getWebViewClient().onPageFinished(mark.mContainer, "file:///");
		assertTrue(shadowOf(mark.mContainer).getLastLoadedUrl().startsWith("javascript:cj_editor.setDate("));

		// CollectMarkListActivity lists the page's comments; a tap, or a tap on the mark in the page, opens it
		CollectMarkListActivity comments = Robolectric.buildActivity(CollectMarkListActivity.class,
				new Intent(app, CollectMarkListActivity.class).putExtra("dataId", page.dataId)).setup().get();
		ListView commentList = comments.findViewById(R.id.lv_mark_list);
		await(() -> commentList.getAdapter().getCount() == 1);
		commentList.performItemClick(null, 0, 0);
		// The markinfo extra carries the MarkDataInfo; its description is the thought typed in the
		// editor.
		assertEquals("写得真好", ((MarkDataInfo) next(MarkViewActivity.class).getSerializableExtra("markinfo")).dataDescribe);
		// Tapping the mark in the page opens the same comment, found through its originalId key.
		page(shown, "ClickMarkDataInfoByKey", "clickMarkDataInfoByKey", "mark_1");
		Intent byKey = await(() -> {
			frame();
			return shadowOf(app).getNextStartedActivity();
		});
		assertEquals("mark_1", ((MarkDataInfo) byKey.getSerializableExtra("markinfo")).originalId);

		// SyncDataListActivity lists what waits to be synced
		String markId = ((MarkDataInfo) markIntent.getSerializableExtra("markinfo")).dataId;
		serve();
		await(() -> {
			// A fresh screen is built on each poll, so each attempt reads the current sync list.
			SyncDataListActivity sync = Robolectric.buildActivity(SyncDataListActivity.class).setup().get();
			return ((TextView) sync.findViewById(R.id.tv_sync_list)).getText().toString().contains("dataId:" + markId + " operate:2001");
		});

		// the drift bottle and the collection assistant open their pages with the account's token
		ScoopBottleActivity bottle = Robolectric.buildActivity(ScoopBottleActivity.class).setup().get();
		await(() -> "http://www.app.example/bottle_share/index.php".equals(shadowOf(bottle.mWebView).getLastLoadedUrl()));
		// tokenOrCookies holds the token the screen fetched before loading its page.
		String token = bottle.tokenOrCookies;
		assertNotNull(token);
		// The token is set as a cookie for the page's host, in the form the assertion shows.
		assertEquals("yijin_token=" + token, CookieManager.getInstance().getCookie("www.app.example"));
		CollectionAssistantActivity assistant = Robolectric.buildActivity(CollectionAssistantActivity.class).setup().get();
		await(() -> "https://m.notes-app.example/sdk_wxlove/index.php".equals(shadowOf(assistant.mWebView).getLastLoadedUrl()));
		// The assistant reuses the same token and sets it as a cookie for its own host.
		assertEquals("yijin_token=" + token, CookieManager.getInstance().getCookie("m.notes-app.example"));
		// opened offline, the bottle shows the error page; its reload, back online, fetches the token first
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ScoopBottleActivity offline = Robolectric.buildActivity(ScoopBottleActivity.class).setup().get();
		assertEquals("file:///android_asset/error_page.html", shadowOf(offline.mWebView).getLastLoadedUrl());
		// The network is restored before the reload, so the reload can fetch the token.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		page(offline.mWebView, "JSInterface", "clickOnAndroidAndCallReload");
		await(() -> "http://www.app.example/bottle_share/index.php".equals(shadowOf(offline.mWebView).getLastLoadedUrl()));
		// The reload fetched the same token, since the account is unchanged.
		assertEquals(token, offline.tokenOrCookies);

		// messages: no unread counts; the comments list is empty; the letters open as a page
		MyMessagesActivity messages = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
		// The unread count is hidden for a new account with no messages.
		await(() -> messages.findViewById(R.id.tv_new_count).getVisibility() == View.GONE);
		messages.findViewById(R.id.ll_comment).performClick();
		BottleCommentsActivity bottleComments = open(BottleCommentsActivity.class);
		// The background tip shows when the comment list is empty.
		await(() -> bottleComments.findViewById(R.id.iv_bg_tip).getVisibility() == View.VISIBLE);
		messages.findViewById(R.id.ll_secret_letter).performClick();
		assertEquals("http://www.app.example/bottle_share/letter_list/index.php",
				next(WebViewActivity.class).getStringExtra("dataUrl"));

		VoiceDeclareActivity voice = Robolectric.buildActivity(VoiceDeclareActivity.class).setup().get();
		// The declaration text begins with the app's name string.
		assertTrue(voice.voice_declare.getText().toString().startsWith(app.getString(R.string.app_story)));

		// a link on the clipboard is not collected in this flavour
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", "https://example.org/summer"));
		// Window focus is given by hand; then no recorded broadcast may carry the collection
		// action.
		voice.onWindowFocusChanged(true);
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			assertFalse("com.weldario.app.COLLECTION".equals(broadcast.getAction()));
		}
	}

	/**
	 * Depth-first search that checks the root itself first and returns the first view of the type,
	 * or null if there is none; a view that is not a ViewGroup ends the loop at once.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
