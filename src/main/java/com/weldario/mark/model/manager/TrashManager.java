/*
 * Moves data records into and out of a trash state and deletes them for good. Moving to trash only
 * sets a record's isDeleted flag to 1 through DataManager.updateMetaInfo. Recovery sets the flag
 * back to 0, recomputes the mail path and moves the record to another notebook when its old one is
 * gone. Permanent deletion removes the mail file and the record's rows in the data, remind,
 * data-tag, trash and mark tables, then broadcasts the id. The async methods run on
 * AsyncTaskUtils, and the static notebookList is overwritten by each recovery.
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
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.util.ArrayList;

public class TrashManager {
    /**
     * Holds the notebook list from the latest recoverTrashDataById call; each call replaces it,
     * and only that method reads it.
     */
    private static ArrayList<NoteBookInfo> notebookList;

    /**
     * Soft delete: returns false for a null or empty id or a record that is not found, and true
     * once the flag is written; no rows are removed here.
     */
    private static Boolean moveToTrash(String dataId) {
        if (dataId == null || dataId.equals("")) {
            return false;
        }

        //获取数据库meta数据
        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
        if (dbDataInfo == null) {
            return false;
        }

        //修改删除baseinfo 标识
        dbDataInfo.isDeleted = 1;
        //更新数据库meta数据
        DataManager.updateMetaInfo(dbDataInfo);

        return true;
    }

    //异步批量添加删除
    public static void asyncMoveToTrashBatchNew(final ArrayList<BaseDataInfo> dataInfos) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The results of moveToTrash are not checked and there is no callback, so an id
                // that is not found leaves no trace.
                if (!dataInfos.isEmpty()) {
                    for (BaseDataInfo dataInfo : dataInfos) {
                        moveToTrash(dataInfo.dataId);
                    }
                }
            }
        });
    }

    //异步批量添加删除

    public static void asyncMoveToTrashBatch(final ArrayList<String> dataIds,
                                             final ICallBack iCallBack) {

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!dataIds.isEmpty()) {

                    for (String dataId : dataIds) {
                        moveToTrash(dataId);
                    }

                    // Called once after the loop, whatever each moveToTrash returned; an empty
                    // list gets no callback at all.
                    iCallBack.onSuccess("操作成功");
                }
            }
        });
    }

    public static ArrayList<DbDataInfo> getTrashDataList() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<DbDataInfo> TrashDataList = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).findDeletedData();
        return TrashDataList;
    }

    //获取所有已删除数据
    //----------------------------------trash-----------------------------

    public static void asyncGetAllTrashData(final ICallBackManager backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // recoveryDataInfo turns the deleted DbDataInfo rows into DataInfo objects before
                // they reach the callback.
                ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(getTrashDataList());
                backManager.onSuccess(list);
            }
        });

    }
    //----------------------------------trash-----------------------------


    //废纸篓中恢复数据
    public static void asyncRecoverTrashData(final ArrayList<String> dataIdList, final ICallBack iCallBack) {

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                //遍历所有需要恢复的dataid
                if (dataIdList != null && !dataIdList.isEmpty()) {
                    //默认全部失败
                    Boolean result = false;
                    //轮询恢复
                    for (String dataId : dataIdList) {
                        // result is overwritten on each pass, so the callback reflects only the
                        // last id: with ids [a, b], a failing and b recovering gives onSuccess. A
                        // null or empty list gets no callback.
                        result = recoverTrashDataById(dataId);
                    }
                    if (result) {
                        iCallBack.onSuccess("恢复成功");
                    } else {
                        iCallBack.onFailed("操作失败");
                    }
                }
            }
        });
    }

    /**
     * Restores one record: returns false for a null id or a record that is not found, otherwise
     * true after the update.
     */
    private static Boolean recoverTrashDataById(String dataId) {
        if (dataId == null) {
            return false;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
        if (dbDataInfo == null) {
            return false;
        }


        //更新mailpath
        dbDataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbDataInfo);
        //更新删除标志位
        dbDataInfo.isDeleted = 0;

        // 只需要查本地的笔记本信息，看一下回收的数据所在笔记本还在不在
        notebookList = NotebookManager.getNoteBookList("");
        ArrayList<String> notebookIds = new ArrayList<String>();
        for (NoteBookInfo notebookInfo : notebookList) {
            notebookIds.add(notebookInfo.dataId);
        }

        // 原笔记本已不存在时，归入主笔记本或默认笔记本
        if (!notebookIds.contains(dbDataInfo.notebookId)) {
            NoteBookInfo mainNoteBook = NotebookManager.getMainNoteBook();
            if (null != mainNoteBook && !mainNoteBook.bookId.equals("")) {
                dbDataInfo.notebookId = mainNoteBook.bookId;
            } else {
                dbDataInfo.notebookId = "1010_1470585600000";
            }
        }
        DataManager.updateMetaInfo(dbDataInfo);
        return true;
    }


    /**
     * A null or empty list does nothing; each id is deleted for good through deleteTrashDataById.
     */
    public static void deleteTrashData(ArrayList<String> dataIdList) {
        if (dataIdList != null && !dataIdList.isEmpty()) {
            //遍历所有需要彻底删除的数据id
            for (String dataId : dataIdList) {
                deleteTrashDataById(dataId);
            }
        }
    }

    //清空废纸篓
    public static void clearTrashData() {
        // Deletes every record that getTrashDataList returns for the current user.
        ArrayList<DbDataInfo> TrashDataList = getTrashDataList();
        for (DbDataInfo dbdataInfo : TrashDataList) {
            deleteTrashDataById(dbdataInfo.dataId);
        }
    }

    //彻底删除废纸篓数据
    private static void deleteTrashDataById(String dataId) {
        if (dataId == null) {
            return;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        //如果路径不为空，删除本地mail文件

        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
        // The mail file is removed only when the record exists and has a non-empty mailPath; the
        // table deletes and the broadcast below still run when the record is missing.
        if (dbDataInfo != null && !dbDataInfo.mailPath.equals("")) {
            boolean b1 = MailManager.deleteMailFile(dbDataInfo.mailPath);
            CommLog.d("delete mail " + b1 + ",path is " + dbDataInfo.mailPath);
        }

        //删除存储在数据库db中的dbDataInfo数据 如下

        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).deleteData(dataId);

        //删除关联后的表格数据全部删除

        DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).deleteData(dataId);  //删除备忘录表

        DBManager.getDataTagDAO(CommUtils.getContext(), userInfo.userid).deleteDataById(dataId); //删除数据标签表

        DBManager.getTrashDataDAO(CommUtils.getContext(), userInfo.userid).deleteData(dataId);

        DBManager.getMarkDataDAO(CommUtils.getContext(), userInfo.userid).deleteData(dataId);  //删除高亮


        //广播删除的dataid
        BaseWorker.broadcastDeleteData(userInfo.userid, dataId);

    }

}
