/*
 * Uploads locally queued changes to the server. getSyncDataList reads the sync table and merges
 * rows that share a data id into one task. syncListData then sends each task by its operate code
 * and removes its rows on success, and doSyncData wraps this with the network check and the
 * isSyncing guard. Failed tasks keep their rows, so the next run tries them again. syncRecord and
 * syncDelRecord write new tasks, and progress and end states go out as broadcasts on one action.
 */
package com.weldario.mark.service.manager;

import android.content.Context;
import android.content.Intent;

import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.ReturnInfo;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.service.common.ServiceContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyncManager {

    private Context context;
    private UserInfo userInfo;
    private MailManager mailManager;

    public Boolean isSyncing = false; //正在同步标记

    public SyncManager(Context ctx, UserInfo u) {
        context = ctx;
        userInfo = u;
        mailManager = new MailManager(u);
    }

    /**
     * 执行主动推送给服务器数据
     */
    public ReturnInfo doSyncData() {
        // Result codes: -101 without internet, 103 while a run is in progress, 100 when nothing is
        // queued or no task reported failure, -100 when any task did.
        ReturnInfo returnInfo;
        if (!canDoSyncData()) {
            returnInfo = new ReturnInfo(-101, "没有联网");
        } else {
            if (isSyncing) {
                returnInfo = new ReturnInfo(103, "正在同步数据");
            } else {
                // Both paths that follow reset the flag, also when syncListData throws.
                isSyncing = true;
                /***
                 * 获取当前要去同步的数据信息
                 */
                ArrayList<SyncInfo> list = getSyncDataList();
                if (list == null || list.size() == 0) {
                    // 没有任务
                    isSyncing = false;
                    returnInfo = new ReturnInfo(100);
                } else {
                    boolean syncStatus;
                    try {
                        syncStatus = syncListData(list);
                    } finally {
                        isSyncing = false;
                    }
                    if (!syncStatus){
                        returnInfo = new ReturnInfo(-100);
                    } else {
                        returnInfo = new ReturnInfo(100);
                    }
                }
            }
        }
        return returnInfo;
    }

    /**
     * 有网络才能同步数据
     */
    public boolean canDoSyncData() {
        return ServiceContextUtils.hasInternet();
    }


    /**
     * Returns false for a null or empty list. Otherwise each task is announced with status 103 and
     * handled by operate: 2001 and 2002 send the data row as mail, 2005 passes buildJSONString
     * output to updateJsonFile, 2003 calls deleteMailByIMAP; any other code does nothing and keeps
     * its rows.
     */
    public boolean syncListData(ArrayList<SyncInfo> list) {
        boolean syncStatus = true; // 是否同步成功
        if (list == null || list.size() == 0) {
            syncStatus = false;
        } else {
            UserMailConfig mailConfig = new UserMailConfig(userInfo.getMailUserInfo());
            DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
            int i = 1;
            for (SyncInfo syncInfo : list) {
                /***
                 * 准备广播，在此发送正在同步广播
                 */
                Intent intentBrod = new Intent();
                intentBrod.setAction("com.weldario.mark.service.data_sync");
                intentBrod.putExtra("sync_status", 103);
                intentBrod.putExtra("sync_dataid", syncInfo.dataId);
                intentBrod.putExtra("sync_current_num", i);
                intentBrod.putExtra("sync_total_num", list.size());
                context.sendBroadcast(intentBrod);
                // A missing row, or one with a different id, means the local item is gone, so for
                // 2001, 2002 and 2005 the task is dropped without sending.
                DbDataInfo dbdataInfo = dbManager.getDataDAO(userInfo.userid).findDataById(syncInfo.dataId);

                switch (syncInfo.operate) {
                    case "2001":  //新增
                    case "2002":
                        /*
                          写一个判断判断本地数据库里面是否存在该笔记，不存在则丢弃
                         */
                        if (dbdataInfo==null || !dbdataInfo.dataId.equals(syncInfo.dataId)){
                            deleteSyncRecord(dbManager, syncInfo, userInfo);
                            //返回出错信息，本地不存在该邮件
                            CommLog.d("本地邮件不存在，新增或更新邮件失败" + syncInfo.dataId);
                        } else {
                            UserMailConfig sendConfig = mailConfig;
                            // Category 1004 items of a DID user are sent with the default feedback
                            // account instead of the user's own mail config.
                            if (UserManager.getInstance().isDidUser(userInfo.userid) && dbdataInfo.dataCategory.equals("1004")) {
                                //反馈笔记改用默认反馈账号发送
                                sendConfig = new UserMailConfig(userInfo.getDefaultFeedBackUser());
                            }
                            // An empty mail path is filled in from the user id and data row before
                            // the mail file is written.
                            if (dbdataInfo.mailPath.isEmpty()) {
                                dbdataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dbdataInfo);
                            }
                            mailManager.saveDbInfoToMail(dbdataInfo, sendConfig);
                            // Status 1 removes the task; -10 marks failure without rewriting; any
                            // other status rewrites the mail file and marks failure. In both
                            // failure cases the task stays queued.
                            int mailstatus = mailManager.sendMail(dbdataInfo, sendConfig);
                            if (mailstatus == 1) {
                                // 同步成功
                                deleteSyncRecord(dbManager, syncInfo, userInfo);
                                CommLog.d("新增或更新邮件同步成功 dataid " + syncInfo.dataId);
                            } else if (mailstatus == -10) {
                                syncStatus = false;
                            } else {
                                mailManager.saveDbInfoToMail(dbdataInfo, sendConfig);
                                syncStatus = false;
                            }
                        }
                        break;
                    case "2005":
                        if (dbdataInfo==null || !dbdataInfo.dataId.equals(syncInfo.dataId)){
                            deleteSyncRecord(dbManager, syncInfo, userInfo);
                            //本地不存在该邮件
                        } else {
                            String json = dbdataInfo.buildJSONString();
                            // If the upload fails the task stays queued, but syncStatus is not set
                            // to false, so it does not by itself make the run report failure.
                            if (NetManager.updateJsonFile(userInfo,json)){
                                deleteSyncRecord(dbManager, syncInfo, userInfo);
                            }
                        }
                        break;
                    case "2003": // 删除
                        if (mailManager.deleteMailByIMAP(syncInfo.dataId, mailConfig)) {
                            deleteSyncRecord(dbManager, syncInfo, userInfo);
                            CommLog.d("删除邮件同步成功 dataid " + syncInfo.dataId);
                        } else {
                            syncStatus = false;
                        }
                        break;
                }
                i++;
            }
            /***
             * 同步完后更新数据库的同步时间
             */
            String sync_time = CommUtils.formatDate(CommUtils.getLongTime(), "yyyy-MM-dd HH:mm:ss");
            userInfo.syncTime = sync_time;
            dbManager.getNewUserDAO(userInfo.userid).updateUserSyncTime(sync_time);

        }
        return syncStatus;
    }

    /**
     * 删除对应的同步任务
     */
    private long deleteSyncRecord(DBManager dbManager, SyncInfo syncInfo, UserInfo userInfo) {
        // Deletes by the ids list, so every sync row merged into this task goes in one call; the
        // returned 1 carries no result from the DAO.
        dbManager.getSyncDAO(userInfo.userid).deleteData(syncInfo.ids);
        return 1;
    }

    /***
     * 获取需要向服务器同步的数据列表信息
     */
    public ArrayList<SyncInfo> getSyncDataList() {
        // Merge rule per data id: a later row replaces the kept one when the kept row is 2005 or
        // the later row is 2003, taking over all collected _ids; otherwise the kept row stays and
        // only gains the later _id. Example: rows _id 1 (2001) and _id 2 (2003) for one id give
        // one 2003 task whose ids hold 1 and 2. The result follows HashMap order, not table order.
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        ArrayList<SyncInfo> list = dbManager.getSyncDAO(userInfo.userid).findDataByAll();
        ArrayList<SyncInfo> syncInfoArrayLists;
        if (!list.isEmpty()) {

            /**合并相同dataId的数据*/
            HashMap<String, SyncInfo> syncInfoHashMap = new HashMap<String, SyncInfo>();
            for (SyncInfo syncInfo : list) {
                if (!syncInfoHashMap.containsKey(syncInfo.dataId)) {
                    syncInfo.ids.add(syncInfo._id);
                    syncInfoHashMap.put(syncInfo.dataId, syncInfo);
                } else {
                    SyncInfo oldSyncInfo = syncInfoHashMap.get(syncInfo.dataId);
                    oldSyncInfo.ids.add(syncInfo._id);
                    if (oldSyncInfo.operate.equals("2005") || syncInfo.operate.equals("2003")) {
                        syncInfo.ids.addAll(oldSyncInfo.ids);
                        syncInfoHashMap.put(syncInfo.dataId, syncInfo);
                    } else {
                        syncInfoHashMap.put(syncInfo.dataId, oldSyncInfo);
                    }
                }
            }

            /**重新建立列表提交*/
            syncInfoArrayLists = new ArrayList<SyncInfo>();
            Iterator<Map.Entry<String, SyncInfo>> iter = syncInfoHashMap.entrySet().iterator();
            Map.Entry<String, SyncInfo> entry;
            SyncInfo val;

            while (iter.hasNext()) {
                entry = iter.next();
                val = entry.getValue();
                syncInfoArrayLists.add(val);
            }
        } else {
            syncInfoArrayLists = new ArrayList<SyncInfo>();
        }
        return syncInfoArrayLists;
    }

    /**
     * 根据dataId获取该笔记的同步记录
     */
    public SyncInfo getSyncInfoById(String dataId) {
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;

        return dbManager.getSyncDAO(userInfo.userid).findDataById(dataId);
    }

    /**
     * Queues an add task (2001) with syncFlag "0" as a new sync row.
     */
    public SyncInfo syncRecord(DbDataInfo dbDataInfo) {
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.dataId = dbDataInfo.dataId;
        syncInfo.operate = "2001";
        syncInfo.syncFlag = "0";
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        dbManager.getSyncDAO(userInfo.userid).addData(syncInfo);
        return syncInfo;
    }

    /**
     * Builds a delete task (2003) and hands it to updateData rather than addData; syncFlag is not
     * set here.
     */
    public SyncInfo syncDelRecord(String dataId) {
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.dataId = dataId;
        syncInfo.operate = "2003";

        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        dbManager.getSyncDAO(userInfo.userid).updateData(syncInfo);

        return syncInfo;
    }

    public void endSyncDataBroadCast(ReturnInfo returnInfo) {
        // Ends a run with status and message only; unlike the pull end broadcast, no counts are
        // sent.
        Intent intentBrod = new Intent();
        intentBrod.setAction("com.weldario.mark.service.data_sync");
        intentBrod.putExtra("sync_status", returnInfo.msgId);
        intentBrod.putExtra("sync_msg", returnInfo.msg);
        context.sendBroadcast(intentBrod);
    }
}
