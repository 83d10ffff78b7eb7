/*
 * Robolectric tests that drive the web editor activity together with the app's data service and
 * the font and template download components. The static block starts the test servers once, before
 * any test runs. setUp takes the data service start that the app queued at launch and creates that
 * service by hand. Later queued starts are read off the same queue by handOver, or picked from all
 * started services, and fed to that one instance through onStartCommand. await advances the main
 * looper until a condition holds, and pageCalls plays the page script by invoking the registered
 * JavaScript bridges.
 */
package com.weldario.webeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.Const;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.SettingInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.SettingManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.compoment.DownLoadTemplate;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.weldario.webeditor.view.WaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The web editor as the app starts it, and the font and template downloads of its panels. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	static {
		// Runs once, when the class loads, so the servers are up before the first setUp.
		TestServers.start();
	}

	private Application app;
	/**
	 * Created anew for each test by setUp; every service start passed on in a test goes to this
	 * instance.
	 */
	private DataService service;

	/** The app has started its data service (which installs the bundled templates); it runs. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// getNextStartedService removes the intent from the recorded queue, so the first start is
		// consumed here and handOver later sees the next one.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DataService.class.getName(), started.getComponent().getClassName());
		// create() runs only onCreate; no start command reaches the service until a test delivers
		// one.
		service = Robolectric.buildService(DataService.class, started).create().get();
	}

	/** Idles the main looper (100 ms of its clock a round) until check gives non-null, up to 30 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		// The deadline is wall-clock time, separate from the looper clock that each round moves on
		// by 100 ms.
		long end = System.currentTimeMillis() + 30000;
		T value;
		while ((value = check.call()) == null) {
			// The check runs before any sleep, so a condition that already holds returns at once
			// without touching the looper.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short real sleep gives work on other threads time to progress; idling then runs
			// the main-thread tasks that have come due.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return value;
	}

	/** Hands the service start that the app asked for to the running service. */
	private void handOver(String action) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(action, intent.getAction());
		// Every delivered start uses flags 0 and start id 1.
		service.onStartCommand(intent, 0, 1);
	}

	/** Calls a bridge method as the page's script does (only @JavascriptInterface methods are seen). */
	private static void pageCalls(WebView web, String bridge, String method, Object... args) throws Exception {
		Object object = shadowOf(web).getJavascriptInterface(bridge);
		// Matching is by name only, so the first public annotated method with that name is used
		// whatever its parameter types are; a wrong argument count makes invoke throw.
		for (Method m : object.getClass().getMethods()) {
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				// Lets the call go through even when the bridge's class is not public.
				m.setAccessible(true);
				m.invoke(object, args);
				return;
			}
		}
		throw new AssertionError(bridge + "." + method);
	}

	/** A new account, logged in as the login screen does it. */
	private static void logIn() throws Exception {
		UserInfo user = new UserInfo();
		// The nanoTime suffix gives each call its own login name, so registration does not clash
		// with accounts made by earlier tests.
		user.loginname = "editor" + System.nanoTime();
		user.password = CommUtils.md5("secret1");
		// register returns false and fills errorMsg on failure, so the message becomes the
		// assertion text.
		assertTrue(user.errorMsg, NetManager.register(user));
		Result result = new Result();
		UserManager.login(user, result);
		UserManager.getInstance().swapUser(result.<UserInfo>get().userid, false);
	}

	@Test
	public void aNewNoteIsWrittenOnTheWhiteAndSavedThroughTheGetHtmlBridge() throws Exception {
		final File white = new File(ResourceManager.TEMPLATE_PATH + "/TheWhite/index.html");
		// The template is written by the service's onCreate, so the test waits for the file before
		// opening the editor.
		await(() -> white.isFile() ? true : null);
		logIn();
		SettingInfo settings = SettingManager.getInstance().getAllSetting();
		settings.templateName = "TheWhite";
		SettingManager.getInstance().setEditorDefaultSetting(settings);

		Intent intent = new Intent(app, WebEditorActivity.class).putExtra("isNew", true);
		WebEditorActivity editor = Robolectric.buildActivity(WebEditorActivity.class, intent).setup().get();
		final DiaryWriteViewer web = editor.dwv_diary_view;
		// The page is loaded with loadDataWithBaseURL rather than from a URL, so the test waits
		// for that recorded call.
		ShadowWebView.LoadDataWithBaseURL page = await(() -> shadowOf(web).getLastLoadDataWithBaseURL());
		// With the template folder as base, relative links in the page resolve to the template's
		// own files.
		assertEquals("file://" + ResourceManager.TEMPLATE_PATH + "/TheWhite/", page.baseUrl);
		assertTrue(page.data.contains("id=\"template_content\""));
		for (String script : new String[] {"jquery-1.11.3.min.js", "web_edit_v3.10.js", "share_common_v1.js"}) {
			String path = ResourceManager.SCRIPT_PATH + "/" + script;
			assertTrue(script, page.data.contains("src=\"file://" + path + "\""));
			assertTrue(script, new File(path).length() > 0);
		}

		// The shadow never loads the page, so the test fires onPageFinished itself.
		shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
		editor.iv_other_detail.performClick();
		assertEquals("javascript:zss_editor.countAll()", shadowOf(web).getLastLoadedUrl());
		// The page reports "5,0,0" as text, images and recordings, which the activity shows as "5字
		// . 0图 . 0录音".
		pageCalls(web, "GetHtmlPageData", "countAllData", "5,0,0");
		await(() -> editor.info_text_count.getText().toString().equals("5字 . 0图 . 0录音") ? true : null);
		// the format panel's first opening shows the editing bubble, a later one doesn't
		View format = editor.findViewById(R.id.iv_edit_size_and_color_select);
		for (int i = 0; i < 3; i++) {
			format.performClick(); // open, close, open
		}
		int bubbles = 0;
		// The bubble is checked by counting SHOW_EDIT_NOTE_BUBBLE broadcasts, so three clicks must
		// leave exactly one.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			bubbles += "com.weldario.app.SHOW_EDIT_NOTE_BUBBLE".equals(sent.getAction()) ? 1 : 0;
		}
		assertEquals(1, bubbles);

		editor.tv_note_save.performClick();
		assertEquals("javascript:zss_editor.getAndroidAllData()", shadowOf(web).getLastLoadedUrl());
		// The page answers the save request with the content, the title and "sync".
		pageCalls(web, "getHtml", "showSourceAllData", "<div>今天下雨了</div>", "雨天", "sync");
		// Saving ends by opening the note view with the new note's id as "dataId".
		Intent view = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(NoteViewFragmentActivity.class.getName(), view.getComponent().getClassName());
		NoteDataInfo note = NoteManager.getNoteDataInfoById(view.getStringExtra("dataId"));
		assertEquals("雨天", note.dataTitle);
		assertEquals("<div>今天下雨了</div>", note.dataContent);
		assertEquals("TheWhite", note.templateName);
	}

	/** The editor from the shortcut binds the data service; closed during a font download, it lets go of both. */
	@Test
	public void aShortcutEditorClosedDuringAFontDownloadUnbindsAndLetsTheNextDownloadStart() throws Exception {
		logIn();
		Intent shortcut = new Intent(app, WebEditorActivity.class).putExtra("init", true);
		ActivityController<WebEditorActivity> editor = Robolectric.buildActivity(WebEditorActivity.class, shortcut).setup();
		// The list is copied so that later bindings or unbindings cannot change the expected set.
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		assertEquals(1, bound.size());
		// This download is tied to the editor activity; its start is recorded but never delivered
		// to the service.
		new DownLoadFont(editor.get(), "kai", new WaveView(app)).downloadFont(() -> { });
		editor.pause().stop().destroy();
		// Destroying the editor must unbind exactly the connections that it bound.
		assertEquals(bound, shadowOf(app).getUnboundServiceConnections());

		final boolean[] done = new boolean[1];
		new DownLoadFont(app, "kai", new WaveView(app)).downloadFont(() -> done[0] = true);
		List<Intent> fontDownloads = new ArrayList<Intent>();
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if ("com.weldario.mark.app.font.download".equals(started.getAction())) {
				fontDownloads.add(started);
			}
		}
		// Both starts are recorded: the first comes from the destroyed editor and the second from
		// the application context.
		assertEquals(2, fontDownloads.size());
		// Only the second start is delivered, so reaching done shows that the undelivered first
		// download does not hold it back.
		service.onStartCommand(fontDownloads.get(1), 0, 1);
		await(() -> done[0] ? true : null);
	}

	@Test
	public void aFontAndATemplateArriveUnzipped() throws Exception {
		final boolean[] done = new boolean[1];
		new DownLoadFont(app, "kai", new WaveView(app)).downloadFont(() -> done[0] = true);
		handOver("com.weldario.mark.app.font.download");
		await(() -> done[0] ? true : null);
		// The stored font must match the stub backend's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend-files/fonts/kai.ttf").toPath()),
				Files.readAllBytes(new File(Const.FONT_PATH, "kai.ttf").toPath()));

		// The flag is reset so that the template wait cannot pass on the font's completion.
		done[0] = false;
		TemplateInfo letter = NetManager.getTemplateByName("TheLetter");
		new DownLoadTemplate(app, letter, new WaveView(app)).downloadTemplate(() -> done[0] = true);
		handOver("com.weldario.mark.app.template.download");
		await(() -> done[0] ? true : null);
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend-files/templates/TheLetter/index.html").toPath()),
				Files.readAllBytes(new File(ResourceManager.TEMPLATE_PATH + "/TheLetter/index.html").toPath()));
	}
}
