/*
 * Drives the note, notebook, tag, trash and sync managers through their static calls as the device
 * user, with the TestServers running. Calls that take a Result are followed by Result.get, which
 * supplies their value. Calls without one are followed by waitFor, which polls a condition until
 * it holds. Each test is a sequence in which every step's assertions check the state the previous
 * step left: a note is added, found four ways, trashed, restored, edited, moved and finally
 * deleted; notebooks are renamed, ordered and locked; and tags are added in bulk and grouped.
 */
package com.weldario.mark.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DataTagInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.SyncManager;
import com.weldario.mark.model.manager.TagManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The note, notebook, tag and recycle bin managers as the screens call them, for the device user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagerTest {

	static {
		TestServers.start();
	}

	private static final ArrayList<String> NOTES = new ArrayList<String>(Arrays.asList("1001"));

	@Before
	public void setUp() {
		CommUtils.initUitls(RuntimeEnvironment.getApplication());
		// Every test runs as the device user, who has a main notebook from the start.
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
	}


	/** Waits for the work of a call that has no callback. */
	static void waitFor(Callable<Boolean> check) throws Exception {
		// Polls up to 200 times at 25 ms, about 5 s; the final call runs the check once more so a
		// timeout fails the test.
		for (int i = 0; i < 200 && !check.call(); i++) {
			Thread.sleep(25);
		}
		assertTrue(check.call());
	}

	/**
	 * Adds a note through NoteManager and returns the id that the Result carries.
	 */
	static String addNote(String title, String html, long time, String notebookId, String... tags) throws Exception {
		NoteDataInfo note = new NoteDataInfo();
		note.dataTitle = title;
		note.dataContent = html;
		note.createTime = time;
		note.notebookId = notebookId;
		note.dataTags = new ArrayList<String>(Arrays.asList(tags));
		Result added = new Result();
		NoteManager.asyncAddNoteData(note, added);
		return added.get();
	}

	/**
	 * Collects data ids in list order, so comparisons against these lists also check their order.
	 */
	private static ArrayList<String> ids(List<? extends BaseDataInfo> list) {
		ArrayList<String> ids = new ArrayList<String>();
		for (BaseDataInfo info : list) {
			ids.add(info.dataId);
		}
		return ids;
	}

	@Test
	public void aNoteIsFoundEditedTrashedRestoredAndDeleted() throws Exception {
		assertEquals(CommUtils.getDeviceId(), UserManager.getInstance().getUserInfo().userid);
		String book = NotebookManager.getMainNoteBook().bookId;
		Calendar day = Calendar.getInstance();
		// Calendar.set leaves seconds and milliseconds at the current time, so the id below is
		// built from the full millisecond value.
		day.set(2017, Calendar.MARCH, 5, 8, 30);
		String id = addNote("周末", "<p>park, 100% sun</p>", day.getTimeInMillis(), book, "travel");
		// The id is the category 1001, an underscore and the createTime.
		assertEquals("1001_" + day.getTimeInMillis(), id);
		// Adding a note queues a sync task whose operate is 2001.
		assertEquals("2001", SyncManager.getSyncDataList().get(0).operate);

		Result byBook = new Result();
		NoteManager.asyncGetDataByNoteBookNew(byBook, book, 0, 20);
		assertEquals(Arrays.asList(id), ids(byBook.<List<BaseDataInfo>>get()));
		Result byTag = new Result();
		NoteManager.asyncGetDataByTag(true, "travel", 0, 20, byTag);
		assertEquals(Arrays.asList(id), ids(byTag.<List<BaseDataInfo>>get()));
		// With the hour set to 0 the minutes stay at 30, so the range runs from 00:30 to 00:30 the
		// next day and still covers the note at 08:30.
		day.set(Calendar.HOUR_OF_DAY, 0);
		Result byDay = new Result();
		NoteManager.asyncGetDataByCalendar(true, 0, 0, day.getTimeInMillis(), day.getTimeInMillis() + 86400000L, byDay);
		assertEquals(Arrays.asList(id), ids(byDay.<List<BaseDataInfo>>get()));
		Result byWord = new Result();
		DataManager.asyncGetDataByKeyword(true, "100%", byWord);
		// Keyword results come as a map, and notes are under the key "notes".
		assertEquals(Arrays.asList(id), ids(byWord.<Map<String, List<BaseDataInfo>>>get().get("notes")));

		trash(id);
		restore(id);
		// A restored note is back in its notebook.
		assertEquals(Arrays.asList(id), DataManager.getDataIdsByNoteBook(book));

		NoteBookInfo travel = new NoteBookInfo();
		travel.bookname = "旅行";
		// addNotebook fills travel.bookId, which the edit below uses.
		NotebookManager.addNotebook(travel);
		NoteDataInfo note = NoteManager.getNoteDataInfoById(id);
		note.dataTitle = "周日";
		note.notebookId = travel.bookId;
		note.dataTags = new ArrayList<String>(Arrays.asList("family"));
		Result edited = new Result();
		NoteManager.asyncEditNoteData(note, edited);
		assertEquals(id, edited.get());
		assertEquals("周日", NoteManager.getNoteDataInfoById(id).dataTitle);
		// Editing replaces the tag list: travel is gone and only family is left.
		assertTrue(DataManager.getDataIdsByTag("travel", NOTES).isEmpty());
		assertEquals(Arrays.asList(id), DataManager.getDataIdsByTag("family", NOTES));
		trash(id);
		restore(id);
		// After the move, a restore returns the note to its new notebook.
		assertEquals(Arrays.asList(id), DataManager.getDataIdsByNoteBook(travel.bookId));

		trash(id);
		// Deleting from the bin removes the note and its tag rows.
		TrashManager.deleteTrashData(new ArrayList<String>(Arrays.asList(id)));
		assertNull(NoteManager.getNoteDataInfoById(id));
		assertTrue(DataManager.getDataIdsByTag("family", NOTES).isEmpty());
	}

	/** Moves the note to the recycle bin, where the note lists no longer show it. */
	private static void trash(String id) throws Exception {
		Result trashed = new Result();
		TrashManager.asyncMoveToTrashBatch(new ArrayList<String>(Arrays.asList(id)), trashed);
		trashed.get();
		// The trashed note leads the bin list and is gone from the category listing.
		assertEquals(id, TrashManager.getTrashDataList().get(0).dataId);
		assertTrue(DataManager.getDataIdsByCategory(NOTES).isEmpty());
	}

	private static void restore(String id) throws Exception {
		Result restored = new Result();
		TrashManager.asyncRecoverTrashData(new ArrayList<String>(Arrays.asList(id)), restored);
		restored.get();
		// After a restore the bin holds nothing.
		assertTrue(TrashManager.getTrashDataList().isEmpty());
	}

	@Test
	public void notebooksAreRenamedOrderedMadeMainAndLockedWithAPassword() throws Exception {
		ArrayList<NoteBookInfo> books = new ArrayList<NoteBookInfo>();
		for (String name : new String[] {"日记", "work"}) {
			NoteBookInfo book = new NoteBookInfo();
			book.bookname = name;
			books.add(book);
		}
		Result added = new Result();
		NotebookManager.asyncAddNoteBookBatch(books, added);
		added.get();
		NoteBookInfo diary = books.get(0);
		NoteBookInfo work = books.get(1);
		// The batch gives each notebook its own bookId.
		assertFalse(diary.bookId.equals(work.bookId));
		// A name already in use is not valid for a new notebook.
		assertFalse(NotebookManager.isValidBookName("work"));

		diary.bookname = "随笔";
		NotebookManager.updateNotebook(diary);
		assertEquals("随笔", NotebookManager.getNoteBookInfo(diary.bookId).bookname);
		// After the rename the old name is free again.
		assertTrue(NotebookManager.isValidBookName("日记"));

		ArrayList<String> order = new ArrayList<String>(Arrays.asList(work.bookId, diary.bookId));
		// This call takes no Result, so waitFor polls the stored order.
		NotebookManager.asyncUpdateNotebookOrder("", order);
		waitFor(() -> order.equals(NotebookManager.getNotebookOrder("")));
		Result list = new Result();
		NotebookManager.asyncGetNotebookListNew("", list);
		// The notebook list follows the stored order, work before diary.
		assertEquals(order, ids(list.<List<NoteBookInfo>>get()));

		NotebookManager.setMainNoteBook(work.bookId);
		assertEquals(work.bookId, NotebookManager.getMainNoteBook().bookId);

		assertFalse(NotebookManager.isPasswordSet());
		assertTrue(NotebookManager.setPassword("2580"));
		assertTrue(NotebookManager.isPasswordSet());
		assertTrue(NotebookManager.setNoteBookLocked(work, true));
		// A locked notebook reports status 1.
		assertEquals(1, NotebookManager.getLockStatus(work.bookId));
		assertEquals(1, NotebookManager.verifyPassword("0000"));
		// verifyPassword gives 1 for a wrong password and 0 for the right one.
		assertEquals(0, NotebookManager.verifyPassword("2580"));
	}

	@Test
	public void tagsAddedToSeveralNotesAreGrouped() throws Exception {
		String book = NotebookManager.getMainNoteBook().bookId;
		// Three notes: a has food, b has no tags, c has work.
		String a = addNote("a", "<p>a</p>", 1000L, book, "food");
		String b = addNote("b", "<p>b</p>", 2000L, book);
		String c = addNote("c", "<p>c</p>", 3000L, book, "work");
		// Adds food and work to a and b; a already has food and must not get it twice.
		TagManager.asyncAddDataTagBatch(new ArrayList<String>(Arrays.asList(a, b)),
				new ArrayList<String>(Arrays.asList("food", "work")), new Result());
		// work is then on a, b and c, 3 notes.
		waitFor(() -> DataManager.getDataIdsByTag("work", NOTES).size() == 3);
		assertEquals(Arrays.asList("food", "work"), NoteManager.getNoteDataInfoById(a).dataTags);
		// An empty list removes all of c's tags.
		TagManager.updateDataTag(c, new ArrayList<String>());

		Result groups = new Result();
		TagManager.asyncGetAllSearchGroupTag(NOTES, true, groups);
		ArrayList<DataTagInfo> found = groups.get();
		// food and work are each on a and b, so two groups of 2.
		assertEquals(2, found.size());
		assertEquals("food", found.get(0).tag_name);
		assertEquals(2, found.get(0).tag_count);
		assertEquals("work", found.get(1).tag_name);
		assertEquals(2, found.get(1).tag_count);
		// b, created at 2000, is expected before a, created at 1000.
		assertEquals(Arrays.asList(b, a), DataManager.getDataIdsByTag("food", NOTES));
	}
}
