package com.weldario.app.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.activity.CalendarListViewActivity;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.ThemeSelectActivity;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.unit.activity.TemplateDetailActivity;
import com.weldario.app.unit.activity.TemplateSelectActivity;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.Const;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Writing, viewing and template jobs, run from the start as a user runs them. The editor and
 * viewer pages run no script here, so the test plays the page's part: it finishes the page load
 * and calls the bridges the way web_edit_v3.10.js does.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	static {
		TestServers.start();
	}

	private Application app;
	private Activity main;
	private DataService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a fresh install: the device user, as a new process has it
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
	}

	/** Job 5: a shared text opens the editor; picture, voice, emoji, font and colour; saved and listed. */
	@Test
	public void aPlainNoteIsWrittenSavedAndListed() throws Exception {
		startApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/walk.jpg");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// the bottom panels take the keyboard's height, measured the first time it opened
		CommUtils.savePreference("BoardKeyHeight", 700);

		Activity editor = share("周末去了公园");
		WebView web = editor.findViewById(R.id.dwv_diary_view);
		assertEquals("javascript:zss_editor.insertText('周末去了公园')", shadowOf(web).getLastLoadedUrl());

		editor.findViewById(R.id.iv_edit_pic_select).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		Activity photos = build(pick.intent).get();
		((GridView) photos.findViewById(R.id.photo_muti_select_grid)).performItemClick(null, 0, 0);
		shadowOf(editor).receiveResult(pick.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		String picture = between(shadowOf(web).getLastLoadedUrl(), "insertImages(['file://", "'])");
		assertTrue(new File(picture).isFile());

		// hold to talk: the speech stand-in reports its engine missing, the error branch inserts nothing
		editor.findViewById(R.id.iv_edit_record_select).performClick();
		View mic = editor.findViewById(R.id.iv_record);
		TextView tip = editor.findViewById(R.id.tv_record_tip);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		until(() -> "正在倾听".contentEquals(tip.getText()));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		until(() -> "按住说话".contentEquals(tip.getText()));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("insertImages"));

		editor.findViewById(R.id.iv_edit_emoj_select).performClick();
		editor.findViewById(R.id.emoj_two).performClick();
		((GridView) editor.findViewById(R.id.gv_emoj)).performItemClick(null, 0, 0);
		String emoji = between(shadowOf(web).getLastLoadedUrl(), "insertEmoj('file://", "')");
		assertTrue(new File(emoji).isFile());

		// the font "kai" is not on the device: it is downloaded from the backend, then applied
		editor.findViewById(R.id.iv_edit_size_and_color_select).performClick();
		idle(100);
		GridView fonts = editor.findViewById(R.id.grid_font);
		fonts.performItemClick(fonts.getChildAt(2), 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		handOver("com.weldario.mark.app.font.download");
		until(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:zss_editor.setFontFaMily('kai')"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend-files/fonts/kai.ttf").toPath()),
				Files.readAllBytes(new File(Const.FONT_PATH, "kai.ttf").toPath()));
		Gallery colours = editor.findViewById(R.id.gl_wheel_color);
		colours.performItemClick(null, 1407, 1407);
		assertEquals("javascript:zss_editor.setTextColor('#00acc1')", shadowOf(web).getLastLoadedUrl());

		String id = save(editor, "周末去了公园<img src=\"file://" + picture + "\"><br>"
				+ "<font color=\"#00acc1\">天很蓝</font><img type=\"emojpicture\" class=\"imgT\" src=\"file://" + emoji + "\">", "周末").getStringExtra("dataId");
		NoteDataInfo note = NoteManager.getNoteDataInfoById(id);
		assertEquals("周末", note.dataTitle);
		assertEquals("周末去了公园 天很蓝", note.dataDescribe);
		assertEquals("kai", note.fontName);
		List<String> files = new ArrayList<String>();
		for (FileInfo file : note.filelist) {
			files.add(new File(file.getPathFilename()).getName());
		}
		assertTrue(files.toString(), files.contains(new File(picture).getName()));
		assertTrue(files.toString(), files.contains(new File(emoji).getName()));
		View card = notebookNotes().getChildAt(0);
		assertEquals("周末", text(card, R.id.tv_title));
		assertEquals("周末去了公园 天很蓝", text(card, R.id.tv_des));
	}

	/**
	 * Job 5, empty: the shared text is cleared, so the page hands back an empty text and title;
	 * the note is kept and its card takes the list's branch for a note without content.
	 */
	@Test
	public void anEmptyNoteIsListedAsHavingNoContent() throws Exception {
		startApp();
		Activity editor = share("一句话");
		String id = save(editor, "", "").getStringExtra("dataId");
		assertEquals("", NoteManager.getNoteDataInfoById(id).dataDescribe);
		View card = notebookNotes().getChildAt(0);
		assertEquals(View.GONE, card.findViewById(R.id.tv_title).getVisibility());
		assertEquals(" 无内容", text(card, R.id.tv_des));
	}

	/** Job 6: a demo note is opened from its notebook, redated with the picker, edited and copied. */
	@Test
	public void aNoteIsViewedRedatedEditedAndCopied() throws Exception {
		startApp();
		RecyclerView notes = notebookNotes();
		View card = null;
		for (int i = 0; i < notes.getChildCount(); i++) {
			if ("欢迎使用印记".equals(text(notes.getChildAt(i), R.id.tv_title))) {
				card = notes.getChildAt(i);
			}
		}
		card.performClick();
		Intent opened = started(NoteViewFragmentActivity.class);
		String id = opened.getStringExtra("dataId");
		Activity view = build(opened).get();
		assertEquals("欢迎使用印记", text(view, R.id.diary_title));

		view.findViewById(R.id.iv_note_view_more).performClick();
		view.findViewById(R.id.info_note_time).performClick();
		List<NumberPicker> wheels = new ArrayList<NumberPicker>();
		wheels(view.findViewById(R.id.ll_picker_time), wheels);
		turn(wheels.get(1), 3);
		turn(wheels.get(2), 5);
		assertEquals("2017-3-5", text(view, R.id.tv_date));
		assertEquals(" 星期日 ", text(view, R.id.tv_week));
		view.findViewById(R.id.iv_save_create_time).performClick();
		long redated = new SimpleDateFormat("yyyy-M-d HH:mm:ss").parse("2017-3-5 " + text(view, R.id.tv_time)).getTime();
		until(() -> NoteManager.getNoteDataInfoById(id).createTime == redated);
		idle(100);
		assertTrue(text(view, R.id.info_note_time).contains("2017年3月5日"));

		view.findViewById(R.id.diary_edit).performClick();
		Activity editor = build(started(WebEditorActivity.class)).get();
		Intent saved = save(editor, "<div>改过的内容</div>", "欢迎使用印记");
		assertEquals(id, saved.getStringExtra("dataId"));
		NoteDataInfo edited = NoteManager.getNoteDataInfoById(id);
		assertEquals("改过的内容", edited.dataDescribe);
		assertEquals(redated, edited.createTime);
		assertTrue(view.isFinishing());

		Activity again = build(saved).get();
		again.findViewById(R.id.iv_note_view_more).performClick();
		again.findViewById(R.id.info_copy_note).performClick();
		Intent copy = started(WebEditorActivity.class);
		assertTrue(copy.getBooleanExtra("isCopy", false));
		String copyId = save(build(copy).get(), "<div>改过的内容</div>", "副本").getStringExtra("dataId");
		assertNotEquals(id, copyId);
		assertEquals("副本", NoteManager.getNoteDataInfoById(copyId).dataTitle);
		assertEquals("欢迎使用印记", NoteManager.getNoteDataInfoById(id).dataTitle);
	}

	/**
	 * Job 7: the server's template is locked for the account; the lock dialog holds until the
	 * backend binds the account (the test's own call), then it downloads and applies. A theme is
	 * then picked from the calendar's theme picker.
	 */
	@Test
	public void aLockedTemplateUnlocksOnlyByTheBindingThenAppliesAndAThemeIsPicked() throws Exception {
		String account = logIn();
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = "换个信纸";
		note.dataContent = "<div>一段字</div>";
		note.notebookId = NotebookManager.getMainNoteBook().bookId;
		Result added = new Result();
		NoteManager.asyncAddNoteData(note, added);
		String id = added.get();

		startApp();
		notebookNotes().getChildAt(0).performClick();
		Activity view = build(started(NoteViewFragmentActivity.class)).get();
		view.findViewById(R.id.iv_change_template).performClick();
		view.findViewById(R.id.iv_show_more_template).performClick();
		ShadowActivity.IntentForResult more = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(NoteViewFragmentActivity.GET_TEMPLATE_NAME, more.requestCode);
		Activity select = build(more.intent).get();
		GridView grid = select.findViewById(R.id.gv_template);
		until(() -> grid.getChildCount() > 0);
		View cell = grid.getChildAt(0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_template_lock).getVisibility());
		cell.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();

		cell.findViewById(R.id.iv_template_zoom).performClick();
		ActivityController<? extends Activity> detail = build(started(TemplateDetailActivity.class));
		TextView button = detail.get().findViewById(R.id.tv_template_down);
		View down = detail.get().findViewById(R.id.rl_template_down);
		until(() -> "立即解锁".contentEquals(button.getText()));
		down.performClick();
		Dialog lock = ShadowDialog.getLatestDialog();
		assertTrue(lock.isShowing());
		// back from sharing without the binding: the server still says no, the template stays locked
		detail.pause().resume();
		idle(1500);
		assertTrue(lock.isShowing());
		assertFalse(new File(ResourceManager.TEMPLATE_PATH, "TheLetter").exists());

		assertTrue(TestServers.backend.bindTemplateAccount(account));
		detail.pause().resume();
		until(() -> !lock.isShowing() && "立即下载".contentEquals(button.getText()));
		down.performClick();
		until(() -> "立即使用".contentEquals(button.getText()));
		assertTrue(new File(ResourceManager.TEMPLATE_PATH, "TheLetter/index.html").isFile());
		down.performClick();
		assertTrue(select.isFinishing());
		shadowOf(view).receiveResult(more.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// the pager is rebuilt around the note as saved with the template
		assertEquals("TheLetter", ((NoteDataInfo) ((NoteViewFragmentActivity) view).mDataInfo).templateName);
		until(() -> "TheLetter".equals(NoteManager.getNoteDataInfoById(id).templateName));

		main.findViewById(R.id.iv_main_calendar).performClick();
		Activity calendar = build(started(CalendarListViewActivity.class)).get();
		calendar.findViewById(R.id.iv_theme_more).performClick();
		Activity themes = build(started(ThemeSelectActivity.class)).get();
		TextView use = themes.findViewById(R.id.tv_template_down);
		until(() -> "下载".contentEquals(use.getText()));
		assertEquals("水墨", text(themes, R.id.tv_template_title));
		themes.findViewById(R.id.view_down_bg).performClick();
		handOver("com.weldario.mark.app.theme_js.download");
		handOver("com.weldario.mark.app.theme.download");
		until(() -> "立即使用".contentEquals(use.getText()));
		themes.findViewById(R.id.view_down_success_bg).performClick();
		Intent write = started(WebTemplateEditActivity.class);
		assertEquals("InkTheme", write.getStringExtra("baseThemeName"));
		assertEquals("InkOne", write.getStringExtra("themeName"));
		assertTrue(new File(ResourceManager.THEME_PATH, "InkTheme/InkOne/index.html").isFile());
		assertTrue(new File(ResourceManager.THEME_PATH, "InkTheme/theme.js").isFile());
	}

	/** A template list or a theme's skin list that can't be had closes the picker's loading dialog. */
	@Test
	public void aTemplateOrSkinListThatFailsClosesTheLoadingDialog() throws Exception {
		logIn();
		// the server has no such theme
		build(new Intent(app, TemplateSelectActivity.class).putExtra("mBaseTheme", "NoSuchTheme"));
		Dialog skins = ShadowDialog.getLatestDialog();
		until(() -> !skins.isShowing());
		// no server answers at the address
		String server = ReflectionHelpers.getStaticField(NetManager.class, "POST_URL");
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ReflectionHelpers.setStaticField(NetManager.class, "POST_URL", "http://127.0.0.1:" + closed + "/index.php");
		try {
			build(new Intent(app, TemplateSelectActivity.class));
			Dialog templates = ShadowDialog.getLatestDialog();
			until(() -> !templates.isShowing());
		} finally {
			ReflectionHelpers.setStaticField(NetManager.class, "POST_URL", server);
		}
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The splash (guide pages skipped) to the main screen; the data service the application
	 * starts puts the bundled templates in place.
	 */
	private void startApp() throws Exception {
		service = Robolectric.buildService(DataService.class, nextService(null)).create().get();
		until(() -> new File(ResourceManager.TEMPLATE_PATH, "TheClassic/index.html").isFile()
				&& new File(ResourceManager.TEMPLATE_PATH, "TheOne/index.html").isFile()
				&& new File(ResourceManager.TEMPLATE_PATH, "TheWhite/index.html").isFile());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(300);
		splash.findViewById(R.id.skip).performClick();
		main = build(started(MainActivity.class)).get();
		idle(300);
	}

	/** A text shared from another app: the system resolves it to the editor; its page loads. */
	private Activity share(String text) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		Activity editor = build(send).get();
		assertTrue(editor instanceof WebEditorActivity);
		return editor;
	}

	/**
	 * Saves in the editor: the page answers getAndroidAllData through getHtml.showSourceAllData;
	 * the editor then opens the saved note's view. The intent of that view.
	 */
	private Intent save(Activity editor, String html, String title) throws Exception {
		WebView web = editor.findViewById(R.id.dwv_diary_view);
		editor.findViewById(R.id.tv_note_save).performClick();
		assertEquals("javascript:zss_editor.getAndroidAllData()", shadowOf(web).getLastLoadedUrl());
		page(web, "getHtml", "showSourceAllData", html, title, "sync");
		Intent view = started(NoteViewFragmentActivity.class);
		assertTrue(editor.isFinishing());
		return view;
	}

	/** The next activity of this class that the app started (earlier starts are passed over). */
	private Intent started(Class<? extends Activity> type) throws Exception {
		return until(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next == null || type.getName().equals(className(next)) ? next : null;
		});
	}

	/** Home, the notebooks tab, the main notebook: its list of notes, newest first. */
	private RecyclerView notebookNotes() throws Exception {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		idle(300);
		RecyclerView notebooks = main.findViewById(R.id.rv_container);
		until(() -> notebooks.getChildCount() > 0);
		notebooks.getChildAt(0).performClick();
		Activity list = build(started(NoteListActivity.class)).get();
		RecyclerView notes = list.findViewById(R.id.main_recycler_view);
		until(() -> notes.getChildCount() > 0);
		return notes;
	}

	/** Registers and logs an account in, as the login screen does; its user name. */
	private String logIn() throws Exception {
		UserInfo user = new UserInfo();
		user.loginname = "tpl" + new Random().nextInt(1 << 30);
		user.password = CommUtils.md5("secret1");
		assertTrue(user.errorMsg, NetManager.register(user));
		Result login = new Result();
		UserManager.login(user, login);
		UserManager.getInstance().swapUser(((UserInfo) login.<UserInfo>get()).userid, false);
		return user.loginname;
	}

	/** Builds the activity the intent resolves to, as the system starts it. */
	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> build(Intent intent) throws Exception {
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className(intent)), intent).setup();
		idle(300);
		View web = controller.get().findViewById(R.id.dwv_diary_view);
		if (web instanceof WebView) {
			// the editor page has been put together: it finishes loading
			until(() -> shadowOf((WebView) web).getLastLoadDataWithBaseURL() != null);
			shadowOf((WebView) web).getWebViewClient().onPageFinished((WebView) web, "file:///");
			idle(100);
		}
		return controller;
	}

	/** The activity the intent starts: its own, or the one the manifest resolves it to. */
	private String className(Intent intent) {
		return intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** The app's next start of the data service with this action, handed to the service. */
	private void handOver(String action) {
		service.onStartCommand(nextService(action), 0, 1);
	}

	/** The next start of the data service with this action (null: a plain start). */
	private Intent nextService(String action) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull(action, intent);
		} while (action == null ? intent.getAction() != null : !action.equals(intent.getAction()));
		return intent;
	}

	/** The page's script calls bridge.method(args) on the WebView's JavaScript interface. */
	private static void page(WebView web, String bridge, String method, String... args) throws Exception {
		Object target = shadowOf(web).getJavascriptInterface(bridge);
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = target.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(target, (Object[]) args);
	}

	/** A wheel of the date picker turned by the user to value. */
	private static void turn(NumberPicker wheel, int value) {
		int old = wheel.getValue();
		wheel.setValue(value);
		shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
	}

	private static void wheels(ViewGroup group, List<NumberPicker> out) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof NumberPicker) {
				out.add((NumberPicker) child);
			} else if (child instanceof ViewGroup) {
				wheels((ViewGroup) child, out);
			}
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String between(String s, String start, String end) {
		int from = s.indexOf(start);
		assertTrue(s, from >= 0);
		from += start.length();
		return s.substring(from, s.indexOf(end, from));
	}

	/** Runs the main looper (its clock with the real one) for ms. */
	private static void idle(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.nanoTime() < end);
	}

	/** Idles until check gives true or a value (not null), for up to 20 s. */
	@SuppressWarnings("unchecked")
	private static <T> T until(Callable<T> check) throws Exception {
		long end = System.nanoTime() + 20000000000L;
		T value;
		while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
			assertTrue("timed out", System.nanoTime() < end);
			idle(20);
		}
		return value;
	}
}
