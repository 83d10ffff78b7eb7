/*
 * Works out and stores reminder times for note records, using the device clock and default time
 * zone. calculateNextRemindTime turns a RemindInfo's remindTime and remindFrequency into its next
 * firing time, and registRemind uses it to decide whether to register a wakeup with RemindManager.
 * ProcessRemindInfo recomputes every reminder inside a record's extMetaData, sorts them, and
 * copies the first into the note's own remindInfo and into dbDataInfo.nextTime. mapDataToRemindDb
 * inserts or updates the record in the per-user remind table.
 */
package com.weldario.mark.model.worker;

import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.HintInfo;
import com.weldario.mark.model.entity.RemindInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.HintManager;
import com.weldario.mark.model.manager.RemindManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindWorker {

    /**
     * Recomputes nextRemindTime, then registers a wakeup only when that time is non-zero and not
     * earlier than CommUtils.getLongTime(). A past one-shot reminder (frequency 0) is marked with
     * isAddSystemAlarm = -1; a past repeating one keeps what calculateNextRemindTime set. Always
     * returns true.
     */
    public static Boolean registRemind(UserInfo userInfo, DataInfo dataInfo){

        calculateNextRemindTime(dataInfo.metaDataNewNoteInfo.remindInfo);

        if (dataInfo.metaDataNewNoteInfo.remindInfo.nextRemindTime != 0  && dataInfo.metaDataNewNoteInfo.remindInfo.nextRemindTime >= CommUtils.getLongTime()) {
            RemindManager.registerWakeup(userInfo.userid, dataInfo);
        }
        else if ( dataInfo.metaDataNewNoteInfo.remindInfo.remindFrequency == 0 ) {
            dataInfo.metaDataNewNoteInfo.remindInfo.isAddSystemAlarm = -1;
        }
        return true;
    }

    /**
     * Only categories "1001" and "1002" are handled. False also results from a null parse or from
     * any JSONException, including a metaDataNewNoteInfo that has no remindInfo object.
     */
    public static Boolean ProcessRemindInfo(DbDataInfo dbDataInfo) {

        if (!dbDataInfo.dataCategory.equals("1002") && !dbDataInfo.dataCategory.equals("1001")) {
            return false;
        }

        JSONObject jData = dbDataInfo.parseExtMetaData();
        if (jData == null) {
            return false;
        }
        try {
            ArrayList<RemindInfo> remindInfoArrayList = new ArrayList<RemindInfo>();
            JSONArray remindListArray = new JSONArray();
            if (jData.has("subMetaData") && jData.getJSONObject("subMetaData").has("metaDataRemindInfo")) {
                remindListArray = jData.getJSONObject("subMetaData").getJSONArray("metaDataRemindInfo");
                // Each entry is recomputed against the current clock before sorting, so stale
                // stored nextRemindTime values do not affect the order.
                for (int i = 0; i < remindListArray.length(); i++) {
                    RemindInfo remindInfo = new RemindInfo();
                    remindInfo.parseJSONObject(remindListArray.getJSONObject(i));
                    //根据我们本地的时间，计算出来下次过期时间
                    calculateNextRemindTime(remindInfo);
                    remindInfoArrayList.add(remindInfo);
                }
                //先排序，然后在回写
                RemindManager.sortRemindByTime(remindInfoArrayList);
                // Entries are written back into the same JSONArray by index. The list has exactly
                // as many items as the array, so every slot is overwritten in sorted order.
                for (int j = 0; j < remindInfoArrayList.size(); j++) {
                    remindListArray.put(j, remindInfoArrayList.get(j).buildJSONObject());
                }
                jData.getJSONObject("subMetaData").put("metaDataRemindInfo", remindListArray);
            }

            //处理提醒并且还原字符串
            if (jData.has("subMetaData") && jData.getJSONObject("subMetaData").has("metaDataNewNoteInfo")) {
                JSONObject remindObj = jData.getJSONObject("subMetaData").getJSONObject("metaDataNewNoteInfo").getJSONObject("remindInfo");
                RemindInfo remindInfo = new RemindInfo();
                remindInfo.parseJSONObject(remindObj);

                // With no reminder list, the note's own remindInfo becomes the list's single entry
                // as parsed, without recomputation, and nextTime is left alone. Otherwise the
                // first entry after sorting replaces the note's remindInfo and supplies
                // dbDataInfo.nextTime.
                if (remindInfoArrayList == null || remindInfoArrayList.isEmpty()) {
                    remindListArray.put(remindInfo.buildJSONObject());
                    jData.getJSONObject("subMetaData").put("metaDataRemindInfo", remindListArray);
                } else {
                    RemindInfo remindInfo1 = remindInfoArrayList.get(0);
                    dbDataInfo.nextTime = remindInfo1.nextRemindTime;
                    jData.getJSONObject("subMetaData").getJSONObject("metaDataNewNoteInfo").put("remindInfo", remindInfo1.buildJSONObject());
                }

            }
            dbDataInfo.extMetaData = jData.toString();
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Sets info.nextRemindTime and always returns 0, so the result lives only in info. Frequencies
     * 0 and 5 keep remindTime; 1 repeats daily, 2 weekly on remindDays, 3 monthly on remindDays
     * and 4 yearly. Any other value leaves nextCalendar at the moment of the call. Whenever the
     * result is not after the current time, isAddSystemAlarm is set to -1.
     */
    public static long calculateNextRemindTime(RemindInfo info) {
        Calendar nextCalendar = Calendar.getInstance();//必须赋值下
        Calendar OriCalendar = Calendar.getInstance();
        OriCalendar.setTimeInMillis(info.remindTime);
        long currTimestamp = System.currentTimeMillis();
        ArrayList<Long> next_time_list = new ArrayList<Long>();
        switch (info.remindFrequency) {
            case 0:
            case 5:
                nextCalendar.setTimeInMillis(info.remindTime);
                break;
            // Uses today at remindTime's hour, minute and second, or the same time tomorrow if
            // that has passed. For example, remindTime at 08:30 and now 09:00 gives 08:30
            // tomorrow. DAY_OF_MONTH + 1 rolls into the next month because Calendar is lenient.
            case 1:
                nextCalendar.setTimeInMillis(currTimestamp);
                nextCalendar.set(Calendar.HOUR_OF_DAY,OriCalendar.get(Calendar.HOUR_OF_DAY));
                nextCalendar.set(Calendar.MINUTE,OriCalendar.get(Calendar.MINUTE));
                nextCalendar.set(Calendar.SECOND,OriCalendar.get(Calendar.SECOND));
                nextCalendar.set(Calendar.MILLISECOND,0);
                if (nextCalendar.getTimeInMillis() <= currTimestamp){
                    nextCalendar.set(Calendar.DAY_OF_MONTH, nextCalendar.get(Calendar.DAY_OF_MONTH) + 1);
                }
                break;
            case 2:
                Integer day_of_week;
                // remindDays holds 0-based weekdays (Sunday = 0), hence the -1 here and the +1
                // below against Calendar's 1-based DAY_OF_WEEK. When the list is empty,
                // remindTime's weekday is added to info.remindDays itself, so the caller's object
                // changes.
                if (info.remindDays.isEmpty()){
                    day_of_week = OriCalendar.get(Calendar.DAY_OF_WEEK);
                    info.remindDays.add(day_of_week-1);
                }
                for (Integer i : info.remindDays){
                    Calendar next_time = Calendar.getInstance();
                    next_time.setTimeInMillis(currTimestamp);
                    next_time.set(Calendar.DAY_OF_WEEK,i+1);
                    next_time.set(Calendar.HOUR_OF_DAY,OriCalendar.get(Calendar.HOUR_OF_DAY));
                    next_time.set(Calendar.MINUTE,OriCalendar.get(Calendar.MINUTE));
                    next_time.set(Calendar.SECOND,OriCalendar.get(Calendar.SECOND));
                    next_time.set(Calendar.MILLISECOND,0);

                    // Setting DAY_OF_WEEK lands in the current week, which may already be past; a
                    // week is then added. For example, with now Thursday 10:00 and remindDays {1}
                    // at 09:00, this Monday is past, so the candidate is next Monday 09:00. The
                    // smallest candidate after sorting wins.
                    if (currTimestamp > next_time.getTimeInMillis()){
                        next_time.add(Calendar.DATE, 7);
                    }
                    next_time_list.add(next_time.getTimeInMillis());
                }
                java.util.Collections.sort(next_time_list);
                nextCalendar.setTimeInMillis(next_time_list.get(0));
                break;
            case 3:
                Integer day_of_month;
                // When remindDays is empty, remindTime's day of month is added to info.remindDays.
                if (info.remindDays.isEmpty()){
                    day_of_month = OriCalendar.get(Calendar.DAY_OF_MONTH);
                    CommLog.e("chimu","day of month" + day_of_month);
                    info.remindDays.add(day_of_month);
                }
                for (Integer i : info.remindDays){
                    Calendar next_time = Calendar.getInstance();
                    next_time.setTimeInMillis(currTimestamp);
                    next_time.set(Calendar.DAY_OF_MONTH,i);
                    next_time.set(Calendar.HOUR_OF_DAY,OriCalendar.get(Calendar.HOUR_OF_DAY));
                    next_time.set(Calendar.MINUTE,OriCalendar.get(Calendar.MINUTE));
                    next_time.set(Calendar.SECOND,OriCalendar.get(Calendar.SECOND));
                    next_time.set(Calendar.MILLISECOND,0);
                    // A day beyond the month's length rolls into the next month: 31 set in a
                    // 30-day month reads back as the 1st. Setting it again then lands on the 31st
                    // of that next month.
                    if (next_time.get(Calendar.DAY_OF_MONTH) != i){
                        next_time.set(Calendar.DAY_OF_MONTH,i);
                    }
                    // If this month's date has passed, the month is advanced by one and the day is
                    // set again for the same overflow reason.
                    if (currTimestamp > next_time.getTimeInMillis()){
                        next_time.set(Calendar.MONTH,next_time.get(Calendar.MONTH) + 1);
                        if (next_time.get(Calendar.DAY_OF_MONTH) != i){
                            next_time.set(Calendar.DAY_OF_MONTH,i);
                        }
                    }
                    next_time_list.add(next_time.getTimeInMillis());
                }
                java.util.Collections.sort(next_time_list);
                nextCalendar.setTimeInMillis(next_time_list.get(0));
                break;
            case 4:
                // Uses remindTime's month, date and time of day in the current year.
                nextCalendar.setTimeInMillis(currTimestamp);
                nextCalendar.set(Calendar.MONTH,OriCalendar.get(Calendar.MONTH));
                nextCalendar.set(Calendar.DATE,OriCalendar.get(Calendar.DATE));
                nextCalendar.set(Calendar.HOUR_OF_DAY,OriCalendar.get(Calendar.HOUR_OF_DAY));
                nextCalendar.set(Calendar.MINUTE,OriCalendar.get(Calendar.MINUTE));
                nextCalendar.set(Calendar.SECOND,OriCalendar.get(Calendar.SECOND));
                nextCalendar.set(Calendar.MILLISECOND,0);
                if (nextCalendar.getTimeInMillis() <= currTimestamp){
                    // this year's date has passed, move to next year
                    nextCalendar.set(Calendar.YEAR,nextCalendar.get(Calendar.YEAR)+1);
                    // If the date no longer matches remindTime's day of month after the year
                    // change, the year is advanced by two more.
                    if (nextCalendar.get(Calendar.DAY_OF_MONTH) != OriCalendar.get(Calendar.DAY_OF_MONTH)){
                        nextCalendar.set(Calendar.YEAR,nextCalendar.get(Calendar.YEAR)+2);
                    }
                }
                break;
            default:
                break;
        }
        info.nextRemindTime = nextCalendar.getTimeInMillis();
        // currTimestamp was read after nextCalendar was created. A frequency with no case, whose
        // nextCalendar still holds that creation time, is therefore always marked -1 too.
        if (nextCalendar.getTimeInMillis()  <= currTimestamp){
            info.isAddSystemAlarm = -1;
        }

        CommLog.d("NoteWorker nextRemindTime " + CommUtils.formatDate(info.nextRemindTime, "yyyy-MM-dd HH:mm:ss"));
        return 0;
    }

    /**
     * Upserts the record into the user's remind table, keyed by dataId. Only a newly added record
     * also creates a "NewRemind" hint with status "0". Each branch fetches the DAO again through
     * DBManager.getRemindDAO. Always returns true.
     */
    public static Boolean mapDataToRemindDb(UserInfo userInfo, DbDataInfo dbDataInfo){

        if (DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).findDataById(dbDataInfo.dataId) != null) {
            DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).updateData(dbDataInfo);
        }
        else {
            DBManager.getRemindDAO(CommUtils.getContext(), userInfo.userid).addData(dbDataInfo);
            HintInfo hintInfo = new HintInfo();
            hintInfo.status = "0";
            hintInfo.hintType = "NewRemind";
            HintManager.getInstance().addHint(userInfo, hintInfo);
        }

        return true;
    }

}
