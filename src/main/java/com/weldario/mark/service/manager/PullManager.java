/*
 * Downloads a user's pending server changes into the local store. doPullData first asks the server
 * for version entries and queues them in the pull table, then reads that table back with category
 * 1010 items first and hands each entry to pullSingleData. An "a" entry receives a mail into a
 * file and maps it into the database, while a "d" entry deletes the local file and every row tied
 * to the data id. A pull row is removed once handled, or after repeated failures, and the version
 * is refreshed through VersionManager. Progress is broadcast per item, and the last counts stay in
 * fields so endPullDataBroadCast can report them after the run.
 */
package com.weldario.mark.service.manager;

import android.content.Context;
import android.content.Intent;

import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.mail.MailConfig;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.LocalLogManager;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.PullInfo;
import com.weldario.mark.model.entity.ReturnInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.service.common.ServiceContextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PullManager {

    private Context context;
    private UserInfo userInfo;
    private MailManager mailManager;
    private VersionManager versionManager;

    /**
     * True only while pullSingleData handles one entry; it is reset after each entry, so between
     * entries of a doPullData run it reads false.
     */
    public Boolean isPulling = false;   // 正在拉取数据标志
    /**
     * Total and 1-based index of the item reached, written in the doPullData loop and read by
     * endPullDataBroadCast; a run with an empty list leaves the previous values in place.
     */
    private int dataCount;
    private int dataI;

    public PullManager(Context ctx, UserInfo u) {
        context = ctx;
        userInfo = u;
        mailManager = new MailManager(u);
        versionManager = new VersionManager(u);
    }

    /**
     * 下载单条数据以及通过数以及版本管理
     */
    public void pullSingleData(PullInfo i) {
        // A fresh mail config is built for every entry. Any operate code other than "a" or "d"
        // leaves the pull row untouched, so it is read again on the next run.
        isPulling = true;
        UserMailConfig mailConfig = new UserMailConfig(userInfo.getMailUserInfo());
        String operate = i.operate;
        if ("a".equals(operate)) {
            pullAddData(mailConfig, i);
        } else if ("d".equals(operate)) {
            pullDeleteData(i);
        }
        isPulling = false;
    }

    /**
     * 执行收取数据
     */
    public ReturnInfo doPullData() {
        // Result codes: -101 without internet, 201 while an entry is mid-pull, -202 with the user
        // id when the version check ends in the "112" error, otherwise 200 after the loop, even
        // when single entries failed.
        ReturnInfo returnInfo;
        if (!canDoPullData()) {
            returnInfo = new ReturnInfo(-101, "没有联网");
        } else if (isPulling) {
            returnInfo = new ReturnInfo(201);
        } else {
            try {
                checkPullVersionFromNet();                    // 检查版本更新（从网络查询并将更新加入PULLDB）
            } catch (Exception e) {
                // Any other exception from the version check is ignored here, and the entries
                // already in the pull table are still processed.
                if (e.getMessage().equals("112")) {
                    //中央账号密码错误
                    returnInfo = new ReturnInfo(-202, userInfo.userid);
                    return returnInfo;
                }
            }

            int current_num = 1;
            ArrayList<PullInfo> list = getDbPullDataList();
            for (PullInfo i : list) {
                /**
                 * 在此发送正在拉取广播
                 */
                Intent intentBrod = new Intent();
                intentBrod.setAction("com.weldario.mark.service.data_pull");
                intentBrod.putExtra("pull_status", 201);
                intentBrod.putExtra("pull_dataid", i.dataId);
                intentBrod.putExtra("pull_current_num", current_num);
                intentBrod.putExtra("pull_total_num", list.size());
                dataCount = list.size();
                dataI = current_num;
                context.sendBroadcast(intentBrod);
                CommLog.e("doPullData: 共:" + dataCount + "个;  当前第" + dataI + "个,ID:" + i.dataId);
                /**
                 * 拉取单个笔记数据
                 */
                pullSingleData(i);
                // Each entry is followed by a 200 ms pause; the extra 500 ms below fires only
                // after item 5, as 5 is the only multiple of 5 below 10.
                CommUtils.SleepMsec(200);
                /**
                 * 当同步数据量比较大时,阻塞以下
                 */
                if (current_num % 5 == 0 && current_num < 10) {
                    CommUtils.SleepMsec(500);
                }
                current_num++;
            }
            returnInfo = new ReturnInfo(200);
        }
        return returnInfo;
    }

    /**
     * 是否可以推拉数据（在Wifi下）
     */
    public Boolean canDoAutoPullData() {
        // Wifi-only check for automatic pulls; doPullData itself only uses canDoPullData.
        return ServiceContextUtils.hasInternet() && ServiceContextUtils.isWifi(context);
    }

    /**
     * 只要能联网则拉取数据
     */
    public Boolean canDoPullData() {
        return ServiceContextUtils.hasInternet();
    }


    /**
     * 获取拉取列表
     */
    public ArrayList<PullInfo> getDbPullDataList() {
        ArrayList<PullInfo> list = new ArrayList<PullInfo>();

        // Collections.sort is stable, so rows keep their table order within the 1010 group and
        // within the rest.
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        list = dbManager.getPullDAO(userInfo.userid).findDataByAll();
        Collections.sort(list, (Comparator) new sortByNotebook());

        return list;
    }

    /**
     * Compares on one key: category "1010" from getCategoryIdBydataId sorts before all others, and
     * any other pair compares equal. Example: categories 2000, 1010, 3000 become 1010, 2000, 3000.
     */
    private class sortByNotebook implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            //分类为1010的数据排在前面
            PullInfo s1 = (PullInfo) o1;
            PullInfo s2 = (PullInfo) o2;

            boolean first1 = s1.getCategoryIdBydataId().equals("1010");
            boolean first2 = s2.getCategoryIdBydataId().equals("1010");
            if (first1 && first2) {
                return 0;
            } else if (first2) {
                return 1;
            } else if (first1) {
                return -1;
            } else {
                return 0;
            }

        }
    }

    /**
     * 拉取新增或更新的单条数据
     */
    Boolean pullAddData(MailConfig mailConfig, PullInfo i) {
        // Returns false only when the entry has no folder, after dropping its pull row; every
        // other path returns true, whether or not the mail was stored.
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        if (i.folder == null || i.folder.equals("")) {
            // 没有对应目录，直接删除拉取记录
            dbManager.getPullDAO(userInfo.userid).deleteData(i.dataId);
            return false;
        }
        // 普通拉取
        String folder = i.folder;
        String filePath = FileAccessor.getInstance(this.userInfo.userid).convertFilePath(i.dataId);

        Boolean pullflag = true;
        // Only a file that exists after receiving is mapped into the database; the pull row is
        // deleted and the version refreshed just when that mapping succeeds.
        File file = mailManager.receiveMailToFileByDataId(folder, i.dataId, filePath, mailConfig);
        if (file != null && file.exists()) {
            if (mailManager.mapMailToSQL(dbManager, file, mailConfig)) { // 将邮件内容转储到本地数据库
                dbManager.getPullDAO(userInfo.userid).deleteData(i.dataId); // 成功之后清掉拉取表中对应数据
                versionManager.freshVersion(dbManager, i); // 更新版本
                pullflag = false;
            } else {
                CommLog.d("服务器邮件不存在,稍后重试");
            }
        }
        // Reached when no file arrived or mapping failed. The stored error count rises from 0 to
        // 1, 2 and 3 on the first three failures while the row stays for retry; at the fourth
        // failure the count is 3, so the row is deleted, and the version is still refreshed if a
        // file had been received.
        if (pullflag) {
            // 失败3次之后删除
            int pullErrorCount = dbManager.getPullDAO(userInfo.userid).getErrorCount(i.dataId);
            if (pullErrorCount < 3) {
                CommLog.d("服务器邮件不存在,稍后重试");
                dbManager.getPullDAO(userInfo.userid).updateErrorCount(i.dataId, pullErrorCount + 1);
            } else {
                CommLog.d("服务器邮件不存在，重试次数已满，删除下拉记录");
                dbManager.getPullDAO(userInfo.userid).deleteData(i.dataId);
                if (file != null && file.exists()) {
                    versionManager.freshVersion(dbManager, i); // 更新版本
                }
            }
        }
        return true;
    }

    Boolean pullDeleteData(PullInfo i) {
        DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;
        // The mail file is removed first, while its path can still be read from the data row
        // deleted below.
        String mailPath = dbManager.getDataDAO(userInfo.userid).findMailPathById(i.dataId);
        if (mailPath != null) {
            File mailFile = new File(mailPath);
            if (mailFile.exists()) {
                FileUtils.deleteFile(mailFile);
            }
        }

        // 删除数据库记录
        dbManager.getDataDAO(userInfo.userid).deleteData(i.dataId);
        // Along with the data row, the id is cleared from the friend data, notebook, remind, pull
        // and sync tables, so a pending local sync for the same id is dropped too.
        dbManager.getFriendDataDAO(userInfo.userid).deleteData(i.dataId);
        dbManager.getNoteBookDAO(userInfo.userid).deleteData(i.dataId);
        dbManager.getRemindDAO(userInfo.userid).deleteData(i.dataId);
        dbManager.getPullDAO(userInfo.userid).deleteData(i.dataId);
        dbManager.getSyncDAO(userInfo.userid).deleteData(i.dataId);
        versionManager.freshVersion(dbManager, i);
        return true;

    }

    /**
     * 查询版本
     */
    public Boolean checkPullVersionFromNet() throws Exception {
        // Returns false without contacting the server when offline. checkoutOldData runs in both
        // branches with u.minVersion; only when the held user's minVersion is nonzero are entries
        // from u.maxVersion also queued. Exceptions reach the caller unchanged.
        Boolean flag;
        if (ServiceContextUtils.hasInternet()) {
            DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;

            flag = true;
            UserInfo u = versionManager.getVersion(dbManager);
            try {
                // 最小版本为0时只取旧数据
                if (userInfo.minVersion == 0)
                    checkoutOldData(dbManager, u.minVersion);
                else {
                    checkoutOldData(dbManager, u.minVersion);
                    checkoutNewData(dbManager, u.maxVersion);
                }
            } catch (Exception e) {
                throw e;
            }
        } else {
            flag = false;
            CommLog.d("no network no pull....");
        }

        return flag;
    }

    /**
     * 从服务器取到旧数据的版本号
     *
     * @throws IOException 用户被清空时
     */
    public void checkoutOldData(DBManager dbManager,long maxVersion) throws IOException {
        // A server IOException with message "2400" removes the local user and logs it out, then
        // rethrows as "112", which doPullData turns into -202; other IOExceptions and any other
        // exception are swallowed.
        try {
            ArrayList<PullInfo> list = new ArrayList<PullInfo>();
            list = NetManager.checkoutOldData(userInfo, maxVersion);
            dbManager.getPullDAO(userInfo.userid).addBatchData(list);
        } catch (IOException ioe){
            if (ioe.getMessage().equals("2400")){
                //用户被清空，退出登录
                //清空本地用户信息
                dbManager.getUserDAO(userInfo.userid).deleteUser();
                UserManager.getInstance().userLogout(userInfo.userid);
                throw new IOException("112");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * 从服务器取到新数据的版本号
     */
    public void checkoutNewData(DBManager dbManager,long maxVersion) {
        // Queues newer entries the same way, but any IOException is only printed, so there is no
        // logout path here.
        try {
            ArrayList<PullInfo> list = new ArrayList<PullInfo>();
            list = NetManager.checkoutNewData(userInfo, maxVersion);
            dbManager.getPullDAO(userInfo.userid).addBatchData(list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从服务器取到该邮件所在目录
     */
    public PullInfo getPullInfoBySubject(String subject) {
        // On IOException the empty PullInfo is returned with its version left at its default; only
        // a successful lookup sets version to -1.
        PullInfo pullInfo = new PullInfo();
        try {
            pullInfo = NetManager.getMailFolder(userInfo, subject);
            pullInfo.version = -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pullInfo;
    }

    public void endPullDataBroadCast(ReturnInfo returnInfo) {
        //在此发送拉取结束广播
        Intent intentBrod = new Intent();
        intentBrod.setAction("com.weldario.mark.service.data_pull");
        intentBrod.putExtra("pull_status", returnInfo.msgId);
        intentBrod.putExtra("pull_msg", returnInfo.msg);
        intentBrod.putExtra("pull_total_num", dataCount);
        intentBrod.putExtra("pull_current_num", dataI);
        context.sendBroadcast(intentBrod);
    }


    /**
     * Fetches the full server list from version 0, collects server and local data ids, and writes
     * both listDiff results, server against local and local against server, to checkData.dat in
     * the log folder only when either is non-empty. An empty server list or any IOException ends
     * without writing.
     */
    public void compareVersionWithLocal(){
        try{
            ArrayList<PullInfo> list = new ArrayList<PullInfo>();
            list = NetManager.checkoutOldData(userInfo, 0);
            if (list!=null && !list.isEmpty()) {
                Boolean diffs = false;
                String logstr = CommUtils.formatDate(System.currentTimeMillis(),"yyyy/MM/dd hh:mm") + "\n";
                logstr += userInfo.email + "\n";
                DBManager dbManager = UserManager.getInstance().getUserInstance(userInfo.userid).dbManager;

                //检查数据库
                ArrayList<DbDataInfo> dataList = dbManager.getDataDAO(userInfo.userid).findDataByAll();

                ArrayList<String> serverList = new ArrayList<String>();
                ArrayList<String> localList = new ArrayList<String>();

                for (PullInfo pullInfo : list){
                    serverList.add(pullInfo.dataId);
                }

                if (!dataList.isEmpty()){
                    for (DbDataInfo dbDataInfo : dataList){
                        localList.add(dbDataInfo.dataId);
                    }
                }

                List<String> listServer = CommUtils.listDiff(serverList,localList);
                if (!listServer.isEmpty()){
                    //查询服务器的拉取列表
                    logstr += "check server pull data:\n";
                    diffs = true;
                    for (String dataId:listServer){
                        logstr += "dataid: " + dataId + "\t operate:" + "\n";
                    }
                }

                List<String> listLocal = CommUtils.listDiff(localList,serverList);
                if (!listLocal.isEmpty()){
                    logstr += "\ncheck local data:\n";
                    diffs = true;
                    for (String dataId:listLocal){
                        logstr += "dataid: " + dataId + "\n";
                    }
                }
                if (diffs){
                    File logfile = new File(LocalLogManager.getLogPath(), "checkData.dat");
                    FileUtils.saveContentToFile(logstr,logfile);
                }


            }

        }catch (IOException ex){

        }
    }
}
