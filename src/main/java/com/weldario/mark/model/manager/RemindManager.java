/*
 * Manages reminder items for the current user. Each write copies a DataInfo into a DbDataInfo,
 * fills its mail path, stores it in both the general data table and the reminder table, then may
 * schedule an AlarmManager wakeup and send update broadcasts. The status flag isAddSystemAlarm
 * splits reminders into active (0) and expired (-1), and the listing, counting and sorting methods
 * all group by it. Most methods get the user id and email from UserManager. The file also lists
 * local mp3 files from the media store.
 */
package com.weldario.mark.model.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import androidx.annotation.NonNull;

import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.Mp3Info;
import com.weldario.mark.model.entity.RemindInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.BaseWorker;
import com.weldario.mark.model.worker.RemindWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 * 此类的作用：只管理提醒类信息
 */
public class RemindManager {

    /**
     * Counts active reminders by matching the text `"isAddSystemAlarm":0,` inside the stored
     * sub_meta_data JSON string, so the count follows that serialized text rather than a separate
     * column.
     */
    public static int getValidateNumber() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String searchSQL_2 = "sub_meta_data like '%\"isAddSystemAlarm\":0,%'" ;
        int number = DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).countBySelected(searchSQL_2) ;
        return number ;
    }

    /**
     * Counts expired reminders by the same text match with -1. This is the status that the
     * two-argument updateRemind writes and that getInvalidRemind filters on.
     */
    public static int getInvalidateNumber() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String searchSQL_2 = "sub_meta_data like '%\"isAddSystemAlarm\":-1,%'" ;
        int number = DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).countBySelected(searchSQL_2) ;
        return number ;
    }

    /**
     * Saves a reminder to both tables, schedules its alarm and broadcasts the change. An empty or
     * null dataId marks a new item. For a new item the id is "1002_" plus the current millis (e.g.
     * millis 123456 gives "1002_123456"), and createTime and editTime get that same value. A null
     * argument is only logged.
     */
    public static void addRemind(DataInfo datainfo) {

        if (datainfo == null) {
            CommLog.e("addNote datainfo is null");
            return;
        }

        // The user's userid selects the DAOs and the mail path. The email is used only when
        // non-null.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DbDataInfo dataInfo = new DbDataInfo();

        // 新增一个笔记没有指定 ID，所以我们需要自动生成，现在系统使用当前的毫秒数做为ID号
        if (datainfo.dataId == null || datainfo.dataId.isEmpty()) {

            long milliseconds = System.currentTimeMillis(); // 用时间作为ID号	
            // The id prefix matches the category set just below, so the id alone shows that the
            // item is a reminder.
            datainfo.dataId = "1002" + "_" + milliseconds;

            // 如果数据信息的ID号是空，那么可以认为是新增的笔记内容，那么我们需要初始化一系列的内容		
            datainfo.createTime = milliseconds;
            datainfo.editTime = milliseconds; // 初始化时，创建时间与修改时间会是相同的时间
            datainfo.dataCategory = "1002";// REMIND 提醒事项
            // With no email on the user, the sender and recipient fields of a new item stay as
            // they came in.
            if (userInfo.email != null) {
                datainfo.fromFriendList.add(userInfo.email);
                datainfo.toFriendList.add(userInfo.email);
                datainfo.metaDataMessageInfo.fromUser = userInfo.email;
                datainfo.metaDataMessageInfo.toUser = userInfo.email;
            }

        } else {
            if (userInfo.email != null) {
				// For an existing item the recipient list is replaced, so any other recipients are
				// dropped and only the current user remains.
				datainfo.toFriendList = new ArrayList<>();
				datainfo.toFriendList.add(userInfo.email);
			}
        }

        // 设置设备信息
        datainfo.metaDataMessageInfo.deviceInfo = CommUtils.getDeviceInfo();

        // Conversion comes after the id, timestamps and device info are set, so the stored copy
        // carries them.
        dataInfo.iniFromDataInfo(datainfo);

        // The mail path is computed from the converted DbDataInfo, so it must follow
        // iniFromDataInfo.
        dataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dataInfo);

        // 保持枚举里定义所有nextTime, 以便提醒的时候更新本tb的nextTime
        dataInfo.nextTime = datainfo.metaDataNewNoteInfo.remindInfo.nextRemindTime;

        // 更新Data数据库表
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).addData(dataInfo);
        // 更新Remind数据库表
        DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).addData(dataInfo);

        // 通知系统定点进行提醒
        registerWakeup(userInfo.userid, datainfo);

        // 表示有新的笔记产生，这个时候需要服务broadcast消息来更新信息
        BaseWorker.broadcastBuildData(userInfo.userid, datainfo.dataId);

        // 表示更新更新通知信息，通知界面通知信息已经更新
        BaseWorker.broadcastUpdateNotification();
    }

    /**
     * Re-saves an edited reminder. The category is forced to "1002" and editTime is refreshed. The
     * data then goes to a DbDataInfo, where RemindWorker.ProcessRemindInfo recalculates it, and is
     * copied back, so the nextRemindTime read below is the recalculated one. Unlike addRemind,
     * this rewrites the mail file, and it re-registers the alarm only when the item is still
     * active after processing.
     */
    public static void updateRemind(DataInfo datainfo) {

        CommLog.d("updateRemind.......  ");

        if (datainfo == null) {
            CommLog.e("updateRemind datainfo is null");
            return;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DbDataInfo dataInfo = new DbDataInfo();

        // 标志类型
        datainfo.dataCategory = "1002";
        // editTime is set before conversion so both tables store the new edit time.
        datainfo.editTime = System.currentTimeMillis();

        // 设置设备信息
        datainfo.metaDataMessageInfo.deviceInfo = CommUtils.getDeviceInfo();

        dataInfo.iniFromDataInfo(datainfo);
        // 如果是闹钟类型的数据，那么再从新计算一下提醒时间
        RemindWorker.ProcessRemindInfo(dataInfo);
        // 由于处理过的数据可能会出现 JSON META DATA 更新，那么我们需要重新处理JSON
        // 至于mail或者其它附件，应该不会更新的，故而直接赋值进去就可以了
        dataInfo.iniDataInfo(datainfo);

        // The path is taken after the round trip, from the processed DbDataInfo.
        dataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dataInfo);

        // 保持枚举里定义所有nextTime, 以便提醒的时候更新本tb的nextTime
        dataInfo.nextTime = datainfo.metaDataNewNoteInfo.remindInfo.nextRemindTime;
        // 更新Data数据库表
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).updateData(dataInfo);
        // 更新Remind数据库表
        DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).updateData(dataInfo);

        // Rewrites the mail file from the updated record after both tables are written.
        MailManager.ReNewMailFile(userInfo.userid, dataInfo);

        // Only active reminders get a new wakeup. Expired ones (-1) are saved without scheduling.
        if (datainfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == 0) {
            // 通知系统定点进行提醒
            registerWakeup(userInfo.userid, datainfo);
        }

        // 表示有新的笔记产生，这个时候需要服务broadcast消息来更新信息
        BaseWorker.broadcastBuildData(userInfo.userid, datainfo.dataId);

        // 表示更新更新通知信息，通知界面通知信息已经更新
        BaseWorker.broadcastUpdateNotification();
    }

    /**
     * Schedules an RTC_WAKEUP alarm at nextRemindTime, which wakes the device at that wall-clock
     * time. Times earlier than CommUtils.getLongTime() are skipped without notice. The
     * PendingIntent uses remindInfo.requestCode with FLAG_UPDATE_CURRENT, so two reminders that
     * share a request code share one PendingIntent. The later call then overwrites the extras, and
     * because AlarmManager.set replaces an alarm for an equal PendingIntent, only the last one
     * stays scheduled.
     */
    public static void registerWakeup(String userid, DataInfo dataInfo) {
        if (dataInfo.metaDataNewNoteInfo.remindInfo.nextRemindTime >= CommUtils.getLongTime()) {
            // 通知系统定点进行提醒
            AlarmManager am = (AlarmManager) CommUtils.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            // The receiver is chosen by this action string, and the extras below let it find the
            // user and the item.
            intent.setAction("com.weldario.mark.app.REMINDER_ALARM");
            intent.putExtra("userid", userid);
            intent.putExtra("dataId", dataInfo.dataId);
            intent.putExtra("remindTime", dataInfo.metaDataNewNoteInfo.remindInfo.remindTime);
            // Lets the broadcast reach the app even when it is in the stopped state.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent sender = PendingIntent.getBroadcast(CommUtils.getContext(), dataInfo.metaDataNewNoteInfo.remindInfo.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, dataInfo.metaDataNewNoteInfo.remindInfo.nextRemindTime, sender);
        }
    }

    /**
     * Re-serializes metaDataNewNoteInfo into subMetaData so the stored JSON matches the in-memory
     * state, then updates the data table only, not the reminder table. If serialization throws,
     * the old subMetaData is kept and the update still runs. Null input does nothing.
     */
    public static void convertValidate(String userid, DataInfo DataInfo) {
        CommLog.d("convertValidate ....");
        if (DataInfo != null) {
            DataInfo.editTime = System.currentTimeMillis();
            try {
                DataInfo.subMetaData = DataInfo.metaDataNewNoteInfo.buildJSONObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DbDataInfo dbDataInfo = new DbDataInfo();
            dbDataInfo.iniFromDataInfo(DataInfo);
            // 更新Data数据库表
            DBManager.getDataDAO(CommUtils.getContext(), userid).updateData(dbDataInfo);
        }
    }

    /**
     * Sets the reminder's status from its frequency and saves it to both tables. It schedules no
     * alarm itself. Frequency 0 always becomes -1. Frequency 5 stays -1 if it already was -1.
     * Every other case becomes 0 and gets a new nextRemindTime, so frequency 5 with status 0, or
     * frequency 3 with status -1, comes out active. The return value is null when the result is
     * expired, otherwise the same object.
     */
    public static DataInfo updateRemind(String userid, DataInfo DataInfo) {
        CommLog.e("RemindManager", "updateRemind");
        if (DataInfo != null) {

            DataInfo.editTime = System.currentTimeMillis();

            if (DataInfo.metaDataNewNoteInfo.remindInfo.remindFrequency == 0) {
                DataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm = -1;
            } else if (DataInfo.metaDataNewNoteInfo.remindInfo.remindFrequency == 5
                    && DataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == -1) {
                DataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm = -1;
            } else {
                DataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm = 0;

                // 刷新另一组下一次提醒时间字段
                RemindWorker.calculateNextRemindTime(DataInfo.metaDataNewNoteInfo.remindInfo);

            }
            // Serialization comes after the status change so that sub_meta_data, which the count
            // queries match, holds the new status.
            try {
                DataInfo.subMetaData = DataInfo.metaDataNewNoteInfo.buildJSONObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DbDataInfo dbDataInfo = new DbDataInfo();
            dbDataInfo.iniFromDataInfo(DataInfo);
            // 更新Data数据库表
            DBManager.getDataDAO(CommUtils.getContext(), userid).updateData(dbDataInfo);
            // 更新Remind数据库表
            DBManager.getRemindDAO(CommUtils.getContext(), userid).updateData(dbDataInfo);

            // 提醒已失效时不再返回
            if (DataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == -1) {
                DataInfo = null;
            }
        }
        return DataInfo;
    }

    /**
     * Marks the item deleted (isDeleted = 1) and updates both tables and the mail file instead of
     * removing rows. Null input is only logged.
     */
    public static void deleteRemind(DataInfo datainfo) {
        if (datainfo == null) {
            CommLog.e("deleteRemind datainfo is null");
            return;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DbDataInfo dataInfo = new DbDataInfo();

        // 删除笔记本，仅仅需要更新一下数据属性，这个时候同步数据的时候会自动更新服务器数据
        datainfo.isDeleted = 1;

        dataInfo.iniFromDataInfo(datainfo);
        dataInfo.mailPath = MailManager.getMailPath(userInfo.userid, dataInfo);

        // 更新Data数据库表
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).updateData(dataInfo);
        // 更新Remind数据库表
        DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).updateData(dataInfo);

        MailManager.ReNewMailFile(userInfo.userid, dataInfo);

        // 表示有新的笔记产生，这个时候需要服务broadcast消息来更新信息
        BaseWorker.broadcastBuildData(userInfo.userid, datainfo.dataId);

        // 表示更新更新通知信息，通知界面通知信息已经更新
        BaseWorker.broadcastUpdateNotification();
    }

    /**
     * Returns every reminder with the active ones (status 0) first, in ascending next_time order
     * from the query. All the rest follow, sorted by remindTime descending; for example
     * remindTimes 100, 300, 200 come out as 300, 200, 100.
     */
    public static ArrayList<DataInfo> getAllRemind() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        ArrayList<DataInfo> usingRemindList = new ArrayList<DataInfo>();
        ArrayList<DataInfo> unusingRemindList = new ArrayList<DataInfo>();
        ArrayList<DataInfo> remindList = CacheManager.recoveryDataInfo(DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findDataByAll(
                "next_time" + " asc"));
        for (DataInfo datainfo : remindList) {
            // Any status other than 0, not just -1, goes to the second group.
            if (datainfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == 0) {
                usingRemindList.add(datainfo);
            } else {
                unusingRemindList.add(datainfo);
            }
        }
        sortRemindListByTime(unusingRemindList);
        usingRemindList.addAll(unusingRemindList);
        return usingRemindList;
    }

    /**
     * Returns only active reminders (status 0), in the order the DAO returns for the "next_time"
     * order string.
     */
    public static ArrayList<DataInfo> getValidRemind() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<DataInfo> RemindList = new ArrayList<DataInfo>();

        ArrayList<DataInfo> remindList = CacheManager.recoveryDataInfo(DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findDataByAll(
                "next_time"));

        for (DataInfo datainfo : remindList) {
            if (datainfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == 0) {
                RemindList.add(datainfo);
            }
        }
        return RemindList;
    }

    /**
     * Returns only expired reminders (-1), newest next_time first. Items with any other status
     * show up in getAllRemind but in neither this list nor getValidRemind.
     */
    public static ArrayList<DataInfo> getInvalidRemind() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<DataInfo> invalidRemindList = new ArrayList<DataInfo>();

        ArrayList<DataInfo> remindList = CacheManager.recoveryDataInfo(DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findDataByAll(
                "next_time" + " desc"));
        for (DataInfo datainfo : remindList) {
            if (datainfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm == -1) {
                invalidRemindList.add(datainfo);
            }
        }
        return invalidRemindList;
    }

    /**
     * Returns true when the recipient list is null or empty, or when it contains the user's email.
     * For example, [a, me] gives true, [] gives true and [a] gives false.
     */
    @NonNull
    public static Boolean isRemindMe(DataInfo dataInfo) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<String> toFriendList = dataInfo.toFriendList;
        if (toFriendList != null && !toFriendList.isEmpty()) {
            for (String mailto : toFriendList) {
                if (mailto.equals(userInfo.email)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one recipient differs from the user's email. A null or empty list
     * gives false. For example, [me, b] gives true at b and [me] gives false.
     */
    @NonNull
    public static Boolean isRemindOther(DataInfo dataInfo) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<String> toFriendList = dataInfo.toFriendList;
        if (toFriendList != null && !toFriendList.isEmpty()) {
            for (String mailto : toFriendList) {
                if (!mailto.equals(userInfo.email)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Looks the id up in the reminder table only and copies a found row into a new DataInfo.
     * Returns null when there is no row.
     */
    public static DataInfo searchRemind(String dataId) {
        DataInfo datainfo = null;
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DbDataInfo dataInfo = DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findDataById(dataId);
        if (dataInfo == null) {
            datainfo = null;
        } else {
            datainfo = new DataInfo();
            dataInfo.iniDataInfo(datainfo);
        }
        return datainfo;
    }

    /**
     * Returns the DAO's findRemindByNextTime result unchanged.
     */
    public static DataInfo getNewestRemind() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        return DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findRemindByNextTime();
    }

    /**
     * 获取SDCard上的Mp3信息
     */
    public static ArrayList<Mp3Info> getMp3Infos() {
        // Queries all external audio entries with every column (null projection), ordered by the
        // media store's default sort order.
        Cursor cursor = CommUtils.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // 系统多媒体信息库
                null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER // 按照Title来排序
        );

        ArrayList<Mp3Info> mp3Infos = new ArrayList<Mp3Info>();
        // The cursor starts before the first row and is advanced once per pass, so the loop visits
        // each of the getCount rows exactly once.
        for (int i = 0; i < cursor.getCount(); i++) {
            Mp3Info mp3Info = new Mp3Info();
            cursor.moveToNext();
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)); // 音乐id
            String title = cursor.getString((cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))); // 音乐标题
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)); // 艺术家
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)); // 时长
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)); // 文件大小
            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)); // 文件路径
            int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)); // 是否为音乐
            // Keeps only paths ending in ".mp3" in any case, so "Song.MP3" passes, and only
            // entries whose IS_MUSIC is nonzero. The Mp3Info built for a skipped row is discarded.
            if (url.toLowerCase().endsWith(".mp3") && isMusic != 0) // 只把.mp3文件添加进去
            {
                mp3Info.id = id;
                mp3Info.title = title;
                mp3Info.artist = artist;
                mp3Info.duration = duration;
                mp3Info.size = size;
                mp3Info.url = url;
                mp3Infos.add(mp3Info);
            }
        }
        return mp3Infos;
    }

    /**
     * Sorts in place and returns the same list. The comparator returns 1 when lhs has the smaller
     * remindTime, so later times come first, and it returns -1 for equal times.
     */
    private static ArrayList<DataInfo> sortRemindListByTime(ArrayList<DataInfo> RemindList) {
        Collections.sort(RemindList, new Comparator<DataInfo>() {

            @Override
            public int compare(DataInfo lhs, DataInfo rhs) {
                int result = -1;
                if (lhs.metaDataNewNoteInfo.remindInfo.remindTime < rhs.metaDataNewNoteInfo.remindInfo.remindTime)
                    result = 1;
                else
                    result = -1;
                return result;
            }
        });
        return RemindList;
    }

    /**
     * Sorts the item's RemindInfo list in place and returns it. The comparator's first argument is
     * named rhs. Tracing with first = a and second = b: a active and b expired gives -1, so active
     * entries go first. Two expired entries are ordered by nextRemindTime descending, and two
     * entries with the same status are ordered ascending. For example, active 50, 20 with expired
     * 10, 40 gives 20, 50, 40, 10. The pair a expired, b active returns 0.
     */
    public static ArrayList<RemindInfo> sortRemindInfoByTime(DataInfo dataInfo) {
        Collections.sort(dataInfo.metaDataNewRemindInfo, new Comparator<RemindInfo>() {

            @Override
            public int compare(RemindInfo rhs, RemindInfo lhs) {
                int result = -1;
                result = (lhs.isAddSystemAlarm == -1 && rhs.isAddSystemAlarm == 0) ? -1 : 1;
                // 当两个提醒都适用，按时间从小到大排序
                if (result != -1) {
                    if (lhs.isAddSystemAlarm == -1 && rhs.isAddSystemAlarm == -1) {
                        result = (lhs.nextRemindTime >= rhs.nextRemindTime) ? 1 : -1;
                    } else if (lhs.isAddSystemAlarm == rhs.isAddSystemAlarm) {

                        result = (lhs.nextRemindTime <= rhs.nextRemindTime) ? 1 : -1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
        });

        return dataInfo.metaDataNewRemindInfo;
    }

    /**
     * 按时间排序
     */
    public static ArrayList<RemindInfo> sortRemindByTime(ArrayList<RemindInfo> dataInfo) {
        // Applies the same comparator as sortRemindInfoByTime to the given list, in place.
        Collections.sort(dataInfo, new Comparator<RemindInfo>() {
            @Override
            public int compare(RemindInfo rhs, RemindInfo lhs) {
                int result = -1;
                result = (lhs.isAddSystemAlarm == -1 && rhs.isAddSystemAlarm == 0) ? -1 : 1;

                // 当两个提醒都适用，按时间从小到大排序
                if (result != -1) {
                    if (lhs.isAddSystemAlarm == -1 && rhs.isAddSystemAlarm == -1) {
                        result = (lhs.nextRemindTime >= rhs.nextRemindTime) ? 1 : -1;
                    } else if (lhs.isAddSystemAlarm == rhs.isAddSystemAlarm) {
                        result = (lhs.nextRemindTime <= rhs.nextRemindTime) ? 1 : -1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
        });

        return dataInfo;
    }

    /**
     * Removes the time entry at position only when position is below the list size, then saves
     * through the one-argument updateRemind, which recalculates the reminder and may re-register
     * its alarm.
     */
    public static void deleteRemindItemTime(String userid, DataInfo dataInfo, int position) {
        if (dataInfo != null && dataInfo.metaDataNewRemindInfo.size() > position) {
            dataInfo.metaDataNewRemindInfo.remove(position);
            updateRemind(dataInfo);
        }
    }

    /**
     * Recalculates the reminder through the same DbDataInfo round trip as updateRemind and writes
     * both tables. It does not change category, editTime, device info or the mail file, sets no
     * alarm and sends no broadcast.
     */
    public static void updateRemindNexttime(DataInfo dataInfo) {
        if (dataInfo != null) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            DbDataInfo dbDataInfo = new DbDataInfo();
            dbDataInfo.iniFromDataInfo(dataInfo);
            // 如果是闹钟类型的数据，那么再从新计算一下提醒时间
            RemindWorker.ProcessRemindInfo(dbDataInfo);
            dbDataInfo.iniDataInfo(dataInfo);

            // 更新Data数据库表
            DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).updateData(dbDataInfo);
            // 更新Remind数据库表
            DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).updateData(dbDataInfo);
        }

    }

    /**
     * Acts only on items whose category is "1001". It switches them to "1002", updates the data
     * table and calls replaceData rather than updateData on the reminder table. Items in other
     * categories are left as they are.
     */
    public static void updateRemindCategory(DataInfo dataInfo) {
        if (dataInfo != null && "1001".equals(dataInfo.dataCategory)) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            dataInfo.dataCategory = "1002";
            DbDataInfo dbDataInfo = new DbDataInfo();
            dbDataInfo.iniFromDataInfo(dataInfo);
            // 更新Data数据库表
            DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).updateData(dbDataInfo);
            // 更新Remind数据库表
            DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
        }
    }
}
