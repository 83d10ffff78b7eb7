package com.weldario.app.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.WallPagerActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.story.fragment.HomeFragment;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** The home screen's jobs, run from the start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	static {
		// Started once when the class loads, before any test; registering, logging in and the
		// mailbox all go to these servers.
		TestServers.start();
	}

	private Application app;
	private DataService service;
	private ActivityController<MainActivity> main;
	private HomeFragment home;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a fresh install: the device user (the user manager outlives the app from test to test)
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
		// the system's part: binding the home screen to the data service
		service = Robolectric.buildService(DataService.class).create().get();
		// Only an intent equal to new Intent(app, DataService.class) gets this binder, so the home
		// screen must bind with exactly that component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DataService.class),
				new ComponentName(app, DataService.class), service.onBind(new Intent()));
	}

	/** From the launcher through the splash (skipping the guide) to the home screen. */
	private void start() throws Exception {
		// The skip button ends the guide; the intent that the splash then started is the one
		// MainActivity is built with, extras included.
		Robolectric.buildActivity(SplashActivity.class).setup().get().btn_skip.performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The home screen's first load runs in the background, and its fragments only exist once
		// its results are posted.
		idle();
		// This takes the first fragment of MainActivity's manager to be the home page, so adding a
		// fragment ahead of it breaks every test here.
		home = (HomeFragment) main.get().getSupportFragmentManager().getFragments().get(0);
	}

	/** Builds the activity that the app started last, as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T follow() throws Exception {
		// This takes the intent off the queue, so each started screen can be followed once only.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", next);
		// The class comes from the manifest entry the intent resolves to. The unchecked cast fails
		// only where the caller assigns the result.
		ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
		return (T) Robolectric.buildActivity(
				(Class<T>) Class.forName(target.activityInfo.name), next).setup().get();
	}

	/** Lets background work post its results and runs them on the main thread. */
	private static void idle() throws InterruptedException {
		// A fixed wait of five rounds of 50 ms, about 250 ms in all, with no condition. Work that
		// takes longer is not seen.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper until check gives non-null, for up to 30 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T value;
		// Only null means "not yet": a check that returns false ends the wait, so callers write
		// "cond ? true : null".
		while ((value = check.call()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return value;
	}

	/** Waits for check to give non-null, for up to 30 s, while the main thread does nothing. */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T value;
		// The main looper is never idled here. Only work on other threads can end the wait, unless
		// the check idles the looper itself.
		while ((value = check.call()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return value;
	}

	/** A picture story as the story editor saves it. */
	private static String story(String title, long time) {
		JsonDataInfo story = new JsonDataInfo();
		// The type and template make this a picture story, which the home list counts; plain notes
		// are not counted.
		story.ntype = "PictureStoryTheme";
		story.templateName = "PictureStoryOne";
		story.createTime = time;
		story.dataTitle = title;
		// The title goes into the JSON unescaped, so a title must not hold a quote or a backslash.
		story.dataContent = "{\"yinji_title\":\"" + title + "\",\"Story_0_text\":{\"type\":\"text\","
				+ "\"attachment\":false,\"value\":\"" + title + "\"},\"yinji_describe\":\"" + title + "\"}";
		return NoteManager.addNoteData(story);
	}

	/** A tap on a button that the app guards against double taps: a second later. */
	private static void tap(View view) {
		// Moves the main looper's clock on by a second first, so the app's double-tap guard sees
		// this tap as a new one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.performClick());
	}

	/** Long-taps the first story and taps the others: all stories selected. */
	private void selectAllStories() throws Exception {
		RecyclerView stories = list(R.id.main_recycler_view);
		// The long tap on the first row starts selection mode; after that a plain tap selects a
		// row.
		assertTrue(stories.getChildAt(0).performLongClick());
		// Only rows laid out within list()'s 800 px get tapped, so every story must fit on that
		// screen.
		for (int i = 1; i < stories.getChildCount(); i++) {
			stories.getChildAt(i).performClick();
		}
		idle();
	}

	/** Back from another screen to the home screen (which stopped when the other one came up). */
	private void backHome(Activity other) throws Exception {
		other.finish();
		// restart() needs a stopped activity, so a home screen that is still started is stopped
		// first.
		if (main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			main.pause().stop();
		}
		main.restart().start().resume();
		idle();
	}

	/** Registers an account and logs it in as the login screen does; its mailbox is on GreenMail. */
	private UserInfo logIn() throws Exception {
		UserInfo user = new UserInfo();
		// nanoTime mod 10^9 gives a name of up to nine digits that is new on every run.
		user.loginname = "home" + System.nanoTime() % 1000000000;
		user.password = CommUtils.md5("secret1");
		assertTrue(user.errorMsg, NetManager.register(user));
		Result login = new Result();
		UserManager.login(user, login);
		user = (UserInfo) login.get();
		// The logged-in account becomes the app's current user, with its own database.
		UserManager.getInstance().swapUser(user.userid, false);
		// The GreenMail user is named by the account's email and uses the account's password, so
		// the app's mail sync can sign in.
		TestServers.mail.setUser(user.email, user.email, user.password);
		return UserManager.getInstance().getUserInfo();
	}

	/**
	 * Hands the intents that the app started the data service with to the service, and waits until
	 * it has queued the records built for sync.
	 */
	private void handOver() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents without an action are passed over rather than handed to the service.
			if (intent.getAction() != null) {
				service.onStartCommand(intent, 0, 1);
			}
			// String.valueOf turns a null action into "null", which never matches, so only build
			// and delay_build intents are waited on.
			if (String.valueOf(intent.getAction()).matches("com.weldario.mark.app.data.(delay_)?build")) {
				String userid = intent.getStringExtra("userid");
				String dataid = intent.getStringExtra("dataid");
				// The sync record is written off the main thread, so this waits without idling the
				// main looper.
				waitFor(() -> DBManager.getSyncDAO(app, userid).findDataById(dataid));
			}
		}
	}

	/** A note that another device wrote into the account's mailbox (one of the demo notes). */
	private String fromAnotherDevice(UserInfo user, String dataId) throws Exception {
		// The mail comes from the bundled demo asset of that id and goes straight into the INBOX,
		// as if another device had synced it.
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()),
				app.getAssets().open("demo/" + dataId + ".eml"));
		TestServers.mail.getManagers().getUserManager().getUser(user.email).deliver(mail);
		// The backend must also know the record ("a") for the pull to fetch it.
		assertTrue(TestServers.backend.recordData(user.username, dataId, "a") > 0);
		return dataId;
	}

	/** The subjects of the mails in the account's INBOX. */
	private static Set<String> mailbox(UserInfo user) throws Exception {
		GreenMailUser owner = TestServers.mail.getManagers().getUserManager().getUser(user.email);
		Set<String> subjects = new HashSet<String>();
		for (StoredMessage m : TestServers.mail.getManagers().getImapHostManager().getInbox(owner).getMessages()) {
			// Each synced record is one mail whose subject is its data id, so this set is compared
			// with sets of ids.
			subjects.add(m.getMimeMessage().getSubject());
		}
		return subjects;
	}

	/**
	 * The user's pull-down gesture on a refresh layout. The layout calls its listener when its
	 * spinner's animation ends as the screen is drawn; Robolectric draws no frames, so the run ends
	 * that animation as the drawing would.
	 */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		// The drag starts 10 px from the top and goes down in 30 px steps to 600 px, well beyond
		// the distance that starts a refresh.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
		assertTrue(layout.isRefreshing());
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// The spinner's view is matched by its simple class name. View.onAnimationEnd is
			// protected, hence setAccessible.
			if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
				animationEnd.invoke(layout.getChildAt(i));
			}
		}
	}

	/** A pull on the home page, to its end: "同步成功", and the unsynced-count banner is gone. */
	private void pullHome(TextView tip) throws Exception {
		// Cleared first, so a "同步成功" toast from an earlier pull cannot end the wait.
		ShadowToast.reset();
		pull(home.storyFragment.mSwipeRefLayout);
		await(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()) && tip.getVisibility() == View.GONE ? true : null);
	}

	/** A note in the main notebook, as the editor saves it, queued for sync by the service. */
	private String write(String title) throws Exception {
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = title;
		note.dataContent = title;
		note.notebookId = NotebookManager.getMainNoteBook().bookId;
		String id = NoteManager.addNoteData(note);
		// Without the hand-over, the note would not count as waiting for sync.
		handOver();
		return id;
	}

	/** A list of the home screen, laid out as the screen shows it. */
	private RecyclerView list(int id) {
		RecyclerView view = (RecyclerView) home.getView().findViewById(id);
		// Laid out at a fixed 480 x 800, so that rows exist as children for getChildAt.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/** The notes that a notebook's list shows. */
	private static Set<String> ids(NoteListActivity notes) {
		Set<String> ids = new HashSet<String>();
		for (BaseDataInfo note : notes.mainRecycleViewAdapter.getList()) {
			ids.add(note.dataId);
		}
		return ids;
	}

	/** The copy that the editor made of a picked picture in the app's files. */
	private static File copyOf(File picture) throws Exception {
		byte[] bytes = Files.readAllBytes(picture.toPath());
		File copy = null;
		// Every file is read and compared. Among copies with the same bytes, the newest wins, so a
		// copy left by an earlier test is not taken.
		for (File file : new File(GlobalFileAccessor.getInstance().fileDir).listFiles()) {
			if (Arrays.equals(bytes, Files.readAllBytes(file.toPath()))
					&& (copy == null || file.lastModified() > copy.lastModified())) {
				copy = file;
			}
		}
		assertNotNull("no copy of " + picture, copy);
		return copy;
	}

	/** A picture that the run puts on the device's storage: one colour, 64 x 48. */
	private static File picture(String name, Color colour) throws Exception {
		// Written under DCIM on external storage, where the photo picker lists it.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		// One solid colour: pictures of different colours differ in bytes, which copyOf relies on.
		// The 64 x 48 size is checked on the wallpaper.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		File file = new File(dir, name);
		assertTrue(ImageIO.write(image, "png", file));
		return file;
	}

	@Test
	public void storiesAndNotebooksAreListedAndALongTapBatchesTagMoveAndDelete() throws Exception {
		// The two creation times are 100 s apart, 1500000000000 and 1500000100000.
		String first = story("春游", 1500000000000L);
		String second = story("秋收", 1500000100000L);
		NoteBookInfo trip = new NoteBookInfo();
		trip.bookname = "旅行";
		// Added before the start, so the first load of the notebook list has it.
		NotebookManager.addNotebook(trip);
		start();

		// the demo notes of the first start are notes, not stories
		assertEquals(2, list(R.id.main_recycler_view).getAdapter().getItemCount());
		RecyclerView books = list(com.weldario.app.note.R.id.rv_container);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < books.getChildCount(); i++) {
			names.add(((TextView) books.getChildAt(i).findViewById(com.weldario.app.note.R.id.tv_notebook_name)).getText().toString());
		}
		assertEquals(Arrays.asList("未分类", "旅行"), names.subList(0, 2));

		selectAllStories();
		// The count of selected rows goes into this label.
		assertEquals("已选择2条", home.tv_editing_sel_count.getText().toString());
		tap(home.iv_main_all_tag);
		InfoAddTagActivity tags = follow();
		((TextView) tags.findViewById(com.weldario.app.note.R.id.tagsEditText)).setText("春天");
		tags.findViewById(com.weldario.app.note.R.id.tv_tag_save).performClick();
		// The tags are saved in the background; both stories must carry the new tag before going
		// on.
		await(() -> DataManager.getDataInfoById(first).dataTags.contains("春天")
				&& DataManager.getDataInfoById(second).dataTags.contains("春天") ? true : null);
		backHome(tags);

		selectAllStories();
		tap(home.iv_main_all_book);
		InfoAddNoteBookActivity move = follow();
		idle();
		ListView notebooks = (ListView) move.findViewById(com.weldario.app.note.R.id.lv_notebook_list);
		for (int i = 0; i < notebooks.getAdapter().getCount(); i++) {
			if (((NoteBookInfo) notebooks.getAdapter().getItem(i)).bookname.equals("旅行")) {
				// The row's view is null here: the list acts on the position alone.
				notebooks.performItemClick(null, i, i);
			}
		}
		move.findViewById(com.weldario.app.note.R.id.tv_notebook_save).performClick();
		// The move is in the database once the move screen has finished.
		await(() -> move.isFinishing() ? true : null);
		assertEquals(trip.dataId, DataManager.getDbDataInfoById(first).notebookId);
		assertEquals(trip.dataId, DataManager.getDbDataInfoById(second).notebookId);
		backHome(move);

		selectAllStories();
		tap(home.iv_main_all_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation names how many stories the delete takes.
		assertEquals("确定删除这2条？", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> list(R.id.main_recycler_view).getAdapter().getItemCount() == 0 ? true : null);
		assertEquals(View.GONE, home.ll_tag_and_delete.getVisibility());
	}

	@Test
	public void pullToRefreshBringsTheMailboxNotesAndSendsTheLocalOnes() throws Exception {
		// Logged in before the start, so the home screen opens on this account.
		UserInfo user = logIn();
		String local = write("本机的笔记");
		start();
		TextView tip = (TextView) home.getView().findViewById(R.id.tv_main_sync_tip);
		// the note and its notebook (the main one, made on first use)
		assertEquals("您有2条笔记未云备份，请下拉", tip.getText().toString());
		// The main notebook exists only once write() has made it, so its id is read afterwards.
		String book = NotebookManager.getMainNoteBook().bookId;
		String other = fromAnotherDevice(user, "1001_1487400960000");
		pullHome(tip);
		assertNotNull(DataManager.getDataInfoById(other));
		// One pull both sends the local notebook and note and brings in the note from the mailbox.
		assertEquals(new HashSet<String>(Arrays.asList(book, local, other)), mailbox(user));

		// in the notebook's list: one more of each
		String local2 = write("又一篇");
		String other2 = fromAnotherDevice(user, "1001_1495274858080");
		// The first row is the main notebook, which holds both notes.
		list(com.weldario.app.note.R.id.rv_container).getChildAt(0)
				.findViewById(com.weldario.app.note.R.id.ll_root).performClick();
		// Stopped as the system does when the notebook list covers it, so backHome can restart it.
		main.pause().stop();
		NoteListActivity notes = follow();
		idle();
		// other2 is not listed: it is only in the mailbox until the next pull.
		assertEquals(new HashSet<String>(Arrays.asList(local, other, local2)), ids(notes));
		assertEquals("您有1条笔记未云备份，请下拉", notes.tv_note_sync_tip.getText().toString());
		pull(notes.swipeRefreshLayout);
		// the spinner turns while the service pulls and syncs; then the list is loaded again
		waitFor(() -> {
			// The check idles the looper itself, so the spinner's end and the reload both get to
			// run.
			ShadowLooper.idleMainLooper();
			return notes.swipeRefreshLayout.isRefreshing() ? null : true;
		});
		idle();
		assertTrue(mailbox(user).contains(local2));
		assertEquals(new HashSet<String>(Arrays.asList(local, other, local2, other2)), ids(notes));
		assertEquals(View.GONE, notes.tv_note_sync_tip.getVisibility());

		// back on the home page, a pull again
		String local3 = write("第三篇");
		String other3 = fromAnotherDevice(user, "1001_1496211983260");
		backHome(notes);
		assertEquals("您有1条笔记未云备份，请下拉", tip.getText().toString());
		pullHome(tip);
		assertNotNull(DataManager.getDataInfoById(other3));
		assertTrue(mailbox(user).contains(local3));
	}

	@Test
	public void theStartNoticeOpensItsPageAndTheWallpaperChanges() throws Exception {
		String page = TestServers.backend.getBaseUrl() + "/events/spring";
		// The notice is an image, a page and "1". It is cleared in finally, so other tests start
		// without the notice dialog.
		TestServers.backend.setNotice(TestServers.backend.getBaseUrl() + "/files/thumb/spring.png", page, "1");
		try {
			start();
			Dialog notice = await(() -> ShadowDialog.getLatestDialog());
			assertTrue(notice.isShowing());
			notice.findViewById(R.id.iv_dialog).performClick();
			WebViewActivity web = follow();
			assertEquals(page, shadowOf(web.webview_container).getLastLoadedUrl());
			backHome(web);
		} finally {
			TestServers.backend.setNotice(null, null, null);
		}

		// the wallpaper: a long press on a notebook opens the notebooks' edit bar
		File wall = picture("wall.png", Color.BLUE);
		ArrayList<View> tabs = new ArrayList<View>();
		// The notebooks tab is found by its title.
		home.getView().findViewsWithText(tabs, "日志", View.FIND_VIEWS_WITH_TEXT);
		tabs.get(0).performClick();
		RecyclerView books = list(com.weldario.app.note.R.id.rv_container);
		View book = books.getChildAt(0);
		float x = book.getLeft() + book.getWidth() / 2f;
		float y = book.getTop() + book.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A real press: the long press comes from the view's own timer, so the clock is moved past
		// the long-press timeout before the finger lifts.
		books.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		books.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TextView changeBackground = (TextView) home.getView().findViewById(R.id.tv_chang_bg);
		assertTrue(changeBackground.isShown());
		changeBackground.performClick();
		WallPagerActivity wallpapers = follow();
		GridView grid = wallpapers.gv_wall_pager;
		// The last cell starts the photo picker for a result rather than choosing a built-in
		// wallpaper.
		grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
		Intent pick = shadowOf(wallpapers).getNextStartedActivityForResult().intent;
		PhotoMutiSelectActivity picker = Robolectric.buildActivity(PhotoMutiSelectActivity.class, pick).setup().get();
		GridView photos = (GridView) picker.findViewById(com.weldario.multiphoto.R.id.photo_muti_select_grid);
		for (int i = 0; i < photos.getCount(); i++) {
			// The picker's items are file paths, matched against the picture just written.
			if (photos.getAdapter().getItem(i).equals(wall.getPath())) {
				photos.performItemClick(null, i, i);
			}
		}
		// One pick finishes the picker here; no done button is needed.
		assertTrue(picker.isFinishing());
		// The picker's result goes back to the wallpaper screen as the system would return it.
		shadowOf(wallpapers).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(wallpapers.isFinishing());
		backHome(wallpapers);
		String chosen = UserManager.getInstance().getBackground().getPathFilename();
		// The wallpaper is a byte-for-byte copy of the picked file.
		assertTrue(Arrays.equals(Files.readAllBytes(wall.toPath()), Files.readAllBytes(new File(chosen).toPath())));
		Drawable background = home.getView().findViewById(R.id.frag_main_bg).getBackground();
		// drawn from the picked picture (64 x 48), no longer the built-in one
		assertEquals(64, ((BitmapDrawable) background).getBitmap().getWidth());
		assertEquals(48, ((BitmapDrawable) background).getBitmap().getHeight());
		// the edit of the notebooks ends
		home.getView().findViewById(R.id.tv_editing_done).performClick();
		assertEquals(View.GONE, home.getView().findViewById(R.id.rl_editing_top).getVisibility());
	}

	@Test
	public void aPictureStoryIsWrittenFromTheHomeButton() throws Exception {
		File red = picture("red.png", Color.RED);
		// Red and green differ in bytes, so copyOf can tell their copies apart.
		File green = picture("green.png", Color.GREEN);
		start();
		tap(home.multiple_actions);
		// Peeked, not taken, so follow() still finds the intent.
		await(() -> shadowOf(app).peekNextStartedActivity());
		PhotoMutiSelectActivity picker = follow();
		GridView photos = (GridView) picker.findViewById(com.weldario.multiphoto.R.id.photo_muti_select_grid);
		// Red is picked before green, which fixes which copy goes into Story_0 and which into
		// Story_1.
		for (File picked : Arrays.asList(red, green)) {
			for (int i = 0; i < photos.getCount(); i++) {
				if (photos.getAdapter().getItem(i).equals(picked.getPath())) {
					photos.performItemClick(null, i, i);
				}
			}
		}
		picker.findViewById(com.weldario.multiphoto.R.id.photo_muti_select_done).performClick();
		WebTemplateEditActivity editor = follow();
		WebView page = editor.dwv_template_view;
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL());
		// The page's load never finishes on its own here, so the finish is sent by hand, with the
		// base URL the editor loaded.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		idle();

		// the page's part: it shows the pictures that the editor handed it (copied into the app's
		// files), the user gives a title and captions and saves
		String date = "{\"type\":\"date\",\"attachment\":false,\"value\":" + editor.createTime + "}";
		StringBuilder json = new StringBuilder("{\"StoryDate\":" + date + ",\"yinji_title\":\"春游\"");
		List<String> captions = Arrays.asList("红花", "绿草");
		// The JSON points at the editor's copies, not the originals in DCIM.
		List<File> copies = Arrays.asList(copyOf(red), copyOf(green));
		for (int i = 0; i < 2; i++) {
			json.append(",\"Story_" + i + "_pic\":{\"type\":\"image\",\"attachment\":true,\"value\":\"file://"
					+ copies.get(i).getPath() + "\"},\"Story_" + i + "_text\":{\"type\":\"text\",\"attachment\":false,"
					+ "\"value\":\"" + captions.get(i) + "\"}");
		}
		json.append(",\"yinji_describe\":\"红花\"}");
		editor.tv_note_save.performClick();
		// Saving asks the page's script for its content. The answer comes back through the
		// getHtmlJson bridge, called below as the script would call it.
		assertEquals("javascript:cj_editor.getHTML('sync')", shadowOf(page).getLastLoadedUrl());
		Object bridge = shadowOf(page).getJavascriptInterface("getHtmlJson");
		Method answer = bridge.getClass().getMethod("getHtmlJson", String.class);
		// The bridge is reached by reflection, so the call does not depend on the class's access.
		answer.setAccessible(true);
		answer.invoke(bridge, json.toString());

		await(() -> shadowOf(app).peekNextStartedActivity());
		NoteViewFragmentActivity viewer = follow();
		NoteDataInfo story = (NoteDataInfo) DataManager.getDataInfoById(viewer.getIntent().getStringExtra("dataId"));
		assertEquals("PictureStoryTheme", story.ntype);
		assertEquals("春游", story.dataTitle);
		// the pictures go with the story
		Set<String> files = new HashSet<String>();
		for (FileInfo file : story.filelist) {
			files.add(file.filename);
		}
		// The story's files are the copies, named as they are in the app's files.
		assertEquals(new HashSet<String>(Arrays.asList(copies.get(0).getName(), copies.get(1).getName())), files);
		assertTrue(editor.isFinishing());
		backHome(viewer);
		assertEquals(1, list(R.id.main_recycler_view).getAdapter().getItemCount());
	}
}
