/*
 * Static helpers that create, update, delete, list, order, cover and lock the current user's
 * notebooks. Almost every method resolves the user through UserManager and reads or writes that
 * user's notebook DAO. Create and update also build a DbDataInfo from the notebook, push it into
 * the cache and the generic data table with a mail path, and then broadcast a build. Notebook
 * order, the lock password and a JSON snapshot of all notebooks live in the profile, which is
 * written through DataManager or ProfileManager. The async variants run the same synchronous
 * methods on AsyncTaskUtils and report back through ICallBack.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.DbSettingInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;
import com.weldario.mark.model.worker.NotebookWorker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotebookManager {

    public static void addNotebook(NoteBookInfo bookInfo){
        if (bookInfo == null){
            CommLog.e("addData datainfo is null");
            return;
        }
        // The user is dereferenced without a null check, so a logged-in user is a precondition.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        long t = System.currentTimeMillis();
        // bookId and dataId share one id built from the current time, e.g. t=1700000000000 gives
        // "1010_1700000000000". Two calls within the same millisecond therefore produce the same
        // id.
        bookInfo.bookId = bookInfo.dataId = "1010_" +t;
        bookInfo.createTime = t;
        bookInfo.editTime = t;
        bookInfo.dataCategory = "1010";
        // dataContent mirrors bookname so that the generic data row carries the notebook's name.
        bookInfo.dataContent = bookInfo.bookname;
        // The user's email goes into both friend lists only when it is non-null and non-empty.
        if (userInfo.email!=null && !userInfo.email.equals("")){
            bookInfo.fromFriendList.add(userInfo.email);
            bookInfo.toFriendList.add(userInfo.email);
        }

        DbDataInfo dbDataInfo = new DbDataInfo();
        bookInfo.initDbDataInfo(dbDataInfo);
        // The mail path is computed from the filled DbDataInfo, so it must come after
        // initDbDataInfo.
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);

        CacheManager.extractDbDataInfoToCache(dbDataInfo);
        // The cache, the generic data table and the notebook table are written in that order from
        // the same notebook state.
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);

        DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).updateData(bookInfo);

        NotebookWorker.extractCover(dbDataInfo);
        // The broadcast is keyed by bookId, which here equals dataId.
        BaseWorker.broadcastBuildData(userInfo.userid, bookInfo.bookId);
    }

    /**
     * Adds each notebook in turn on a background task. onSuccess is called only for a non-empty
     * list, so an empty list produces no callback at all.
     */
    public static void asyncAddNoteBookBatch(final ArrayList<NoteBookInfo> notebookList, final ICallBack backManager){
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!notebookList.isEmpty()){
                    for (NoteBookInfo notebookInfo : notebookList){
                        addNotebook(notebookInfo);
                    }
                    backManager.onSuccess();
                }
            }
        });
    }

    /**
     * Persists edits to an existing notebook without touching its ids or createTime; only editTime
     * is refreshed. It does nothing when info is null or no user is logged in.
     */
    public static void updateNotebook(NoteBookInfo info){
        if (info != null){
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null){
                info.dataCategory = "1010";
                info.editTime = System.currentTimeMillis();
                info.dataContent = info.bookname;

                DbDataInfo dbDataInfo = new DbDataInfo();
                info.initDbDataInfo(dbDataInfo);
                // Unlike addNotebook, the cache is filled before the mail path is set. The
                // broadcast is the delayed variant and is keyed by dataId.
                CacheManager.extractDbDataInfoToCache(dbDataInfo);
                dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);

                DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);

                DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).updateData(info);
                BaseWorker.broadcastDelayBuildData(userInfo.userid, info.dataId);
            }
        }
    }

    /**
     * A null id and the two reserved default-notebook ids are refused, so those notebooks cannot
     * be removed here.
     */
    public static void deleteNotebook(final String dataId){
        if (dataId == null || dataId.equals("1010_1470585600000")
                || dataId.equals("1010_1470585600008")){
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(dataId);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).deleteData(dataId);
        // After the notebook row is deleted, the same id is handed to TrashManager as a
        // one-element list.
        TrashManager.deleteTrashData(ids);
    }

    /**
     * Loads notebooks of a type and returns them sorted by the saved profile order. Ids in the
     * order come first; the rest follow in DAO order. Example: order [B, A] and list [A, B, C]
     * give [B, A, C]; an ordered id with no notebook is skipped.
     */
    public static void asyncGetNotebookListNew(final String ntype, final ICallBack backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<NoteBookInfo> result = new ArrayList<>();
                ArrayList<String> notebookOrder = getNotebookOrder(ntype);
                ArrayList<NoteBookInfo> notebookList = getNoteBookList(ntype);
                if (notebookList != null && !notebookList.isEmpty()){
                    for (NoteBookInfo noteBookInfo : notebookList){
                        DbDataInfo dbDataInfo = new DbDataInfo();
                        // Each notebook is round-tripped through a DbDataInfo so that CacheManager
                        // can restore cached fields before init copies them back.
                        noteBookInfo.initDbDataInfo(dbDataInfo);
                        CacheManager.recoveryDataInfo(dbDataInfo);
                        noteBookInfo.init(dbDataInfo);
                    }
                }
                if (notebookOrder != null && !notebookOrder.isEmpty()){
                    for (int i = 0; i < notebookOrder.size(); i ++){
                        String notebookid = notebookOrder.get(i);
                        for (NoteBookInfo noteBookInfo : notebookList){
                            if (noteBookInfo.dataId.equals(notebookid)){
                                result.add(noteBookInfo);
                                // Removing inside the for-each is immediately followed by break,
                                // so the modified list is never iterated further. Removal also
                                // keeps the ordered books out of the addAll below.
                                notebookList.remove(noteBookInfo);
                                break;
                            }
                        }
                    }
                }
                result.addAll(notebookList);
                backManager.onSuccess(result);
            }
        });
    }

    /**
     * Never returns null: any exception yields an empty list and an error report carrying the
     * user's email.
     */
    public static ArrayList<NoteBookInfo> getNoteBookList(String ntype){
        ArrayList<NoteBookInfo> result = new ArrayList<NoteBookInfo>();
        // 根据用户名查询note数据
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        try {
            ArrayList<NoteBookInfo> notebookList = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                    .findDataByType(ntype);
            // For every type except "favorite", reserved notebooks are normalised here.
            if (!ntype.equals("favorite")){
                if (!notebookList.isEmpty()){
                    ArrayList<NoteBookInfo> dellist = new ArrayList<>();
                    for (NoteBookInfo noteBookInfo : notebookList){
                        // The reserved default notebook still carrying the older literal name is
                        // renamed to the default name and persisted.
                        if (noteBookInfo.bookId.equals ("1010_1470585600000")
                                && noteBookInfo.bookname.equals("全部内容")){
                            noteBookInfo.bookname = "未分类";
                            updateNotebook(noteBookInfo);
                        }
                        // The second reserved id is dropped only from the returned list; its row
                        // stays in the database.
                        if (noteBookInfo.bookId.equals ("1010_1470585600008")){
                            dellist.add(noteBookInfo);
                        }
                    }
                    notebookList.removeAll(dellist);
                }
            }
            result.addAll(notebookList);
        } catch (Exception e) {
            String errorMsg = "getNoteBookListException\n" + userInfo.email;
            MobclickAgent.reportError(CommUtils.getContext(), errorMsg);
        }
        return result;
    }

    /***** 检查用户输入的笔记本的命名是否合法 *****/
    public static Boolean isValidBookName(String bookname){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        NoteBookInfo noteBookInfo = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                .findDataByName(bookname);
        if (noteBookInfo != null){
            return false;
        }
        return true;
    }

    /***** 根据bookId找出相应的NoteBookInfo对象 *****/
    public static NoteBookInfo getNoteBookInfo(String bookId){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null){
            return null;
        }
        NoteBookInfo noteBookInfo = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                .findDataById(bookId);
        return noteBookInfo;
    }

    public static NoteBookInfo getMainNoteBook(){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        NoteBookInfo noteBookInfo = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                .findMainNoteBook();
        // With no main notebook stored, the reserved default id is used as main (isMain 1, ntype
        // ""). This may create and persist that notebook.
        if (noteBookInfo == null){
            noteBookInfo = initDefaultNotebook("1010_1470585600000", 1, "");
        }
        return noteBookInfo;
    }

    /**
     * Null or empty ids are ignored; the DAO decides how the previous main notebook is cleared.
     */
    public static void setMainNoteBook(String notebookId){
        if (notebookId != null && !notebookId.equals("") ){
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).setMainNoteBook(notebookId);
        }
    }

    /**
     * Reuses the stored notebook only when its ntype matches exactly. Otherwise it builds a fresh
     * default with the given id and saves it through updateNotebook, which replaces any row with
     * the same id.
     */
    public static NoteBookInfo initDefaultNotebook(String notebookId, int isMain, String ntype) {
        NoteBookInfo noteBookInfo = getNoteBookInfo(notebookId);
        if (noteBookInfo == null || !noteBookInfo.ntype.equals(ntype)){
            noteBookInfo = new NoteBookInfo();
            noteBookInfo.bookname = "未分类";
            noteBookInfo.dataId = notebookId;
            noteBookInfo.bookId = notebookId;
            noteBookInfo.ntype = ntype;
            noteBookInfo.isMain = isMain;
            try {
                File folderPath = new File(ResourceManager.NOTEBOOK_COVER_PATH);
                if(!folderPath.exists()){
                    folderPath.mkdirs();
                }
                // The bundled default cover is copied out of the assets once; later calls find the
                // file and skip the copy.
                File targetFile = new File(ResourceManager.NOTEBOOK_COVER_PATH, "cover_default.png");
                if (!targetFile.exists()){
                    InputStream inputStream = CommUtils.getContext().getAssets().open("notebook/cover_default.png");
                    FileUtils.saveStreamToFile(inputStream, targetFile);
                }
            }catch (Exception e){
                // A failed copy is only logged, and the FileInfo below still points at the target
                // path.
                e.printStackTrace();
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFile(ResourceManager.NOTEBOOK_COVER_PATH + File.separator + "cover_default.png");
            noteBookInfo.coverInfo.fileInfo = fileInfo;
            updateNotebook(noteBookInfo);
        }
        return noteBookInfo;
    }

    /**
     * The reserved default notebook is renamed back and persisted whenever its name differs from
     * the default name. Any other notebook is left untouched.
     */
    public static void updateDefaultNotebookName(NoteBookInfo noteBookInfo) {
        if (noteBookInfo.bookId.equals("1010_1470585600000") &&
                !noteBookInfo.bookname.equals("未分类")) {
            noteBookInfo.bookname = "未分类";
            updateNotebook(noteBookInfo);
        }
    }

    public static ArrayList<File> getCoverList() {
        ArrayList<File> coverList = new ArrayList<>();
        File folerPath = new File(ResourceManager.NOTEBOOK_COVER_PATH);
        if (folerPath.exists() && folerPath.isDirectory() && folerPath.canRead()) {
            // A file is included if any one of the three name tests matches. The order follows
            // listFiles, which File does not specify.
            for (File file : folerPath.listFiles()) {
                if (file.getName().startsWith("cover_") ||
                        file.getName().endsWith(".jpg") ||
                            file.getName().endsWith(".png")) {
                    coverList.add(file);
                }
            }
        }
        return coverList;
    }

    /**
     * Returns false for an empty name, for a built-in cover name from NOTEBOOK_COVER_LIST, and for
     * a name any notebook's cover still uses.
     */
    public static boolean theCoverCouldBeDelete(String coverName) {
        boolean couldBeDelete = false;
        if (!coverName.equals("")) {
            try {
                // built-in covers and covers still used by a notebook are kept
                for (String coverStr : ResourceManager.NOTEBOOK_COVER_LIST) {
                    if (coverStr != null && coverStr.equals(coverName)) {
                        return couldBeDelete;
                    }
                }
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                ArrayList<NoteBookInfo> notebookList = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                        .findDataByAll();
                for (NoteBookInfo noteBookInfo : notebookList) {
                    if (noteBookInfo.coverInfo.fileInfo != null &&
                            noteBookInfo.coverInfo.fileInfo.filename.equals(coverName)) {
                        return couldBeDelete;
                    }
                }
            } catch (Exception e) {
            }
            couldBeDelete = true;
        }
        return couldBeDelete;
    }

    /********** 笔记本排序 *************/
    public static void updateNoteBooks(UserInfo userInfo) {
        boolean existProfile = DBManager.getNewUserDAO(CommUtils.getContext(), userInfo.userid).existProfile();
        try {
            if (existProfile) {
                ProfileInfo profileInfo = ProfileManager.getProfile();
                ArrayList<NoteBookInfo> noteBookInfos = DBManager.getNoteBookDAO(CommUtils.getContext(),
                        userInfo.userid).findDataByAll();
                if (!noteBookInfos.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (NoteBookInfo noteBookInfo : noteBookInfos) {
                        jsonArray.put(noteBookInfo.buildJSONObject());
                    }
                    // Parsing the existing extData keeps its other keys; the notebook array is
                    // added or replaced alongside them.
                    JSONObject jsonObject = new JSONObject(profileInfo.extData);
                    jsonObject.put("notebookInfos", jsonArray);
                    profileInfo.extData = jsonObject.toString();
                }
                // The profile is saved even when there are no notebooks and extData was left
                // unchanged.
                ProfileManager.editProfile(profileInfo);
            }
        } catch (Exception e) {

        }
    }

    /**
     * "favorite" selects favoritebookOrder and any other type selects notebookOrder. A null or
     * empty order is ignored, so this method cannot clear an order.
     */
    public static void asyncUpdateNotebookOrder(final String ntype, final ArrayList<String> bookOrder){
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (bookOrder != null && !bookOrder.isEmpty()){
                    try {
                        ProfileInfo profileInfo = ProfileManager.getProfile();

                        if (ntype.equals("favorite")){
                            profileInfo.favoritebookOrder = bookOrder;
                        }else {
                            profileInfo.notebookOrder = bookOrder;
                        }
                        DbDataInfo dbDataInfo = new DbDataInfo();
                        profileInfo.initDbDataInfo(dbDataInfo);
                        // The profile is saved as a generic data record through its own
                        // DbDataInfo.
                        DataManager.updateMetaInfo(dbDataInfo);
                    } catch (Exception e) {
                    }
                }
            }
        });

    }


    /**
     * Returns null when no user is logged in or the user id is empty. Otherwise it returns the
     * profile's list for the type, which callers check for null.
     */
    public static ArrayList<String> getNotebookOrder(String ntype){
        ArrayList<String> bookOrder = null;
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null && !userInfo.userid.isEmpty()){
            ProfileInfo profileInfo = ProfileManager.getProfile();
            if (ntype.equals("favorite")){
                bookOrder = profileInfo.favoritebookOrder;
            }else {
                bookOrder = profileInfo.notebookOrder;
            }
        }

        return bookOrder;
    }

    /********* move to specific notebook *********/
    private static void moveDataToNotebook(String dataid, String notebookId) {
        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataid);
        if (dbDataInfo != null) {
            dbDataInfo.notebookId = notebookId;
            DataManager.updateMetaInfo(dbDataInfo);
        }
    }

    /**
     * onSuccess fires for any non-empty list, even if some ids were not found. A null or empty
     * list reports onFailed.
     */
    public static void asyncMoveDataToNotebookBatch(final ArrayList<String> dataIds,
            final String notebookId, final ICallBack iCallBack) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (dataIds != null && !dataIds.isEmpty()) {
                    for (String dataId : dataIds) {
                        moveDataToNotebook(dataId, notebookId);
                    }
                    iCallBack.onSuccess("操作成功");
                } else {
                    iCallBack.onFailed("操作失败");
                }

            }
        });
    }

    /********** 判断笔记本的加密与否 **********/
    public static int getLockStatus(String notebookid) {
        int lockStatus =0;
        NoteBookInfo noteBookInfo = getNoteBookInfo(notebookid);
        if (noteBookInfo != null && noteBookInfo.isLocked) {
            lockStatus ++;
        }
        return lockStatus;

    }

    private static ArrayList<NoteBookInfo> getLockedNotebooks() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<NoteBookInfo> noteBookInfos = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                .findLockedNotebooks();
        return noteBookInfos;
    }

    public static Boolean setNoteBookLocked(NoteBookInfo noteBookInfo, Boolean isLock) {
        if (isLock) {
            noteBookInfo.isLocked = true;
            // Locking copies the current password into seckey. When no password is set, seckey
            // becomes "" while isLocked is still true.
            noteBookInfo.seckey = getPassword();
        }else {
            noteBookInfo.isLocked = false;
            noteBookInfo.seckey = "";
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        updateNotebook(noteBookInfo);
        // The result reflects only this DAO call, which returns -1 for failure.
        long result = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).updateData(noteBookInfo);
        if (result != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when getPassword yields a non-empty string.
     */
    public static Boolean isPasswordSet() {
        String password = getPassword();
        if (password == null || password.isEmpty()) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Returns false for a null password or when no user is logged in. Otherwise it stores the
     * password in the profile and returns true.
     */
    public static boolean setPassword(String password) {
        boolean result = false;
        if (password != null) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                ProfileInfo profileInfo = ProfileManager.getProfile();
                profileInfo.notebookKey = password;
                DbDataInfo dbDataInfo = new DbDataInfo();
                profileInfo.initDbDataInfo(dbDataInfo);
                DataManager.updateMetaInfo(dbDataInfo);
                // Every locked notebook gets the new password as its seckey. An empty password
                // also unlocks them all.
                ArrayList<NoteBookInfo> notebooklist = getLockedNotebooks();
                for (final NoteBookInfo noteBookInfo:notebooklist) {
                    noteBookInfo.seckey = password;
                    if (password.equals("")) {
                        noteBookInfo.isLocked = false;
                    }
                    // Each notebook is saved on its own background task, so these writes may still
                    // be pending when the method returns.
                    AsyncTaskUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateNotebook(noteBookInfo);
                        }
                    });
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The profile's notebookKey takes precedence; the "notebookPassword" setting is the fallback.
     * Returns "" when neither holds a value or no user is logged in.
     */
    private static String getPassword() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null){
            return "";
        }
        ProfileInfo profileInfo = ProfileManager.getProfile();
        String realPassword;
        if (!profileInfo.notebookKey.equals("")) {
            realPassword =  profileInfo.notebookKey;
        } else {
            DbSettingInfo dbSettingInfo = DBManager.getSettingDAO(CommUtils.getContext(), userInfo.userid)
                    .findSettingByKey("notebookPassword");
            if (dbSettingInfo != null && !dbSettingInfo.value.isEmpty()) {
                realPassword = dbSettingInfo.value;
            } else {
                realPassword = "";
            }
        }
        return realPassword;
    }

    /**
     * Returns the running failure count, or 0 on a match. Example: with 2 stored failures, a wrong
     * attempt saves and returns 3, while a correct one resets the count and returns 0.
     */
    public static int verifyPassword(String password){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // The counter is kept in preferences per user id, so each account counts its failures
        // separately.
        int errorNum = CommUtils.getPreferenceInt("NotebookErrorCount_" + userInfo.userid) +1;
        // A null or empty attempt always counts as a failure, even when no password is stored.
        if (password != null && !password.isEmpty()) {
            String setting = getPassword();
            if (setting != null && setting.equals(password)) {
                resetErrorCount(userInfo.userid);
                errorNum = 0;
            }else {
                CommUtils.savePreference("NotebookErrorCount_" + userInfo.userid, errorNum);
            }
        }else {
            CommUtils.savePreference("NotebookErrorCount_" + userInfo.userid, errorNum);
        }
        return errorNum;
    }

    /**
     * Sets the user's failure counter back to zero; verifyPassword calls this on a successful
     * match.
     */
    public static void resetErrorCount(String userid) {
        CommUtils.savePreference("NotebookErrorCount_" + userid,0);
    }

    /**
     * Retags every notebook of type "note" to the given type. Only the notebook table is written;
     * the data table and the cache are left as they are.
     */
    public static void updateNotebookType(String ntype){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<NoteBookInfo> noteBookInfos = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid)
                .findDataByType("note");
        if (noteBookInfos != null && !noteBookInfos.isEmpty()){
            for (NoteBookInfo noteBookInfo : noteBookInfos){
                noteBookInfo.ntype = ntype;
                DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).updateData(noteBookInfo);
            }
        }
    }

    /**
     * Returns all of the user's notebooks, or an empty list if the DAO call throws anything.
     */
    public static ArrayList<NoteBookInfo> getNotebookListAll(){
        ArrayList<NoteBookInfo> notebookList = new ArrayList<NoteBookInfo>();
        // 根据用户名查询note数据
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        try {
            notebookList = DBManager.getNoteBookDAO(CommUtils.getContext(), userInfo.userid).findDataByAll();
        } catch (Exception e) {

        } catch (Throwable e) {

        }
        return notebookList;
    }

}
