/*
 * Exercises the DAOs that DBManager hands out for one user, against a real SQLite database under
 * Robolectric. The tests cover a full note written through DbDataInfo and read back, list and
 * count queries by notebook, tag, keyword and time, notebook lookups with the main flag, the sync
 * queue, and the upgrade of an old database file. Rows are written either through addNote or by
 * hand, then read back through the DAO queries, so each assertion checks both the write and the
 * mapping back into entities. Several tests assert an empty table at their start, so they rely on
 * each test starting with no rows for USER.
 */
package com.weldario.mark.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldario.mark.common.database.MarkDBHelper;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.database.DataDAO;
import com.weldario.mark.model.database.DataTagDAO;
import com.weldario.mark.model.database.NoteBookDAO;
import com.weldario.mark.model.database.SyncDAO;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DataTagInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.RemindInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.manager.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The DAOs over the tables that MarkDBHelper creates, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {

	/**
	 * User name passed to every DBManager getter, so all rows in this class belong to it.
	 */
	private static final String USER = "u1";
	/**
	 * Category filter holding only "1001", the dataCategory that addNote gives every note; the
	 * category, tag and keyword queries take it.
	 */
	private static final ArrayList<String> NOTES = new ArrayList<String>(Arrays.asList("1001"));
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// CommUtils is initialised with the Robolectric application before any DAO is fetched.
		CommUtils.initUitls(app);
	}

	/** Writes a note the way DataManager does: the DataInfo as a row plus one DataTag row a tag. */
	private DataInfo addNote(String dataId, String title, String text, long time, String notebookId, String... tags) {
		DataInfo info = new DataInfo();
		info.dataId = dataId;
		info.dataCategory = "1001";
		info.dataTitle = title;
		info.dataContent = text;
		// fullContent gets the text wrapped in a paragraph, while dataContent keeps the bare text
		// that keyword searches look in.
		info.fullContent = "<p>" + text + "</p>";
		info.createTime = time;
		info.editTime = time;
		info.notebookId = notebookId;
		info.dataTags.addAll(Arrays.asList(tags));
		// Tags are written twice: inside the Data row through iniFromDataInfo, and below as one
		// DataTag row per tag, which is what findAllGroupDataTag groups and counts.
		DbDataInfo row = new DbDataInfo();
		row.iniFromDataInfo(info);
		DBManager.getDataDAO(app, USER).addData(row);
		for (String tag : tags) {
			DataTagInfo dataTag = new DataTagInfo();
			dataTag.data_id = dataId;
			dataTag.tag_name = tag;
			DBManager.getDataTagDAO(app, USER).addDataTag(dataTag);
		}
		return info;
	}

	@Test
	public void aNoteWithTagsPicturesAndAReminderReadsBackWhole() {
		// The note carries every nested part that the row must flatten: two tags, a template name,
		// one picture and a reminder with two days.
		DataInfo note = new DataInfo();
		note.dataId = "1001_1500000000000";
		note.dataCategory = "1001";
		note.dataTitle = "周末";
		note.dataContent = "park";
		note.createTime = 1500000000000L;
		note.notebookId = "1010_1";
		note.dataTags.addAll(Arrays.asList("travel", "family"));
		note.metaDataNewNoteInfo.templateName = "paper01";
		FileInfo picture = new FileInfo("/data/u1/1001/a.jpg");
		note.metaDataNewNoteInfo.filelist.add(picture);
		RemindInfo remind = new RemindInfo();
		remind.remindTime = 1500000600000L;
		remind.remindDays.addAll(Arrays.asList(1, 3));
		note.metaDataNewNoteInfo.remindInfo = remind;
		DbDataInfo row = new DbDataInfo();
		row.iniFromDataInfo(note);
		DataDAO dao = DBManager.getDataDAO(app, USER);
		dao.addData(row);

		DataInfo back = new DataInfo();
		// iniDataInfo is the reverse of iniFromDataInfo, so the assertions below check that nested
		// metadata survives a write and a read.
		dao.findDataById(note.dataId).iniDataInfo(back);
		assertEquals("周末", back.dataTitle);
		assertEquals("1010_1", back.notebookId);
		assertEquals(Arrays.asList("travel", "family"), back.dataTags);
		assertEquals("paper01", back.metaDataNewNoteInfo.templateName);
		assertEquals(1, back.metaDataNewNoteInfo.filelist.size());
		assertEquals(picture.getPathFilename(), back.metaDataNewNoteInfo.filelist.get(0).getPathFilename());
		assertEquals(1500000600000L, back.metaDataNewNoteInfo.remindInfo.remindTime);
		assertEquals(Arrays.asList(1, 3), back.metaDataNewNoteInfo.remindInfo.remindDays);

		// An id with no row gives null, not an empty entity.
		assertNull(dao.findDataById("1001_0"));
	}

	@Test
	public void theListsFindNotesByNotebookTagKeywordAndTime() {
		// Three notes at times 1000, 2000 and 3000: two in notebook 1010_a with tags, and one in
		// 1010_b with none.
		addNote("1001_1", "morning", "coffee 100%", 1000L, "1010_a", "food");
		addNote("1001_2", "noon", "lunch", 2000L, "1010_a", "food", "work");
		addNote("1001_3", "night", "sleep", 3000L, "1010_b");
		DataDAO dao = DBManager.getDataDAO(app, USER);

		assertEquals(2, dao.findDataByNotebookId("1010_a", "create_time desc", null).size());
		assertEquals(2, dao.getDataCountByNotebookid("1010_a"));
		assertEquals(2, dao.findDataByTagLimit(true, NOTES, "food", "create_time desc", null).size());
		// Only 1001_2 has the tag work; null order and limit are accepted.
		assertEquals("1001_2", dao.findDataByTagLimit(true, NOTES, "work", null, null).get(0).dataId);
		// The keyword contains %: "100%" is expected to find 1001_1, and "0%c", which appears in
		// no note's text, to find nothing.
		assertEquals("1001_1", dao.findCategoryDataByKeyword(true, NOTES, "100%", 0, 0).get(0).dataId);
		assertTrue(dao.findCategoryDataByKeyword(true, NOTES, "0%c", 0, 0).isEmpty());
		// Range 2000 to 3000 is expected to return the notes at 2000 and 3000, so both bounds are
		// inclusive, with 1001_3 (time 3000) first.
		ArrayList<DbDataInfo> range = dao.findCategoryDataByTime(true, NOTES, 2000L, 3000L, 0, 0);
		assertEquals("1001_3", range.get(0).dataId);
		assertEquals(2, range.size());
		assertEquals(3, dao.getDataCountByCategory(NOTES));
		// A category with no notes counts zero rather than failing.
		assertEquals(0, dao.getDataCountByCategory(new ArrayList<String>(Arrays.asList("1003"))));

		// food is on two notes and work on one, and food is expected first with a count of 2.
		ArrayList<DataTagInfo> groups = DBManager.getDataTagDAO(app, USER).findAllGroupDataTag(NOTES, true);
		assertEquals("food", groups.get(0).tag_name);
		assertEquals(2, groups.get(0).tag_count);
	}

	@Test
	public void notebooksAreFoundByNameAndOneIsMain() {
		NoteBookDAO dao = DBManager.getNoteBookDAO(app, USER);
		// A user with no notebooks has no main notebook, so the lookup gives null.
		assertNull(dao.findMainNoteBook());
		for (String name : new String[] {"日记", "work"}) {
			NoteBookInfo book = new NoteBookInfo();
			book.bookId = book.dataId = "1010_" + name;
			book.dataCategory = "1010";
			book.bookname = name;
			// updateData is used here to insert notebooks that do not exist yet.
			dao.updateData(book);
		}
		dao.setMainNoteBook("1010_work");
		// Setting a second main notebook must clear the first; the isMain check on work below
		// depends on that.
		dao.setMainNoteBook("1010_日记");
		assertEquals("1010_日记", dao.findMainNoteBook().bookId);
		assertEquals("1010_work", dao.findDataByName("work").bookId);
		assertEquals(0, dao.findDataByName("work").isMain);
		assertNull(dao.findDataByName("none"));
		assertEquals(2, dao.findDataByAll().size());
	}

	@Test
	public void theSyncQueueKeepsEachTaskUntilItsIdsAreDeleted() {
		SyncDAO dao = DBManager.getSyncDAO(app, USER);
		assertTrue(dao.findDataByAll().isEmpty());
		// Two tasks for the same data id, which stay as two rows rather than one replacing the
		// other.
		for (String operate : new String[] {"2001", "2005"}) {
			SyncInfo task = new SyncInfo();
			task.dataId = "1001_1";
			task.operate = operate;
			task.syncFlag = "0";
			dao.addData(task);
		}
		ArrayList<SyncInfo> tasks = dao.findDataByAll();
		assertEquals(2, tasks.size());
		// findDataById is expected to return the task added later, 2005.
		assertEquals("2005", dao.findDataById("1001_1").operate);
		// deleteData takes the row _id values assigned on insert, not data ids.
		dao.deleteData(Arrays.asList(tasks.get(0)._id, tasks.get(1)._id));
		assertTrue(dao.findDataByAll().isEmpty());
		assertNull(dao.findDataById("1001_1"));
		// The pull table for the same user starts empty too.
		assertTrue(DBManager.getPullDAO(app, USER).isNoData());
	}

	/** Version 12 had no key on Data, so a note could stand there twice, edited at two times. */
	@Test
	public void aVersion12FileWithANoteStoredTwiceUpgradesToOneRowOfIt() {
		// An old-format file is built by hand with bare tables; Data has no key, so duplicate
		// data_id rows are allowed.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mark_old.db"), null);
		old.execSQL("CREATE TABLE Data (data_id TEXT,data_title TEXT,data_content TEXT,create_time INT,edit_time INT,data_tag TEXT,"
				+ "mail_path TEXT,pic_path TEXT,album_path TEXT,share_url TEXT,data_category TEXT,next_time INT,sub_meta_data TEXT,"
				+ "full_content TEXT,sub_other_data TEXT,dataFrom TEXT,dataTo TEXT,shareType TEXT)");
		old.execSQL("CREATE TABLE User (username TEXT)");
		old.execSQL("CREATE TABLE Profile (username TEXT)");
		old.execSQL("CREATE TABLE Remind (data_id TEXT)");
		old.execSQL("CREATE TABLE Sync (data_id TEXT,operate TEXT,sync_flag TEXT,error INT)");
		// The same note twice, differing only in edit_time 1 and 2.
		old.execSQL("INSERT INTO Data (data_id,data_title,edit_time) VALUES ('1001_1','周末',1),('1001_1','周末',2)");
		// The stored version makes MarkDBHelper run its upgrade path when it opens this file.
		old.setVersion(12);
		old.close();
		// The test relies on MarkDBHelper opening mark_<name>.db for the name "old", the file
		// written above.
		SQLiteDatabase db = new MarkDBHelper(app, "old").getReadableDatabase();
		Cursor rows = db.rawQuery("SELECT data_title FROM Data WHERE data_id = ?", new String[] {"1001_1"});
		// After the upgrade exactly one row is left for data id 1001_1.
		assertEquals(1, rows.getCount());
		rows.close();
		assertEquals(23, db.getVersion());
	}
}
