/*
 * Reads and writes the current user's notes through static helpers. Every method first gets the
 * user from UserManager. Reads go to DBManager DAOs or DataManager, pass each row through
 * CacheManager.recoveryDataInfo, and return it as a NoteDataInfo, or as a JsonDataInfo when ntype
 * is set to something other than "note". Writes set timestamps and an id, convert the note to a
 * DbDataInfo, compute its mail path, store it, update tags, delete the draft with the same id, and
 * broadcast the id. The async variants run on AsyncTaskUtils and report through callbacks.
 * Shortcuts are kept as a JSON array of ids in a per-user preference.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Note Data Manager
 */

public class NoteManager {

    /**
     * Deletes the draft-table row whose id matches the note, so a saved or discarded note leaves
     * no autosaved copy.
     */
    public static void releaseDraftNote(NoteDataInfo dataInfo) {
        CommLog.d("releaseDraftNote.......  ");
        // A null note or a null or empty id does nothing, so no delete is issued with a blank key.
        if (dataInfo != null && dataInfo.dataId != null && !dataInfo.dataId.isEmpty()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dataInfo.dataId);
        }
    }


    /* get datainfo */
    public static void asyncGetNoteInfo(final DataInfo dataInfo, final ICallBack backManager){
        // Runs on a background task; the callback fires from that worker thread, not the caller's.
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                DbDataInfo dbDataInfo = new DbDataInfo();
                dbDataInfo.iniFromDataInfo(dataInfo);
                CacheManager.recoveryDataInfo(dbDataInfo);
                // The callback always receives the fixed string "OK"; the DbDataInfo built above
                // is not passed to it.
                backManager.onSuccess("OK");
            }
        });
    }

    /* get data by notebook */
    public static void asyncGetDataByNoteBookNew(final ICallBackManager backManager, final String notebookid, final int offset, final int count){

        // Returns one page of a notebook's rows, newest creation time first.
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {

                UserInfo userInfo = UserManager.getInstance().getUserInfo();

                ArrayList<BaseDataInfo> dataInfos = new ArrayList<>();
                // The limit is passed as the string "offset,count", so offset 20 and count 10
                // gives "20,10".
                ArrayList<DbDataInfo> dbDataInfos = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                        .findDataByNotebookId(notebookid,"create_time desc",offset+","+count);

                if (dbDataInfos != null && !dbDataInfos.isEmpty()){
                    for (DbDataInfo dbDataInfo : dbDataInfos){
                        // Recovery runs on the database row before NoteDataInfo.init copies from
                        // it, so the note is built from the recovered values.
                        CacheManager.recoveryDataInfo(dbDataInfo);
                        NoteDataInfo noteDataInfo = new NoteDataInfo();
                        noteDataInfo.init(dbDataInfo);
                        // A null ntype, "" or "note" keeps the plain NoteDataInfo; any other ntype
                        // is wrapped by JsonDataInfo.init(note, true), and the wrapper is added in
                        // its place.
                        if (noteDataInfo.ntype != null && !noteDataInfo.ntype.equals("") && !noteDataInfo.ntype.equals("note")){

                            JsonDataInfo jsonDataInfo = new JsonDataInfo();
                            jsonDataInfo.init(noteDataInfo,true);
                            dataInfos.add(jsonDataInfo);
                        }else {
                            dataInfos.add(noteDataInfo);
                        }
                    }
                }
                // An empty or null query result still reports success, with an empty list.
                backManager.onSuccess(dataInfos);
            }
        });
    }


    /* get data by calendar */
    public static void asyncGetDataByCalendar(final Boolean withSecret, final int jump, final int count, final long dateFrom, final long dateTo,
                                              final ICallBack backManager){

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<BaseDataInfo> dataInfos = new ArrayList<>();

                // Four category codes are queried; the tag and total-count paths use different
                // sets.
                ArrayList<String> categories = new ArrayList<>();
                categories.add("1001");
                categories.add("1003");
                categories.add("1002");
                categories.add("1009");

                // Passes the secret flag, the date range and the paging values (jump, count)
                // straight to DataManager.
                ArrayList<DbDataInfo> dbDataInfos = DataManager.getDbDataByLimit(withSecret,categories,dateFrom,dateTo,jump,count);

                if (dbDataInfos != null && !dbDataInfos.isEmpty()){
                    for (DbDataInfo dbDataInfo : dbDataInfos){
                        CacheManager.recoveryDataInfo(dbDataInfo);
                        NoteDataInfo noteDataInfo = new NoteDataInfo();
                        noteDataInfo.init(dbDataInfo);
                        if (noteDataInfo.ntype != null && !noteDataInfo.ntype.equals("") && !noteDataInfo.ntype.equals("note")){
                            JsonDataInfo jsonDataInfo = new JsonDataInfo();
                            jsonDataInfo.init(noteDataInfo,true);
                            dataInfos.add(jsonDataInfo);
                        }else {
                            dataInfos.add(noteDataInfo);
                        }

                    }
                }
                // As with the notebook query, no rows still gives onSuccess with an empty list.
                backManager.onSuccess(dataInfos);
            }
        });
    }


    /* get data by tag */
    public static void asyncGetDataByTag(final Boolean withSecret, final String tag,  final int offset, final int count,
                                              final ICallBack backManager){

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<BaseDataInfo> dataInfos = new ArrayList<>();

                ArrayList<String> categories = new ArrayList<>();
                // Only category "1001" is searched by tag, unlike the four categories used by the
                // calendar query.
                categories.add("1001");

                ArrayList<DbDataInfo> dbDataInfos = DataManager.getDbDataByTag(withSecret,categories,tag,offset,count);

                if (dbDataInfos != null && !dbDataInfos.isEmpty()){
                    for (DbDataInfo dbDataInfo : dbDataInfos){
                        CacheManager.recoveryDataInfo(dbDataInfo);
                        NoteDataInfo noteDataInfo = new NoteDataInfo();
                        noteDataInfo.init(dbDataInfo);
                        if (noteDataInfo.ntype != null && !noteDataInfo.ntype.equals("") && !noteDataInfo.ntype.equals("note")){
                            JsonDataInfo jsonDataInfo = new JsonDataInfo();
                            jsonDataInfo.init(noteDataInfo,true);
                            dataInfos.add(jsonDataInfo);
                        }else {
                            dataInfos.add(noteDataInfo);
                        }

                    }
                }
                backManager.onSuccess(dataInfos);
            }
        });
    }


    /* get datainfo by id */
    public static NoteDataInfo getNoteDataInfoById(String dataId) {
        // Runs on the calling thread and returns null when no row has this id.
        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
        if (dbDataInfo == null) {
            return null;
        }
        CacheManager.recoveryDataInfo(dbDataInfo);
        NoteDataInfo noteDataInfo = new NoteDataInfo();
        noteDataInfo.init(dbDataInfo);
        // The same ntype rule as the list queries; returning a JsonDataInfo here means it is a
        // subtype of NoteDataInfo.
        if (noteDataInfo.ntype != null && !noteDataInfo.ntype.isEmpty() && !noteDataInfo.ntype.equals("note")) {
            JsonDataInfo jsonDataInfo = new JsonDataInfo();
            jsonDataInfo.init(noteDataInfo, true);
            return jsonDataInfo;
        }
        return noteDataInfo;
    }


    /* get note total count */
    public static int getNoteTotalNum() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // With no user id the count is 0 and the database is not queried.
        if (userInfo.userid != null){
            ArrayList<String> categories = new ArrayList<>();
            categories.add("1001");
            categories.add("1002");
            categories.add("1003");
            categories.add("1009");
            return DataManager.getDataCountByCategory(categories);
        }
        return 0;
    }


    /* add Note to database async.*/
    public static void asyncAddNoteData(final NoteDataInfo noteDataInfo, final ICallBack iCallBack) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run()
            {
                // A null note is reported through onFailed with an empty message, and nothing is
                // written.
                if (noteDataInfo == null) {
                    CommLog.e("addNote datainfo is null");
                    iCallBack.onFailed("");
                    return;
                }
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                long now = System.currentTimeMillis();
                // A caller-supplied createTime is kept; only 0 is replaced by the current time.
                noteDataInfo.createTime = noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime;
                // The id is always rebuilt from createTime, so createTime 1000 gives "1001_1000",
                // and any earlier id is overwritten.
                noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
                noteDataInfo.editTime = now;
                noteDataInfo.dataCategory = "1001";
                // The user's email is added to both lists only when it is non-null and non-empty.
                if (userInfo.email != null && !userInfo.email.equals("")) {
                    noteDataInfo.fromFriendList.add(userInfo.email);
                    noteDataInfo.toFriendList.add(userInfo.email);
                }
                DbDataInfo dbDataInfo = new DbDataInfo();
                // The id and times must be set before this copy, because the DbDataInfo is filled
                // from the note at this point.
                noteDataInfo.initDbDataInfo(dbDataInfo);
                // Runs after initDbDataInfo because the path is derived from the filled
                // DbDataInfo.
                dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
                CacheManager.extractDbDataInfoToCache(dbDataInfo);
                // Inserts with addData, while the edit paths use replaceData for existing ids.
                DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(dbDataInfo);
                TagManager.addDataTag(dbDataInfo);
                // Deleted after the main insert, so the autosaved draft disappears only once the
                // note is stored.
                DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
                // The async paths also write a sync record and send a manual-sync broadcast; the
                // synchronous addNoteData does neither.
                SyncManager.getInstance(userInfo).syncRecordNew(dbDataInfo); //insert syncrecord
                BaseWorker.broadcastManualSyncData(userInfo.userid, dbDataInfo.dataId);

                // The callback receives the generated id.
                iCallBack.onSuccess(dbDataInfo.dataId);
            }
        });
    }

    /* edit Note to database async.*/
    public static void asyncEditNoteData(final NoteDataInfo noteDataInfo, final ICallBack iCallBack) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run()  {
                if (noteDataInfo == null) {
                    CommLog.e("editNote datainfo is null");
                    iCallBack.onFailed("");
                    return;
                }
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                long now = System.currentTimeMillis();
                noteDataInfo.editTime = now;
                // Only a note without an id gets a new id, category and sender; an existing id is
                // kept so replaceData overwrites that row.
                if (noteDataInfo.dataId == null || noteDataInfo.dataId.isEmpty()) {
                    noteDataInfo.createTime = (noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime);
                    noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
                    noteDataInfo.dataCategory = "1001";
                    // Here only null is checked, so an empty email string is still added, unlike
                    // the add path.
                    if (userInfo.email != null) {
                        noteDataInfo.fromFriendList.add(userInfo.email);
                        noteDataInfo.toFriendList.add(userInfo.email);
                    }
                } else {
                    // For an existing note with no recipients, the list is replaced by a new one
                    // holding only the user's email.
                    if (noteDataInfo.toFriendList.isEmpty() && userInfo.email != null) {
                        noteDataInfo.toFriendList = new ArrayList<>();
                        noteDataInfo.toFriendList.add(userInfo.email);
                    }
                }
                DbDataInfo dbDataInfo = new DbDataInfo();
                noteDataInfo.initDbDataInfo(dbDataInfo);
                dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
                CacheManager.extractDbDataInfoToCache(dbDataInfo);
                // Replaces the row with the same id, or inserts it when the id is new.
                DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
                TagManager.addDataTag(dbDataInfo);
                DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
                SyncManager.getInstance(userInfo).syncRecordNew(dbDataInfo);
                BaseWorker.broadcastManualSyncData(userInfo.userid, dbDataInfo.dataId);

                iCallBack.onSuccess(dbDataInfo.dataId);
            }
        });
    }


    /* add Note to database */
    public static String addNoteData(NoteDataInfo noteDataInfo) {
        // Returns "" instead of an id when the note is null.
        if (noteDataInfo == null) {
            CommLog.e("addNote datainfo is null");
            return "";
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        long now = System.currentTimeMillis();
        // Same id rule as the async add: createTime 0 becomes now, and the id is "1001_" plus
        // createTime.
        noteDataInfo.createTime = noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime;
        noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
        noteDataInfo.editTime = now;
        noteDataInfo.dataCategory = "1001";
        if (userInfo.email != null && !userInfo.email.equals("")) {
            noteDataInfo.fromFriendList.add(userInfo.email);
            noteDataInfo.toFriendList.add(userInfo.email);
        }
        DbDataInfo dbDataInfo = new DbDataInfo();
        noteDataInfo.initDbDataInfo(dbDataInfo);
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
        CacheManager.extractDbDataInfoToCache(dbDataInfo);
        // Unlike the async path, this does not record sync or send the manual-sync broadcast; it
        // sends broadcastBuildData instead.
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(dbDataInfo);
        TagManager.addDataTag(dbDataInfo);
        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
        BaseWorker.broadcastBuildData(userInfo.userid, dbDataInfo.dataId);
        return dbDataInfo.dataId;
    }


    /* edit Note to database */
    public static String editNoteData(NoteDataInfo noteDataInfo) {
        if (noteDataInfo == null) {
            CommLog.e("editNote datainfo is null");
            return "";
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        long now = System.currentTimeMillis();
        noteDataInfo.editTime = now;
        // Same new-versus-existing split as asyncEditNoteData, run on the calling thread.
        if (noteDataInfo.dataId == null || noteDataInfo.dataId.isEmpty()) {
            noteDataInfo.createTime = (noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime);
            noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
            noteDataInfo.dataCategory = "1001";
            if (userInfo.email != null) {
                noteDataInfo.fromFriendList.add(userInfo.email);
                noteDataInfo.toFriendList.add(userInfo.email);
            }
        } else {
            if (noteDataInfo.toFriendList.isEmpty() && userInfo.email != null) {
                noteDataInfo.toFriendList = new ArrayList<>();
                noteDataInfo.toFriendList.add(userInfo.email);
            }
        }
        // This synchronous edit does not call CacheManager.extractDbDataInfoToCache before
        // storing, unlike the async edit and both add paths.
        DbDataInfo dbDataInfo = new DbDataInfo();
        noteDataInfo.initDbDataInfo(dbDataInfo);
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
        TagManager.addDataTag(dbDataInfo);

        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
        // Broadcasts the build request immediately; editNoteDataDelay differs only in using the
        // delayed broadcast.
        BaseWorker.broadcastBuildData(userInfo.userid, dbDataInfo.dataId);
        return dbDataInfo.dataId;
    }


    /**
     * Same steps as editNoteData, but ends with broadcastDelayBuildData instead of
     * broadcastBuildData.
     */
    public static String editNoteDataDelay(NoteDataInfo noteDataInfo) {
        if (noteDataInfo == null) {
            CommLog.e("editNote datainfo is null");
            return "";
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        long now = System.currentTimeMillis();
        noteDataInfo.editTime = now;
        if (noteDataInfo.dataId == null || noteDataInfo.dataId.isEmpty()) {
            noteDataInfo.createTime = (noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime);
            noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
            noteDataInfo.dataCategory = "1001";
            if (userInfo.email != null) {
                noteDataInfo.fromFriendList.add(userInfo.email);
                noteDataInfo.toFriendList.add(userInfo.email);
            }
        } else {
            if (noteDataInfo.toFriendList.isEmpty() && userInfo.email != null) {
                noteDataInfo.toFriendList = new ArrayList<>();
                noteDataInfo.toFriendList.add(userInfo.email);
            }
        }
        DbDataInfo dbDataInfo = new DbDataInfo();
        noteDataInfo.initDbDataInfo(dbDataInfo);
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
        TagManager.addDataTag(dbDataInfo);

        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
        BaseWorker.broadcastDelayBuildData(userInfo.userid, dbDataInfo.dataId);

        return dbDataInfo.dataId;
    }


    /*
     * save note to the draft table
     */
    public static void autoSaveNote(NoteDataInfo noteDataInfo) {
        // Logs and returns on null; no draft is written.
        if (noteDataInfo == null) {
            CommLog.e("editTempNote datainfo is null");
            return;
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // A new note gets an id here, so repeated autosaves of it reuse that id and replace one
        // draft row. editTime and the friend lists are left unchanged.
        if (noteDataInfo.dataId == null || noteDataInfo.dataId.isEmpty()) {
            long now = System.currentTimeMillis();
            noteDataInfo.createTime = (noteDataInfo.createTime == 0 ? now : noteDataInfo.createTime);
            noteDataInfo.dataId = "1001_" + noteDataInfo.createTime;
            noteDataInfo.dataCategory = "1001";
        }
        DbDataInfo dbDataInfo = new DbDataInfo();
        noteDataInfo.initDbDataInfo(dbDataInfo);
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
        // Writes only to the draft table; the save and edit paths later delete this row by the
        // same id.
        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
    }


    /**
     * Copies the note into a DbDataInfo and hands it to DataManager.updateMetaInfo on a background
     * task, with no callback.
     */
    public static void asyncUpdateNote(final NoteDataInfo dataInfo){

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {

                DbDataInfo dbDataInfo = new DbDataInfo();
                // dataInfo is dereferenced without a null check in this path.
                dataInfo.initDbDataInfo(dbDataInfo);
                DataManager.updateMetaInfo(dbDataInfo); // only update metafield
            }
        });
    }

    /*
     * find note that notebook is empty and move the note to archive notebook
     */
    public static void archiveNote() {
        // The user is read on the calling thread before the task is scheduled, and the task uses
        // that captured value.
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null || userInfo.userid == null) {
            return;
        }

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> categories = new ArrayList<>();
                categories.add("1001");
                categories.add("1002");
                categories.add("1003");
                categories.add("1009");

                // Collects ids of notes in the four categories whose notebook field is empty.
                ArrayList<String> unarchiveDatalist = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                        .findDataIdWithEmptyNotebook(categories);

                Boolean isNoData = DBManager.getPullDAO(CommUtils.getContext(), userInfo.userid).isNoData();
                if (isNoData) { // also collect notes whose notebook does not exist
                    ArrayList<String> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                            .findDataIdWithNotExistNotebook(
                                    categories, "");
                    if (list != null && !list.isEmpty()) {
                        unarchiveDatalist.addAll(list);
                    }
                }
                // When there is nothing to move, the archive notebook is not created.
                if (unarchiveDatalist != null && !unarchiveDatalist.isEmpty()) {

                    // Fixed id of the notebook that receives the collected notes.
                    String archivenotebookId = "1010_1470585600000";
                    // Ensures the archive notebook exists before notes are moved into it.
                    NotebookManager.initDefaultNotebook(archivenotebookId, 1, "");

                    ArrayList<String> dataids = new ArrayList<>();
                    for (String dataid : unarchiveDatalist) {
                        dataids.add(dataid);
                    }

                    // Moves all collected ids into the archive notebook in one DAO call.
                    DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                            .moveDataToNotebook(dataids, archivenotebookId);
                }
            }
        });
    }


    /* add note to shortcut */
    public static void addToShortcutBatch(ArrayList<String> dataIds) {
        // A null or empty batch leaves the stored shortcuts unchanged.
        if (dataIds == null || dataIds.isEmpty()) {
            return;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Shortcuts are stored per user under "noteShortcut_" plus the user id.
        String shortCutIdListStr = CommUtils.getPreference("noteShortcut_" + userInfo.userid);
        try {
            JSONArray shortArray = new JSONArray(shortCutIdListStr);
            for (int i = 0; i < shortArray.length(); i += 1) {
                String id = shortArray.getString(i);
                // New ids stay first and stored ids are appended without duplicates: new [a] with
                // stored [b, a] gives [a, b]. The caller's list is modified in place.
                if (!dataIds.contains(id)) {
                    dataIds.add(id);
                }
            }
        } catch (Exception e) {
        }
        // If the stored value fails to parse, the exception is swallowed and only the new ids are
        // saved.
        NoteManager.updateShortcut(dataIds);
    }


    /**
     * Overwrites the whole stored shortcut list with the given ids in order; an empty list stores
     * "[]", and null leaves it untouched.
     */
    public static void updateShortcut(ArrayList<String> dataIds) {
        if (dataIds == null) {
            return;
        }

        JSONArray newShortArray = new JSONArray();
        for (String dataid : dataIds) {
            newShortArray.put(dataid);
        }

        String newShortCutListStr = newShortArray.toString();
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Reads the user again, so the key matches the one addToShortcutBatch and getShortcutList
        // use.
        CommUtils.savePreference("noteShortcut_" + userInfo.userid, newShortCutListStr);
    }


    /*
     * get shortcut list
     */
    public static ArrayList<NoteDataInfo> getShortcutList() {
        // Always returns a list, never null; it is empty when nothing is stored.
        ArrayList<NoteDataInfo> noteDataInfos = new ArrayList<NoteDataInfo>();
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String shortCutIdListStr = CommUtils.getPreference("noteShortcut_" + userInfo.userid);
        try {
            // Ids are resolved one by one in stored order through getNoteDataInfoById on the
            // calling thread.
            JSONArray shortArray = new JSONArray(shortCutIdListStr);
            for (int i = 0; i < shortArray.length(); i += 1) {
                String id = shortArray.getString(i);
                NoteDataInfo noteDataInfo = NoteManager.getNoteDataInfoById(id);
                // Skips ids with no row, notes with isDeleted equal to 1, and notes the list
                // already contains.
                if (noteDataInfo != null && noteDataInfo.isDeleted != 1 && !noteDataInfos.contains(noteDataInfo)) {
                    noteDataInfos.add(noteDataInfo);
                }
            }
        } catch (Exception e) {

        }

        // If parsing fails partway, the notes collected so far are returned.
        return noteDataInfos;
    }
}
