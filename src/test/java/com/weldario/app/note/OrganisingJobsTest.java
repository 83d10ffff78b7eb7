/*
 * End-to-end Robolectric tests of search, the calendar, tags and notebooks. Each test opens the
 * splash screen and taps skip through start(), seeds notes and notebooks straight through the
 * managers, then drives the screens with taps and touches. follow() takes each activity start the
 * app queues, checks it resolves to the expected class, builds it and keeps its controller in
 * screens, so back() can later replay a return to that screen. Waiting is done by advancing the
 * main looper: tap() and idle() step it by fixed amounts, and waitFor() steps it until a condition
 * holds or 20 s of wall time pass.
 */
package com.weldario.app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.activity.CalendarListViewActivity;
import com.weldario.app.note.activity.CalendarListViewController;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.InfoTagActivity;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.note.activity.SearchActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.note.fragment.MemoFragment;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.SetDefaultNotebookActivity;
import com.weldario.app.unit.lunarcalendar.CalendarListMonthView;
import com.weldario.app.unit.view.TagsEditText;
import com.weldario.app.unit.view.flowlayout.TagFlowLayout;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Search, the calendar, tags and notebooks, run as a user runs them: from the launcher screen to
 * the main screen and on through the screens and intents of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganisingJobsTest {

	static {
		// Runs once, when the class loads, before any test or @Before method.
		TestServers.start();
	}

	/**
	 * Set afresh in setUp for each test; used to read the queues of started activities and
	 * services.
	 */
	private Application app;
	/**
	 * Filled only by follow(). back() looks its activity up here, so it works only for screens
	 * built by follow(). JUnit makes a new instance per test, so the map starts empty in each
	 * test.
	 */
	private final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a fresh install: the device user, not the account of an earlier test in this process
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
	}

	@Test
	public void searchFindsTheNotesHoldingAWordButNotThoseOfALockedNotebook() throws Exception {
		// Three notes in the main notebook, two of them holding the word, plus a fourth in a
		// notebook that is then locked; the locked hit must not appear in the result list.
		MainActivity main = start();
		String park = addNote("春游", "<p>去西湖看樱花</p>", 1000L, mainBook());
		String weekend = addNote("周末", "<p>樱花开了</p>", 2000L, mainBook());
		addNote("别的", "<p>下雨</p>", 3000L, mainBook());
		NoteBookInfo secret = new NoteBookInfo();
		secret.bookname = "私密";
		NotebookManager.addNotebook(secret);
		addNote("秘密", "<p>樱花树下</p>", 4000L, secret.bookId);
		// The password is set before the notebook is locked, and both calls must report true.
		assertTrue(NotebookManager.setPassword("2580"));
		assertTrue(NotebookManager.setNoteBookLocked(secret, true));

		tap(main.findViewById(R.id.iv_main_search));
		SearchActivity search = follow(SearchActivity.class);
		ListView results = searchFor(search, "樱花");
		assertEquals(2, results.getAdapter().getCount());
		// The locked notebook's hit shows up only as one entry in the encrypted tips container.
		assertEquals(1, search.encrypted_tips_container.getChildCount());
		// Results come newest first: the note at 2000 is listed above the one at 1000.
		assertEquals(Arrays.asList("周末", "春游"), Arrays.asList(text(results.getChildAt(0), R.id.tv_search_title),
				text(results.getChildAt(1), R.id.tv_search_title)));

		// Opening the second row must open that note, and the viewer receives the ids of all hits
		// in list order.
		results.performItemClick(results.getChildAt(1), 1, 1);
		NoteViewFragmentActivity viewer = follow(NoteViewFragmentActivity.class);
		assertEquals(park, viewer.mDataInfo.dataId);
		assertEquals(Arrays.asList(weekend, park), viewer.dataIds);
	}

	@Test
	public void aSearchWithNoHitShowsTheEmptyPage() throws Exception {
		// A word that matches nothing gives a toast, an empty pager and no fragments at all.
		MainActivity main = start();
		addNote("春游", "<p>去西湖看樱花</p>", 1000L, mainBook());
		tap(main.findViewById(R.id.iv_main_search));
		SearchActivity search = follow(SearchActivity.class);
		search.et_search.setText("没有这个词");
		tap(search.findViewById(R.id.tv_search));
		waitFor(() -> "没有搜索到相关笔记".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, search.search_pager.getAdapter().getCount());
		assertTrue(search.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void theCalendarMarksDaysWithNotesListsAndOpensThemAndWritesOneForAChosenDay() throws Exception {
		// Seeds notes and opens the calendar. It checks the day marks and lunar text drawn by the
		// month view, lists and opens a day's notes, and writes a note for a chosen day through
		// the theme editor.
		MainActivity main = start();
		// the data service that the app starts installs the bundled themes
		Robolectric.buildService(DataService.class, shadowOf(app).getNextStartedService()).create();
		File story = new File(ResourceManager.THEME_PATH, "PictureStoryTheme/PictureStoryOne/index.html");
		waitFor(story::exists);
		// Both notes fall on 10 February 2024, at 09:00 and 15:00 local time. The day still gets
		// one dot.
		addNote("元宵", "<p>灯</p>", time(2024, 10, 9), mainBook());
		String spring = addNote("春节", "<p>饺子</p>", time(2024, 10, 15), mainBook());

		tap(main.findViewById(R.id.iv_main_calendar));
		CalendarListViewActivity calendar = follow(CalendarListViewActivity.class);
		CalendarListViewController controller = (CalendarListViewController) calendar.baseController;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// the current month's days show as soon as the screen opens, and a tap picks one
		Calendar now = Calendar.getInstance();
		// Draws the current month's page and touches where "1" was drawn. The title then reads
		// year, month and day 1 of the present date.
		ShadowCanvas.TextHistoryEvent first = dayNumber(draw(controller.pageAdapter.getMonthViewCache(calendar.cal_view_pager.getCurrentItem())), "1");
		touch(calendar.cal_view_pager, first.x, first.y);
		waitFor(() -> (now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月1日").equals(calendar.tv_title.getText().toString()));
		// The pager index for February 2024; paging there updates the year and month labels.
		int february = calendar.getIndexOfMonth(2024, Calendar.FEBRUARY);
		calendar.cal_view_pager.setCurrentItem(february);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("2024年", calendar.year.getText().toString());
		assertEquals("2", calendar.month.getText().toString());
		CalendarListMonthView month = controller.pageAdapter.getMonthViewCache(february);
		// Redraws until exactly one small dot sits under 10, then keeps one drawing for the checks
		// below.
		waitFor(() -> dotsUnder(draw(month), "10") == 1);
		ShadowCanvas drawn = draw(month);
		// the lunar new year falls on 10 February 2024; that day holds notes and the next does not
		assertEquals("正月", lunarUnder(drawn, "10"));
		assertEquals("初二", lunarUnder(drawn, "11"));
		assertEquals(0, dotsUnder(drawn, "11"));

		// Tapping 10 lists its two notes. The 15:00 note comes first, and tapping it opens that
		// note.
		tapDay(month, drawn, "10");
		RecyclerView day = calendar.mDayDataContainer;
		waitFor(() -> day.getAdapter().getItemCount() == 2);
		assertEquals("2024年2月10日", calendar.tv_title.getText().toString());
		idle();
		assertEquals("春节", text(day.getChildAt(0), R.id.tv_day_data_title));
		tap(day.getChildAt(0));
		assertEquals(spring, follow(NoteViewFragmentActivity.class).mDataInfo.dataId);

		// Choosing 14 before writing makes the new note take that date, shown as its create-time
		// label.
		tapDay(month, drawn, "14");
		tap(calendar.iv_write_note);
		WebTemplateEditActivity editor = follow(WebTemplateEditActivity.class);
		assertEquals("2月14日", editor.tv_create_time.getText().toString());
		WebView page = editor.dwv_template_view;
		// The WebView here loads no page, so page-finished is fired by hand before any bridge is
		// called.
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		// the page's own time dialog, closed without saving; the date is then changed natively
		callPage(page, "EditTime", "editTime", "asyn");
		idle();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.iv_pick_exit));
		// The label follows the wheel both ways, 14 to 15 and back; the note is saved on 14.
		redate(editor, 15);
		assertEquals("2月15日", editor.tv_create_time.getText().toString());
		redate(editor, 14);
		tap(editor.tv_note_save);
		// the page answers the save with its fields; two of its pictures are the theme's same image
		String image = "{\"type\":\"image\",\"attachment\":true,\"value\":\"images/cover.png\"}";
		// Two fields point at the same theme image, and both must end up with the same stored
		// address.
		callPage(page, "getHtmlJson", "getHtmlJson", "{\"yinji_title\":\"情人节\",\"yinji_describe\":\"玫瑰\","
				+ "\"cover_a\":" + image + ",\"cover_b\":" + image + "}");
		BaseDataInfo written = follow(NoteViewFragmentActivity.class).mDataInfo;
		assertEquals("情人节", written.dataTitle);
		assertEquals("2024-02-14", CommUtils.formatDate(written.createTime, "yyyy-MM-dd"));
		// both point at the image by one plain file address
		JSONObject content = new JSONObject(written.dataContent);
		String cover = content.getJSONObject("cover_a").getString("value");
		assertEquals(cover, content.getJSONObject("cover_b").getString("value"));
		assertTrue(cover, cover.endsWith("/cover.png") && cover.lastIndexOf("file://") == 0);

		// Returning to the calendar reloads day 14: its list now holds the new note, and a dot is
		// drawn under 14.
		back(calendar);
		waitFor(() -> day.getAdapter().getItemCount() == 1 && dotsUnder(draw(month), "14") == 1);
	}

	@Test
	public void tagsAreGroupedByLetterOpenTheirNotesAndAreGivenToOneNoteAndToSeveral() throws Exception {
		// Three notes, with tags "旅行" on two of them, "apple" on one and "2024" on one.
		MainActivity main = start();
		String sea = addNote("海边", "<p>海</p>", 1000L, mainBook(), "旅行", "apple");
		String hill = addNote("山里", "<p>山</p>", 2000L, mainBook(), "旅行");
		addNote("超市", "<p>菜</p>", 3000L, mainBook(), "2024");

		tap(main.findViewById(R.id.iv_main_tag));
		InfoTagActivity tags = follow(InfoTagActivity.class);
		ListView groups = tags.list_view_container;
		waitFor(() -> groups.getAdapter() != null);
		idle();
		List<String> rows = new ArrayList<String>();
		// Each row reads as letter:name(count). A digit-led tag falls under "#" and is the last
		// row.
		for (int i = 0; i < groups.getChildCount(); i++) {
			rows.add(text(groups.getChildAt(i), R.id.tv_info_tag_letter) + ":" + text(groups.getChildAt(i), R.id.tv_item_tag_name));
		}
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("A:apple(1)", "L:旅行(2)", "#:2024(1)")));
		assertEquals("#:2024(1)", rows.get(rows.size() - 1));
		// the index bar (A..Z, #) jumps to the group of the letter touched
		View bar = tags.quick_index_bar;
		// 27 slots, A to Z then #. The centre of the twelfth slot, 11.5/27 of the height, is L, so
		// the list must select the L group.
		touch(bar, bar.getWidth() / 2f, bar.getHeight() / 27f * 11.5f);
		assertEquals(rows.indexOf("L:旅行(2)"), groups.getSelectedItemPosition());
		// a drag that brings the "#" group, which no letter stands for, to the top
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(groups, "mOnScrollListener");
		scroll.onScrollStateChanged(groups, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(groups, rows.size() - 1, 1, rows.size());

		LinearLayout travel = (LinearLayout) groups.getChildAt(rows.indexOf("L:旅行(2)")).findViewById(R.id.ll_info_tag_items);
		// The first chip of the L group opens a list filtered to that tag, holding both tagged
		// notes.
		tap(travel.getChildAt(0));
		NoteListActivity list = follow(NoteListActivity.class);
		waitFor(() -> list.mainRecycleViewAdapter.getItemCount() == 2);
		assertEquals("旅行", list.tv_main_title.getText().toString());
		assertEquals(new HashSet<String>(Arrays.asList(sea, hill)), shown(list));

		// one note: a tag typed in
		select(list, hill);
		tap(list.iv_main_all_tag);
		InfoAddTagActivity one = follow(InfoAddTagActivity.class);
		TagsEditText typed = (TagsEditText) one.findViewById(R.id.tagsEditText);
		// The new tag is appended to the text already in the field. The note keeps its old tag
		// first, then the new one.
		typed.setText(typed.getText() + "家人");
		tap(one.findViewById(R.id.tv_tag_save));
		assertEquals("标签设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("旅行", "家人"), NoteManager.getNoteDataInfoById(hill).dataTags);

		// several notes: a tag picked from those the notes already have
		back(list);
		waitFor(() -> shownNote(list, hill).dataTags.contains("家人"));
		select(list, sea, hill);
		tap(list.iv_main_all_tag);
		InfoAddTagActivity several = follow(InfoAddTagActivity.class);
		TagFlowLayout known = (TagFlowLayout) several.findViewById(R.id.flowLayout2);
		waitFor(() -> known.getChildCount() > 0);
		// The flow layout offers tags that already exist. Picking "2024" adds it to both selected
		// notes, after each note's own tags.
		tap(child(known, "2024"));
		tap(several.findViewById(R.id.tv_tag_save));
		waitFor(() -> NoteManager.getNoteDataInfoById(sea).dataTags.contains("2024")
				&& NoteManager.getNoteDataInfoById(hill).dataTags.contains("2024"));
		assertEquals(Arrays.asList("旅行", "apple", "2024"), NoteManager.getNoteDataInfoById(sea).dataTags);
	}

	@Test
	public void notebooksAreMadeFilledMadeMainRenamedReorderedAndDeleted() throws Exception {
		// Logs in before the app opens, so the app starts with that account.
		logIn();
		MainActivity main = start();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		RecyclerView books = memo(main).getView().findViewById(R.id.rv_container);
		// A fresh account shows its main notebook and the add item, whose name is empty.
		waitFor(() -> books.getChildCount() == 2);
		assertEquals("[未分类][]", names(books));

		// a notebook with a cover picked from the device's pictures
		tap(books.getChildAt(1).findViewById(R.id.ll_root));
		NotebookActivity made = follow(NotebookActivity.class);
		assertEquals("新建笔记本", made.tv_page_title.getText().toString());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/sea.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RecyclerView covers = made.RvCoverContainer;
		// The last cover cell opens the photo picker. Its intent is peeked before follow() takes
		// it from the queue, because receiveResult needs that same intent.
		tap(covers.getChildAt(covers.getChildCount() - 1));
		Intent pick = shadowOf(app).peekNextStartedActivity();
		PhotoMutiSelectActivity picker = follow(PhotoMutiSelectActivity.class);
		GridView pictures = (GridView) picker.findViewById(R.id.photo_muti_select_grid);
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		shadowOf(made).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		made.et_notebook_name.setText("工作");
		tap(made.tvSave);
		waitFor(made::isFinishing);
		// The notebook page reloads only when the main screen is resumed, so the return is
		// replayed before the new name is awaited.
		back(main);
		waitFor(() -> "[未分类][工作][]".equals(names(books)));
		NoteBookInfo work = notebook("工作");
		assertTrue(work.coverInfo.fileInfo.filename.startsWith("cover_user_"));

		// notes moved from the main notebook into one made from the notebook picker
		String sea = addNote("海边", "<p>海</p>", 1000L, mainBook());
		String hill = addNote("山里", "<p>山</p>", 2000L, mainBook());
		// The main notebook of this account is shown as "未分类".
		tap(book(books, "未分类"));
		NoteListActivity unsorted = follow(NoteListActivity.class);
		waitFor(() -> unsorted.mainRecycleViewAdapter.getItemCount() == 2);
		select(unsorted, sea, hill);
		tap(unsorted.iv_main_all_book);
		InfoAddNoteBookActivity move = follow(InfoAddNoteBookActivity.class);
		// A notebook made from the move screen shows up among its targets once the move screen is
		// resumed: three rows in all.
		tap(move.findViewById(R.id.tv_notebook_add));
		NotebookActivity second = follow(NotebookActivity.class);
		second.et_notebook_name.setText("旅行");
		tap(second.tvSave);
		waitFor(second::isFinishing);
		back(move);
		ListView targets = (ListView) move.findViewById(R.id.lv_notebook_list);
		waitFor(() -> targets.getAdapter().getCount() == 3);
		idle();
		View row = child(targets, "旅行");
		// The child index stands in for the adapter position, which matches while the list shows
		// its rows from the first one.
		targets.performItemClick(row, targets.indexOfChild(row), 0);
		tap(move.findViewById(R.id.tv_notebook_save));
		waitFor(move::isFinishing);
		assertEquals("已移到笔记本", ShadowToast.getTextOfLatestToast());
		back(unsorted);
		// Once both notes have moved out, the source list shows its empty tip.
		waitFor(() -> unsorted.tv_no_data_tip.getVisibility() == View.VISIBLE);

		back(main);
		waitFor(() -> book(books, "旅行") != null);
		tap(book(books, "旅行"));
		NoteListActivity travel = follow(NoteListActivity.class);
		waitFor(() -> travel.mainRecycleViewAdapter.getItemCount() == 2);
		assertEquals("旅行", travel.tv_main_title.getText().toString());
		assertEquals(new HashSet<String>(Arrays.asList(sea, hill)), shown(travel));

		// the main notebook, set from the account screen
		back(main);
		tap(main.findViewById(R.id.main_user));
		AccountActivity account = follow(AccountActivity.class);
		tap(account.findViewById(R.id.ll_notebook_def_settings));
		// Picking a row here makes that notebook the main one; the row stays checked.
		SetDefaultNotebookActivity setMain = follow(SetDefaultNotebookActivity.class);
		ListView choices = (ListView) setMain.findViewById(R.id.lv_notebook);
		View workRow = child(choices, "工作");
		choices.performItemClick(workRow, choices.indexOfChild(workRow), 0);
		idle();
		assertEquals("已设为默认笔记本", ShadowToast.getTextOfLatestToast());
		assertEquals(work.dataId, NotebookManager.getMainNoteBook().dataId);
		assertTrue(choices.isItemChecked(choices.indexOfChild(child(choices, "工作"))));

		// a long press starts the edit mode, where notebooks are dragged, edited and deleted; the
		// home page reloads its notebooks on return, and a reload ends a drag, so it comes first
		AtomicBoolean reloaded = new AtomicBoolean();
		// Registered before the return, so the reload that the return triggers is caught and the
		// drag starts only after it.
		books.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				reloaded.set(true);
			}
		});
		back(main);
		waitFor(reloaded::get);
		idle();
		// Dropping "工作" just left of "未分類" moves it to the front, both in the saved order and on
		// screen. The add item is not shown while editing.
		drag(books, book(books, "工作"), book(books, "未分类"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_editing_top).getVisibility());
		waitFor(() -> NotebookManager.getNotebookOrder("").indexOf(work.dataId) == 0);
		assertEquals("[工作][未分类][旅行]", names(books));

		tap(book(books, "旅行").findViewById(R.id.tv_edit_float_btn));
		NotebookActivity edit = follow(NotebookActivity.class);
		assertEquals("编辑笔记本", edit.tv_page_title.getText().toString());
		edit.et_notebook_name.setText("远行");
		tap(edit.tvSave);
		waitFor(edit::isFinishing);
		back(main);
		waitFor(() -> "[工作][未分类][远行]".equals(names(books)));
		// The delete button stays hidden on the notebook that is now the main one.
		assertEquals(View.GONE, book(books, "工作").findViewById(R.id.iv_delete_notebook).getVisibility());

		tap(book(books, "远行").findViewById(R.id.iv_delete_notebook));
		// Confirms the delete dialog with its positive button.
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "[工作][未分类]".equals(names(books)));
		assertNull(notebook("远行"));
		// The two notes of the deleted notebook go to the trash.
		assertEquals(2, TrashManager.getTrashDataList().size());
		tap(main.findViewById(R.id.tv_editing_done));
		// Leaving edit mode brings the add item back at the end.
		assertEquals("[工作][未分类][]", names(books));
	}

	// ------------------------------------------------------------------ the user's steps

	/** Opens the app from its launcher screen, skips the guide and returns the main screen. */
	private MainActivity start() throws Exception {
		// setup() takes the splash through create, start, resume and visible; the skip tap then
		// queues the main screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		tap(splash.btn_skip);
		return follow(MainActivity.class);
	}

	/** Builds the screen that the app started last, after checking that its intent leads there. */
	private <T extends Activity> T follow(Class<T> type) throws Exception {
		// The intent is taken off the queue, so later calls see only later starts. The class check
		// uses the manifest resolution, which covers implicit intents too.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.put(screen.get(), screen);
		idle();
		return screen.get();
	}

	/** Returns to a screen, as when the screens above it close. */
	private void back(Activity activity) {
		// Replays the lifecycle of a screen being covered and uncovered, so anything the screen
		// reloads on restart or resume runs again.
		screens.get(activity).pause().stop().restart().start().resume();
		idle();
	}

	/** The note's date changed natively: its create-time label, the date wheel turned to day, saved. */
	private static void redate(WebTemplateEditActivity editor, int day) {
		// Tapping the label opens the time dialog. Its wheels are gathered depth-first, and the
		// third one found is the wheel treated as the day.
		tap(editor.tv_create_time);
		Dialog time = ShadowDialog.getLatestDialog();
		List<NumberPicker> wheels = new ArrayList<NumberPicker>();
		wheels(time.findViewById(R.id.ll_picker_time), wheels);
		NumberPicker dayWheel = wheels.get(2);
		int old = dayWheel.getValue();
		dayWheel.setValue(day);
		// NumberPicker.setValue does not notify its listener, so the change is reported by hand
		// with the old and new values.
		shadowOf(dayWheel).getOnValueChangeListener().onValueChange(dayWheel, old, day);
		tap(time.findViewById(R.id.iv_save_create_time));
	}

	/**
	 * Collects pickers depth-first, in child order; the order sets which index each wheel gets.
	 */
	private static void wheels(View view, List<NumberPicker> out) {
		if (view instanceof NumberPicker) {
			out.add((NumberPicker) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				wheels(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A tap, at least the app's double-tap guard after the one before. */
	private static void tap(View view) {
		// Advancing the looper clock by 600 ms first keeps a tap from falling inside the app's
		// double-tap guard after the previous tap. performClick must return true, meaning a click
		// listener was there.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(view.performClick());
		idle();
	}

	/** Runs what is due on the main thread, a layout pass included. */
	private static void idle() {
		// Advances the main looper clock by 100 ms and runs everything due in that time.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down, then up 50 ms later at the same point: a tap in the view's own coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Long-presses the item and drags it left along its row, just past the left edge of the target. */
	private static void drag(RecyclerView list, View item, View target) {
		long now = SystemClock.uptimeMillis();
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + item.getHeight() / 2f;
		// Ends 10 px left of the target's left edge. With the item at left 300 and the target at
		// 0, dx is -310, moved in ten steps of -31.
		float dx = target.getLeft() - item.getLeft() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second held still before moving lets the long press register and start the drag.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (int step = 1; step <= 10; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000 + step * 20, MotionEvent.ACTION_MOVE,
					x + dx * step / 10, y, 0));
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, x + dx, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Types the word, taps search and returns the list of the notes page. */
	private static ListView searchFor(SearchActivity search, String word) throws Exception {
		search.et_search.setText(word);
		tap(search.findViewById(R.id.tv_search));
		// Waits until the result pages exist, then picks the page whose "key" argument is "notes".
		waitFor(() -> !search.getSupportFragmentManager().getFragments().isEmpty());
		idle();
		for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
			if ("notes".equals(fragment.getArguments().getString("key"))) {
				return (ListView) fragment.getView().findViewById(R.id.lv_search_result);
			}
		}
		throw new AssertionError("no notes page");
	}

	/** Selects the notes of the list: a long press on the first, taps on the others. */
	private static void select(NoteListActivity list, String... ids) {
		idle();
		RecyclerView items = list.main_recycler_view;
		// Looping over the ids first means the first id always gets the long press, wherever its
		// row is. Only rows currently laid out are searched.
		for (int n = 0; n < ids.length; n++) {
			for (int i = 0; i < items.getChildCount(); i++) {
				View item = items.getChildAt(i);
				// Maps the row view to its adapter position to read the note it shows.
				if (((BaseDataInfo) list.mainRecycleViewAdapter.getDataInfo(items.getChildLayoutPosition(item))).dataId.equals(ids[n])) {
					assertTrue(n == 0 ? item.performLongClick() : item.performClick());
				}
			}
		}
		idle();
		// The selection counter must show exactly as many notes as ids were given.
		assertEquals("已选中" + ids.length + "条", list.tv_select_count.getText().toString());
	}

	private static void tapDay(CalendarListMonthView month, ShadowCanvas drawn, String day) {
		// Touches the place where the day's number was drawn, in the month view's coordinates.
		ShadowCanvas.TextHistoryEvent number = dayNumber(drawn, day);
		touch(month, number.x, number.y);
	}

	/** Plays the page's part: calls the bridge the page's script calls. */
	private static void callPage(WebView page, String bridge, String method, String argument) throws Exception {
		// setAccessible lets the call through when the bridge object's class is not public, as
		// with an anonymous class.
		Object object = shadowOf(page).getJavascriptInterface(bridge);
		Method call = object.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(object, argument);
	}

	// ------------------------------------------------------------------ what the user sees

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The child of the group that shows the text (itself, or a text view inside it). */
	private static View child(android.view.ViewGroup group, String shown) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			// A TextView child matches on its own text; any other child matches on its
			// notebook-name view, if it has one.
			if (view instanceof TextView ? ((TextView) view).getText().toString().equals(shown)
					: view.findViewById(R.id.tv_notebook_name) != null && text(view, R.id.tv_notebook_name).equals(shown)) {
				return view;
			}
		}
		throw new AssertionError("nothing shows " + shown);
	}

	private static MemoFragment memo(MainActivity main) {
		// Looks in the child fragments of the main screen's first fragment, where the notebook
		// page sits.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
			if (fragment instanceof MemoFragment) {
				return (MemoFragment) fragment;
			}
		}
		throw new AssertionError("no notebook page");
	}

	/** The notebook names of the grid in order, "" for the add item. */
	private static String names(RecyclerView books) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < books.getChildCount(); i++) {
			// The add item has an empty name, so it shows as "[]".
			names.append('[').append(text(books.getChildAt(i), R.id.tv_notebook_name)).append(']');
		}
		return names.toString();
	}

	private static View book(RecyclerView books, String name) {
		for (int i = 0; i < books.getChildCount(); i++) {
			if (text(books.getChildAt(i), R.id.tv_notebook_name).equals(name)) {
				// Returns the clickable root of the item, or null when no item shows the name; the
				// waits rely on that null.
				return books.getChildAt(i).findViewById(R.id.ll_root);
			}
		}
		return null;
	}

	private static BaseDataInfo shownNote(NoteListActivity list, String id) {
		// Walks the adapter's data, not the laid-out rows, so notes outside the screen are found
		// too.
		for (int i = 0; i < list.mainRecycleViewAdapter.getItemCount(); i++) {
			BaseDataInfo note = (BaseDataInfo) list.mainRecycleViewAdapter.getDataInfo(i);
			if (note.dataId.equals(id)) {
				return note;
			}
		}
		throw new AssertionError(id + " not shown");
	}

	private static HashSet<String> shown(NoteListActivity list) {
		HashSet<String> ids = new HashSet<String>();
		// Ids of every note the adapter holds, for order-free comparison.
		for (int i = 0; i < list.mainRecycleViewAdapter.getItemCount(); i++) {
			ids.add(((BaseDataInfo) list.mainRecycleViewAdapter.getDataInfo(i)).dataId);
		}
		return ids;
	}

	/** Draws the view and returns what was drawn. */
	private static ShadowCanvas draw(View view) {
		// The view must already be laid out: a zero width or height makes createBitmap throw. The
		// shadow canvas records each text and circle drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static ShadowCanvas.TextHistoryEvent dayNumber(ShadowCanvas drawn, String day) {
		// The first text drawn that equals the day. Since a day's number is drawn once per month
		// page, that is its place in the grid.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			if (drawn.getDrawnTextEvent(i).text.equals(day)) {
				return drawn.getDrawnTextEvent(i);
			}
		}
		throw new AssertionError("day " + day + " not drawn");
	}

	/** The text drawn right under the day's number. */
	private static String lunarUnder(ShadowCanvas drawn, String day) {
		ShadowCanvas.TextHistoryEvent number = dayNumber(drawn, day);
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent event = drawn.getDrawnTextEvent(i);
			// Same x as the number and less than 20 px below it.
			if (event.x == number.x && event.y > number.y && event.y - number.y < 20) {
				return event.text;
			}
		}
		return null;
	}

	/** The small dots drawn under the day's number. */
	private static int dotsUnder(ShadowCanvas drawn, String day) {
		ShadowCanvas.TextHistoryEvent number = dayNumber(drawn, day);
		int dots = 0;
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			// Small circles, radius under 5, within 10 px of the number's x and up to 30 px below
			// it.
			if (circle.radius < 5 && Math.abs(circle.centerX - number.x) < 10 && circle.centerY > number.y
					&& circle.centerY - number.y < 30) {
				dots++;
			}
		}
		return dots;
	}

	// ------------------------------------------------------------------ data and waiting

	/** An account registered and logged in as the login screens do. */
	private static void logIn() throws Exception {
		// Utilities are set up with the application before registering, which computes the
		// password hash and talks to the backend.
		CommUtils.initUitls(RuntimeEnvironment.getApplication());
		UserInfo user = new UserInfo();
		// A random name of up to 2^30, so each run registers a new account.
		user.loginname = "books" + new Random().nextInt(1 << 30);
		user.password = CommUtils.md5("secret1");
		assertTrue(user.errorMsg, NetManager.register(user));
		Result login = new Result();
		UserManager.login(user, login);
		// Switches the app to the logged-in user's id, so the notes and notebooks that follow
		// belong to that account.
		UserManager.getInstance().swapUser(login.<UserInfo>get().userid, false);
	}

	private static String mainBook() {
		// The book id of whichever notebook is the main one at the time of the call.
		return NotebookManager.getMainNoteBook().bookId;
	}

	private static NoteBookInfo notebook(String name) {
		// null when no notebook has that name; used to check a deleted notebook is gone.
		for (NoteBookInfo book : NotebookManager.getNoteBookList("")) {
			if (book.bookname.equals(name)) {
				return book;
			}
		}
		return null;
	}

	/** A note as the editors save it. */
	private static String addNote(String title, String html, long time, String notebookId, String... tags) throws Exception {
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = title;
		note.dataContent = html;
		note.createTime = time;
		note.notebookId = notebookId;
		// The tags go into a mutable list, since the tag screens add to a note's tags later.
		note.dataTags = new ArrayList<String>(Arrays.asList(tags));
		Result added = new Result();
		NoteManager.asyncAddNoteData(note, added);
		// The id of the new note, as handed back through the Result.
		return added.get();
	}

	/** The time of the day of February of the year at the hour. */
	private static long time(int year, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the minutes, seconds and milliseconds, so each time is exact to the hour,
		// in the default time zone.
		calendar.clear();
		calendar.set(year, Calendar.FEBRUARY, day, hour, 0);
		return calendar.getTimeInMillis();
	}

	/** Runs the main looper until the check holds, for up to 20 s. */
	private static void waitFor(Callable<Boolean> check) throws Exception {
		// Fails on the next round once 20 s of wall time have passed. Each round sleeps 20 ms of
		// real time, then advances the looper clock by 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!check.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
