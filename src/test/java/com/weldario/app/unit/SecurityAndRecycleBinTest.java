/*
 * Runs the account centre's security and recycle-bin screens end to end under Robolectric against
 * the test servers. Each test logs in a fresh account, starts the app through its splash screen
 * and walks from screen to screen. follow takes the activity the app last started from the shadow
 * application, checks its class and builds it; click taps a view and then follows. Password cells
 * and the gesture grid get synthetic key and touch events, and back replays a screen's return to
 * the top so it refreshes. The recycle-bin test also runs DataService by hand and waits on its
 * sync broadcasts.
 */
package com.weldario.app.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.fragment.MainFragment;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.GestureEditActivity;
import com.weldario.app.unit.activity.GestureManageActivity;
import com.weldario.app.unit.activity.GestureVerifyActivity;
import com.weldario.app.unit.activity.NotebookPasswordActivity;
import com.weldario.app.unit.activity.RecycleBinActivity;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.app.unit.entity.TrashModel;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The account centre's notebook password, gesture lock and recycle bin, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class SecurityAndRecycleBinTest {

	static {
		// Runs once per class load, so the servers are up before logIn registers anything.
		TestServers.start();
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a new process: the home screen checks the gesture on its first resume
		YinjiApplication.isFirstIn = true;
	}

	/** An account registered and logged in before the app starts. */
	private UserInfo logIn() throws Exception {
		UserInfo user = new UserInfo();
		// A random name lets repeated runs against the same server register distinct accounts.
		user.loginname = "sec" + new Random().nextInt(1 << 30);
		user.password = CommUtils.md5("secret1");
		assertTrue(user.errorMsg, NetManager.register(user));
		Result result = new Result();
		// Login answers through the Result callback; await blocks until the callback fills it, and
		// msg[0] then holds the UserInfo the server returned.
		UserManager.login(user, result);
		assertTrue(result.await().ok);
		// Logging in alone does not make the account current; swapUser does, and getUserInfo then
		// reads that current account.
		UserManager.getInstance().swapUser(((UserInfo) result.msg[0]).userid, false);
		return UserManager.getInstance().getUserInfo();
	}

	/** Starts the app from its launcher screen to the main screen; the guide of a first start is skipped. */
	private MainActivity start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The guide pager is visible only while the guide has not been skipped. On a later start
		// no tap is made; instead 2 s of main-looper time pass, so a splash that starts the next
		// screen after a delay gets to do so.
		if (splash.splash_view_pager.getVisibility() == View.VISIBLE) {
			splash.btn_skip.performClick();
		} else {
			idle(2000);
		}
		return follow(MainActivity.class).get();
	}

	/** The next screen the app started, which must be a type one, built and shown. */
	private <T extends Activity> ActivityController<T> follow(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// An implicit intent has no component, so its target is resolved through the package
		// manager before the class is compared.
		ComponentName target = intent.getComponent() != null ? intent.getComponent()
				: intent.resolveActivity(app.getPackageManager());
		assertEquals(type.getName(), target.getClassName());
		// setup takes the screen through create, start, resume and visible. Idling afterwards runs
		// what those callbacks posted, such as a screen started on resume.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private <T extends Activity> ActivityController<T> click(Activity screen, int id, Class<T> next) {
		// Lets 600 ms of looper time pass before the tap, so work that the current screen posted
		// with a delay has run.
		idle(600);
		screen.findViewById(id).performClick();
		return follow(next);
	}

	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** The screen comes back on top. */
	private static void back(ActivityController<?> screen) {
		// Replays the callbacks a screen gets when the one above it finishes, so code in
		// onRestart, onStart or onResume runs again and the views show changed settings.
		screen.pause().stop().restart().start().resume();
	}

	/** Types six digits on the number keyboard of the password cells. */
	private static void type(SetNotebookPasswordActivity screen, String digits) {
		// Key events go to the first cell, which must hold focus for the typed digits to land.
		EditText input = (EditText) screen.password_view.getChildAt(0);
		input.requestFocus();
		for (char c : digits.toCharArray()) {
			// KEYCODE_0 to KEYCODE_9 are consecutive, so '7' gives KEYCODE_0 + 7, which is
			// KEYCODE_7; only digit characters map to digit keys.
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
		}
		// Lets work the screen posted in response to the input run before the test reads its
		// state.
		idle(200);
	}

	/** Draws the gesture code (points 0..8 row by row) with one finger over the 3x3 grid. */
	private static void draw(Activity screen, ViewGroup container, String code) {
		// The grid view sits two levels down: the first child of the container, then that view's
		// first child.
		View grid = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		// Cells are taken as square, a third of the grid's width, because y uses the same cell
		// size as x.
		float cell = grid.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < code.length(); i++) {
			int p = code.charAt(i) - '0';
			// Point p lies in column p % 3 and row p / 3 and is aimed at the cell's centre. For p
			// = 5 that is column 2, row 1, so x is left + 2.5 cells and y is top + 1.5 cells.
			float x = at[0] + (p % 3 + 0.5f) * cell;
			float y = at[1] + (p / 3 + 0.5f) * cell;
			// All points form one stroke: the first presses down, each later point moves 20 ms
			// after the previous one, and after the last point the finger lifts 10 ms later.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// Sent to the decor view so the event passes through the real view hierarchy, in
			// window coordinates that match getLocationInWindow.
			screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
			if (i == code.length() - 1) {
				screen.getWindow().getDecorView()
						.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Lets 1.5 s of looper time pass so whatever the screen posts with a delay after a stroke
		// has run before the next stroke or check.
		idle(1500);
	}

	/** The account centre, from the user's head on the main screen. */
	private AccountActivity account(MainActivity main) {
		// The head view's id comes from the story module's R, while the ids the other helpers use
		// come from this package's R.
		return click(main, com.weldario.app.story.R.id.main_user, AccountActivity.class).get();
	}

	@Test
	public void notebookPasswordIsSetOpenedChangedAndCleared() throws Exception {
		logIn();
		AccountActivity account = account(start());

		// The controller is kept so the settings screen can later be brought back on top with
		// back.
		ActivityController<NotebookPasswordActivity> settings = click(account, R.id.ll_notebook_password, NotebookPasswordActivity.class);
		SetNotebookPasswordActivity set = click(settings.get(), R.id.ll_password_set, SetNotebookPasswordActivity.class).get();
		// The first entry only changes the notice; a matching second entry stores the password and
		// finishes the screen.
		type(set, "135790");
		assertEquals("请再次输入笔记本密码", set.notices.getText().toString());
		type(set, "135790");
		assertTrue(set.isFinishing());
		assertTrue(NotebookManager.isPasswordSet());
		settings.get().findViewById(R.id.iv_back).performClick();

		// With a password set, the account centre's entry opens the password screen as a check,
		// and the settings screen starts only after the right code.
		SetNotebookPasswordActivity open = click(account, R.id.ll_notebook_password, SetNotebookPasswordActivity.class).get();
		type(open, "135790");
		assertTrue(open.isFinishing());
		settings = follow(NotebookPasswordActivity.class);
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.ll_password_modify).getVisibility());

		SetNotebookPasswordActivity change = click(settings.get(), R.id.ll_password_modify, SetNotebookPasswordActivity.class).get();
		// This is reached from settings after the code was already checked, so changing takes only
		// the new code, entered twice.
		type(change, "246800");
		type(change, "246800");
		assertTrue(change.isFinishing());
		// Brings settings back on top so its rows reflect the new password state.
		back(settings);

		SetNotebookPasswordActivity clear = click(settings.get(), R.id.ll_password_close, SetNotebookPasswordActivity.class).get();
		// Clearing asks for the current code once.
		type(clear, "246800");
		assertTrue(clear.isFinishing());
		back(settings);
		assertFalse(NotebookManager.isPasswordSet());
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.ll_password_set).getVisibility());
	}

	@Test
	public void aWrongNotebookPasswordIsRefusedAndTheFifthLogsOut() throws Exception {
		UserInfo user = logIn();
		// Set before the app starts, so the account centre's entry goes straight to the check.
		NotebookManager.setPassword("135790");
		AccountActivity account = account(start());

		SetNotebookPasswordActivity open = click(account, R.id.ll_notebook_password, SetNotebookPasswordActivity.class).get();
		type(open, "000000");
		assertFalse(open.isFinishing());
		// After the first wrong code the screen stays open with a notice and no other screen
		// starts.
		assertEquals("密码错误，还可输入4次", open.error_notices.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Four more wrong codes make five in all; the fifth logs the account out and starts the
		// login screen.
		for (int i = 0; i < 4; i++) {
			type(open, "000000");
		}
		follow(StoryLoginActivity.class);
		assertTrue(open.isFinishing());
		assertTrue(UserManager.getInstance().isDidUser());
		// Logging back in as the same account shows that the logout cleared the stored notebook
		// password.
		UserManager.getInstance().swapUser(user.userid, false);
		assertFalse(NotebookManager.isPasswordSet());

		// logged in again with a new password, the count starts over
		NotebookManager.setPassword("135790");
		// The account centre built before the logout is reused, and its entry again opens the
		// check screen.
		open = click(account, R.id.ll_notebook_password, SetNotebookPasswordActivity.class).get();
		type(open, "000000");
		assertEquals("密码错误，还可输入4次", open.error_notices.getText().toString());
	}

	/** Leaves the app with back twice from the main screen and starts it again. */
	private MainActivity restart(MainActivity main) {
		// Two back presses in a row on the main screen leave the app, which Robolectric records as
		// a start of the home screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Reading the home intent here consumes it, so the follow inside start sees the splash's
		// successor and not this intent.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		return start();
	}

	@Test
	public void gestureLockIsSetChangedAskedOnTheNextStartAndTurnedOff() throws Exception {
		logIn();
		MainActivity main = start();
		AccountActivity account = account(main);
		ActivityController<GestureManageActivity> manage = click(account, R.id.ll_gesture_password, GestureManageActivity.class);

		GestureEditActivity edit = click(manage.get(), R.id.ll_gesture_set, GestureEditActivity.class).get();
		// The first stroke shows a notice; a matching second stroke saves the code, stored as the
		// string of point numbers.
		draw(edit, edit.mGestureContainer, "01258");
		assertEquals("请再次绘制手势密码", edit.mTextReset.getText().toString());
		draw(edit, edit.mGestureContainer, "01258");
		assertTrue(edit.isFinishing());
		assertEquals("01258", UserManager.getGesture());
		back(manage);

		edit = click(manage.get(), R.id.ll_gesture_modify, GestureEditActivity.class).get();
		// Modifying asks for the current code first, then for the new one twice.
		draw(edit, edit.mGestureContainer, "01258");
		assertEquals("请绘制新手势密码", edit.mTextTip.getText().toString());
		draw(edit, edit.mGestureContainer, "03678");
		draw(edit, edit.mGestureContainer, "03678");
		assertTrue(edit.isFinishing());
		back(manage);

		// After the restart the main screen starts the gesture check by itself, and follow picks
		// that start up.
		main = restart(main);
		GestureVerifyActivity verify = follow(GestureVerifyActivity.class).get();
		draw(verify, verify.mGestureContainer, "03678");
		assertTrue(verify.isFinishing());
		// A right gesture finishes the check without starting any other screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		account = account(main);
		manage = click(account, R.id.ll_gesture_password, GestureManageActivity.class);
		edit = click(manage.get(), R.id.ll_gesture_close, GestureEditActivity.class).get();
		// Turning the lock off takes the current code once.
		draw(edit, edit.mGestureContainer, "03678");
		assertTrue(edit.isFinishing());
		back(manage);
		assertEquals(View.VISIBLE, manage.get().findViewById(R.id.ll_gesture_set).getVisibility());
		restart(main);
		// With no gesture stored, the restarted main screen starts no check.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aWrongGestureIsRefusedAndTheFifthLogsOut() throws Exception {
		UserInfo user = logIn();
		// Stored before the app starts, so the first main screen asks for it.
		UserManager.setGesture("01258");
		start();
		GestureVerifyActivity verify = follow(GestureVerifyActivity.class).get();

		draw(verify, verify.mGestureContainer, "01236");
		assertFalse(verify.isFinishing());
		// The tip shows how many wrong strokes there have been so far.
		assertEquals("手势密码错误1次", verify.mTextTip.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Four more wrong strokes make five in all, which log the account out and open the login
		// screen.
		for (int i = 0; i < 4; i++) {
			draw(verify, verify.mGestureContainer, "01236");
		}
		follow(StoryLoginActivity.class);
		assertTrue(verify.isFinishing());
		assertTrue(UserManager.getInstance().isDidUser());
		UserManager.getInstance().swapUser(user.userid, false);
		// Back in the same account the gesture reads as an empty string, so the logout cleared it.
		assertEquals("", UserManager.getGesture());
	}

	/**
	 * Hands the app's service starts to the running service, as the system would, and waits
	 * until the syncs they asked for have ended (each ends with one broadcast).
	 */
	private void serve(DataService service, final List<Intent> syncs) throws Exception {
		// Robolectric records startService calls without running the service, so each recorded
		// start is passed to onStartCommand here with flags 0 and start id 1.
		int asked = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(intent, 0, 1);
			// Only manual-sync starts are counted, because each of them ends with one broadcast to
			// wait for; other starts are only handled.
			if ("com.weldario.mark.app.data.manual_sync".equals(intent.getAction())) {
				asked++;
			}
		}
		// Waits for one end broadcast per sync that was asked for; if none was asked for, this
		// returns at once.
		for (; asked > 0; asked--) {
			awaitSync(syncs);
		}
	}

	/** Idles the main looper until check holds, for up to 30 s (background work of the app). */
	private static void await(Callable<Boolean> check) throws Exception {
		// Uses wall-clock time, since the app's background threads run in real time while the
		// looper is idled by hand.
		long end = System.currentTimeMillis() + 30000;
		while (!check.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping gives the background threads time to run, and idling then delivers to the
			// main thread what they posted, such as the sync broadcasts.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for the end broadcast of a sync; its status. */
	private static int awaitSync(final List<Intent> broadcasts) throws Exception {
		final Intent[] ended = new Intent[1];
		await(() -> {
			for (Intent i : broadcasts) {
				// Broadcasts that carry a sync_dataid are skipped. The first one without it marks
				// a finished sync and is removed, so the next call waits for a new one.
				if (!i.hasExtra("sync_dataid")) {
					// Removing inside the loop works because the list is a CopyOnWriteArrayList,
					// whose iterator walks a snapshot.
					broadcasts.remove(i);
					ended[0] = i;
					return true;
				}
			}
			return false;
		});
		// Gives 0 if the broadcast has no status; the test expects 100 for a completed sync.
		return ended[0].getIntExtra("sync_status", 0);
	}

	/** The queued sync operation of the note, or null. */
	private String queued(UserInfo user, String id) {
		// The sync table is per user, and operate holds the queued operation, compared as a
		// string.
		SyncInfo sync = DBManager.getSyncDAO(app, user.userid).findDataById(id);
		return sync == null ? null : sync.operate;
	}

	/** The subjects (note ids) of the mails in the account's mailbox. */
	private static Set<String> mailbox(UserInfo user) throws Exception {
		// The mail server's user is looked up by the account's email, which the recycle-bin test
		// also uses as that user's login.
		GreenMailUser owner = TestServers.mail.getManagers().getUserManager().getUser(user.email);
		Set<String> subjects = new HashSet<String>();
		for (StoredMessage m : TestServers.mail.getManagers().getImapHostManager().getInbox(owner).getMessages()) {
			subjects.add(m.getMimeMessage().getSubject());
		}
		return subjects;
	}

	/** Ticks the bin's item of that title. */
	private static void pick(RecycleBinActivity bin, String title) {
		ExpandableListView list = bin.mLvContainer;
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Children are TrashModel rows matched by note title, and the first match wins.
				if (title.equals(((TrashModel) adapter.getChild(g, c)).dataInfo.dataTitle)) {
					// Turns the packed position of group g, child c into a position in the
					// flattened list of group and child rows.
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					// Only rows on screen exist as child views, so the view index is the flat
					// position minus the first visible position.
					list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, c);
					return;
				}
			}
		}
		throw new AssertionError("not in the bin: " + title);
	}

	private static void confirm() {
		// Taps the positive button of the dialog shown last, then lets 100 ms of looper time pass
		// so its action starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void recycleBinRestoresDeletesForGoodAndEmpties() throws Exception {
		// A copy-on-write list, so awaitSync can remove entries while the receiver adds them.
		final List<Intent> syncs = new CopyOnWriteArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncs.add(intent);
			}
		}, new IntentFilter("com.weldario.mark.service.data_sync"));
		// The service is created once by hand and is shared by the test and the app.
		DataService service = Robolectric.buildService(DataService.class).create().get();
		DataService.DataBinder binder = (DataService.DataBinder) service.onBind(new Intent());
		// Any bindService call from the app to DataService now gets this same binder, so the app's
		// syncs run on the service that serve feeds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class), binder);
		final UserInfo user = logIn();
		// Gives the mail server a user with the account's email and password, so the syncs have a
		// mailbox to reach.
		TestServers.mail.setUser(user.email, user.email, user.password);

		// three notes written and synced to the mailbox, then deleted to the bin
		final ArrayList<String> ids = new ArrayList<String>();
		for (String title : new String[] {"留", "删", "清"}) {
			NoteDataInfo note = new NoteDataInfo();
			// Gives each note its own creation time, in order: 1500000000000, then ...001, then
			// ...002.
			note.createTime = 1500000000000L + ids.size();
			note.dataTitle = title;
			note.dataContent = title + "的内容";
			final String id = NoteManager.addNoteData(note);
			// Adding a note starts the service; serve hands those starts on, and the next line
			// waits until the note has a sync entry queued.
			serve(service, syncs);
			await(() -> queued(user, id) != null);
			ids.add(id);
		}
		// One full sync puts all three notes on the server, and 100 is the status awaited for it.
		binder.doPullAndSyncData(user.userid);
		assertEquals(100, awaitSync(syncs));
		// Each note ends up as one mail whose subject is its id.
		assertEquals(new HashSet<String>(ids), mailbox(user));
		Result trashed = new Result();
		TrashManager.asyncMoveToTrashBatch(ids, trashed);
		trashed.await();
		// Moving notes to the bin starts the service too, so those starts are handled before the
		// screens open.
		serve(service, syncs);

		MainActivity main = start();
		AccountActivity account = account(main);
		final RecycleBinActivity bin = click(account, R.id.rl_recycle_bin, RecycleBinActivity.class).get();
		final ExpandableListAdapter list = bin.mLvContainer.getExpandableListAdapter();
		// The bin loads in the background, then shows one group that holds all three notes.
		await(() -> list.getGroupCount() == 1);
		assertEquals(3, list.getChildrenCount(0));

		pick(bin, "留");
		bin.tv_data_recover.performClick();
		confirm();
		await(() -> list.getChildrenCount(0) == 2);
		// Restoring clears the isDeleted flag of the first note.
		assertEquals(0, DBManager.getDataDAO(app, user.userid).findDataById(ids.get(0)).isDeleted);
		serve(service, syncs);

		// The path is read before deleting, since the row and its path are gone afterwards.
		String mailPath = DBManager.getDataDAO(app, user.userid).findDataById(ids.get(1)).mailPath;
		pick(bin, "删");
		bin.tv_data_goodbye.performClick();
		confirm();
		// Deleting for good removes both the row and the local mail file.
		assertNull(DBManager.getDataDAO(app, user.userid).findDataById(ids.get(1)));
		assertFalse(new File(mailPath).exists());

		bin.tv_recycle_bin_clear.performClick();
		confirm();
		await(() -> bin.rl_no_content_page.getVisibility() == View.VISIBLE);
		assertNull(DBManager.getDataDAO(app, user.userid).findDataById(ids.get(2)));
		// nothing is left for select-all to pick
		bin.tv_select_all.performClick();
		assertEquals("全选", bin.tv_select_all.getText().toString());
		assertFalse(bin.tv_data_recover.isClickable());
		serve(service, syncs);
		// The two notes removed locally stay in the sync queue, so the server side is still to be
		// done.
		await(() -> "2003".equals(queued(user, ids.get(1))) && "2003".equals(queued(user, ids.get(2))));

		// the next sync of the home screen (its pull-to-refresh) removes both from the mailbox
		assertTrue(mailbox(user).containsAll(ids));
		MainFragment.dataConnection.dataBinder.doPullAndSyncData(user.userid);
		assertEquals(100, awaitSync(syncs));
		Set<String> left = mailbox(user);
		// The restored note keeps its mail, while the two removed from the bin lose theirs.
		assertTrue(left.contains(ids.get(0)));
		assertFalse(left.contains(ids.get(1)) || left.contains(ids.get(2)));
	}
}
