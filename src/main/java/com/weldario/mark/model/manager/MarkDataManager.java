/*
 * Creates, edits and looks up mark records for the user returned by UserManager. Each save writes
 * a generic DbDataInfo row through DataDAO and the full MarkDataInfo through the mark DAO, deletes
 * any draft with the same id, then broadcasts the id through BaseWorker. The three lookups run as
 * tasks on AsyncTaskUtils and hand their result to ICallBackManager.onSuccess.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.util.ArrayList;

public class MarkDataManager {
    public static String addMarkData(final MarkDataInfo dataInfo) {
        // Returns "" for null input and the new id otherwise. createTime is kept if already set,
        // else it is now, and the id is "1007_" plus it, so createTime 1500 gives "1007_1500".
        if (dataInfo == null) {
            CommLog.e("addNote datainfo is null");
            return "";
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        long currTime = System.currentTimeMillis();
        dataInfo.createTime = dataInfo.createTime != 0 ? dataInfo.createTime : currTime;
        dataInfo.dataId = "1007" + "_" + dataInfo.createTime;
        dataInfo.editTime = currTime;
        dataInfo.dataCategory = "1007";
        // The user's own address is added as both sender and recipient only when it is non-null
        // and non-empty.
        if (userInfo.email != null && !userInfo.email.equals("")) {
            dataInfo.fromFriendList.add(userInfo.email);
            dataInfo.toFriendList.add(userInfo.email);
        }

        DbDataInfo base = new DbDataInfo();
        dataInfo.initDbDataInfo(base);
        // The path is computed only after initDbDataInfo has filled the base record, since
        // getMailPath reads its category and id.
        base.mailPath = MailManager.getMailPath(userInfo.userid, base);
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(base);
        DBManager.getMarkDataDAO(CommUtils.getContext(), userInfo.userid).addData(dataInfo);
        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(base.dataId);
        BaseWorker.broadcastBuildData(userInfo.userid, base.dataId);
        return dataInfo.dataId;
    }

    public static String editMarkData(MarkDataInfo dataInfo) {

        if (dataInfo == null) {
            CommLog.e("editNote datainfo is null");
            return "";
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        long currTime = System.currentTimeMillis();
        dataInfo.editTime = currTime;

        // Without an id the mark is treated as new, with the same id rule as addMarkData; here the
        // address is added whenever it is non-null.
        if (dataInfo.dataId == null || dataInfo.dataId.isEmpty()) {
            dataInfo.createTime = dataInfo.createTime != 0 ? dataInfo.createTime : currTime;
            dataInfo.dataId = "1007" + "_" + dataInfo.createTime;
            dataInfo.dataCategory = "1007";
            if (userInfo.email != null) {
                dataInfo.fromFriendList.add(userInfo.email);
                dataInfo.toFriendList.add(userInfo.email);
            }
        } else if (dataInfo.toFriendList.isEmpty() && userInfo.email != null) {
                dataInfo.toFriendList = new ArrayList<>();
                dataInfo.toFriendList.add(userInfo.email);
        }



        DbDataInfo base = new DbDataInfo();
        dataInfo.initDbDataInfo(base);
        base.mailPath = MailManager.getMailPath(userInfo.userid, base);
        MailManager.ReNewMailFile(userInfo.userid, base);
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(base);
        DBManager.getMarkDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dataInfo);
        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(base.dataId);
        BaseWorker.broadcastBuildData(userInfo.userid, base.dataId);
        return dataInfo.dataId;
    }

    /**
     * Whatever findDataByMid returns, null included, is passed to onSuccess from inside the task.
     */
    public static void asyncGetMarkDataInfoByMarkId(final ICallBackManager backManager, final String markId) {
        AsyncTaskUtils.execute(new Runnable() {
            public void run() {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                MarkDataInfo dataInfo = DBManager.getMarkDataDAO(CommUtils.getContext(), userInfo.userid).findDataByMid(markId);
                backManager.onSuccess(dataInfo);
            }
        });
    }

    public static void asyncGetMarkDataListByContentId(final ICallBackManager backManager, final String contentId) {
        AsyncTaskUtils.execute(new Runnable() {
            public void run() {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                // The marks are copied into a BaseDataInfo list for the callback; a null or empty
                // lookup yields an empty list, never null.
                ArrayList<BaseDataInfo> result = new ArrayList<>();
                ArrayList<MarkDataInfo> dataInfos = DBManager.getMarkDataDAO(
                        CommUtils.getContext(),
                        userInfo.userid
                ).findDataByDataId(contentId);

                if(dataInfos != null && !dataInfos.isEmpty()){
                    for (MarkDataInfo markDataInfo: dataInfos){
                        result.add(markDataInfo);
                    }
                }

                backManager.onSuccess(result);
            }
        });
    }

    public static void asyncGetMarkIdByContentId(final ICallBackManager iCallBackManager, final String contentId) {

        AsyncTaskUtils.execute(new Runnable() {
            public void run() {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                StringBuilder result = new StringBuilder();
                ArrayList<MarkDataInfo> dataInfos = DBManager.getMarkDataDAO(
                        CommUtils.getContext(),
                        userInfo.userid
                ).findDataByDataId(contentId);

                if(dataInfos != null && !dataInfos.isEmpty()){
                    // The flag puts a comma before every id but the first, so originalIds a, b and
                    // c give "a,b,c". No marks give an empty string.
                    boolean isNeedSeparator = false;
                    for (MarkDataInfo markDataInfo: dataInfos){
                        if (isNeedSeparator) {
                            result.append(",");
                        }else {
                            isNeedSeparator = true;
                        }
                        result.append(markDataInfo.originalId);
                    }
                }



                iCallBackManager.onSuccess(result.toString());
            }
        });

    }

}
