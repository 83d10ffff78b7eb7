/*
 * Gives the app's screens one static entry point for reading and updating a user's stored records,
 * device photos and share links. The asynchronous methods wrap a query in a Runnable for
 * AsyncTaskUtils.execute and hand the result to an ICallBack or ICallBackManager from inside that
 * Runnable. Most synchronous helpers fetch the current user from UserManager, open that user's DAO
 * through DBManager, and pass rows through CacheManager.recoveryDataInfo before returning them.
 * Device photos come from MediaStore and are kept only when their path contains "/DCIM". The class
 * holds no fields, so the only shared state is the current user held by UserManager.
 */
package com.weldario.mark.model.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.CalendarInfo;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.DataTypeInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.PhotoInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.VersionInfo;
import com.weldario.mark.model.worker.BaseWorker;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DataManager {

    /**
     * Ensures a record has a share link. If info.shareUrl is already non-empty, the callback gets
     * "ok" at once with no network call. Otherwise NetManager.shareUrl is asked, and the record's
     * share URL is saved through the user's DAO, before success is reported, only when that call
     * returns true.
     */
    public static void shareUrl(final UserInfo user, final BaseDataInfo info, final ICallBack callBack) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (info.shareUrl == null || info.shareUrl.equals("")) {
                        boolean result = NetManager.shareUrl(user, info);
                        if (result) {
                            DBManager.getDataDAO(CommUtils.getContext(), user.userid).updateShareUrl(info);
                            callBack.onSuccess("ok");
                        } else {
                            // A false result reports user.errorMsg, so the message is whatever the
                            // passed UserInfo holds at that moment.
                            callBack.onFailed(user.errorMsg);
                        }
                    } else {
                        callBack.onSuccess("ok");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callBack.onFailed("分享失败");
                }
            }
        });
    }

    /**
     * Loads device photos for a window of days (see getPhotoList) and passes the list, possibly
     * empty, to onSuccess. There is no failure path.
     */
    public static void asyncGetPhoto(final ICallBackManager backManager, final int jump, final int count) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<PhotoInfo> list = getPhotoList(jump, count);
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 返回 个人的图片
     * @param backManager
     * @param jump
     * @param count
     */
    public static void asyncGetPicture(final ICallBackManager backManager, final int jump, final int count) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Picture rows for the day window from getPictureList are converted into DataInfo
                // objects by CacheManager.recoveryDataInfo before delivery.
                ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(getPictureList(jump, count));
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 按时间分页获取主界面数据
     * @param backManager
     * @param jump 偏移数量
     * @param count 记录数量
     * @param withSecret 是否包含私密数据
     */
    public static void asyncGetData(final Boolean withSecret, final ICallBackManager backManager, final int jump, final int count, final long time) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The home list always uses this fixed set of four category codes, handed to the
                // DAO in the order they are added.
                ArrayList<String> categories = new ArrayList<String>();
                categories.add("1001");
                categories.add("1003");
                categories.add("1002");
                categories.add("1009");

                // time is the upper bound of the range and getDataByLimit fixes the lower bound at
                // 0. Every record up to time is therefore eligible, and jump and count pick the
                // page.
                ArrayList<DataInfo> list = getDataByLimit(withSecret, categories, jump, count, time);
                CommLog.d("list.size " + list.size() + " time " + time);
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 返回日历中选中日期的数据
     * @param categories
     * @param jump
     * @param count
     * @param time
     * @param backManager
     */
    public static void asyncGetDataByCalendar(final Boolean withSecret, final ArrayList<String> categories, final int jump, final int count, final long time, final ICallBackManager backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {

                // Unlike asyncGetData, the categories come from the caller; withSecret and time
                // are passed straight through to getDataByLimit.
                ArrayList<DataInfo> list = getDataByLimit(withSecret, categories, jump, count, time);
                CommLog.d("list.size " + list.size() + " time " + time);
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 返回指定月份的数据
     * @param backManager
     * @param date 年月
     * @param offset
     * @param count
     */
    public static void asyncGetDataByMonth(final ICallBackManager backManager, final String date, final int offset, final int count) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Delegates to getDataByMonth, which always includes private records because it
                // takes no withSecret argument.
                ArrayList<DataInfo> list = getDataByMonth(date,offset, count);
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 按关键字搜索数据
     * @param withSecret
     * @param keyword
     * @param callBack
     */
    public static void asyncGetDataByKeyword(final Boolean withSecret, final String keyword, final ICallBack callBack) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // An empty keyword is rejected before any database work. Otherwise the search
                // always starts at offset 0 and asks for at most 500 rows, so later rows cannot be
                // reached through this method.
                if(keyword.length() == 0) {
                    callBack.onFailed("关键字不能为空");
                } else {
                    LinkedHashMap<String, ArrayList> list = getDataByKeyword(withSecret, keyword, 0, 500);
                    // The map may have no keys when nothing matched; see getDataByKeyword for how
                    // its keys are filled.
                    callBack.onSuccess(list);
                }
            }
        });
    }

    /**
     * 获取日历中各日期的数据类型
     * @param withSecret
     * @param categories
     * @param fromTime
     * @param toTime
     * @param backManager
     */
    public static void asyncGetDataForCalendar(final Boolean withSecret, final ArrayList<String> categories, final long fromTime, final long toTime, final ICallBackManager backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Delivers one CalendarInfo per day that has matching records between fromTime and
                // toTime, as built by getDataForCalendar.
                ArrayList<CalendarInfo> calendarInfoList = getDataForCalendar(withSecret, categories, fromTime, toTime);
                backManager.onSuccess(calendarInfoList);
            }
        });
    }

    /**
     * 按标签分页获取数据
     * @param withSecret
     * @param categories
     * @param tag
     * @param offset
     * @param count
     * @param backManager
     */
    public static void asyncGetDataByTag(final Boolean withSecret, final ArrayList<String> categories, final String tag,
                                         final int offset, final int count, final ICallBackManager backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The current user's id selects which user's DAO is queried.
                UserInfo userInfo = UserManager.getInstance().getUserInfo();

                // Paging is passed as a single "offset,count" string, so offset 20 and count 10
                // become "20,10". Rows are requested in "create_time desc" order and converted by
                // CacheManager.recoveryDataInfo.
                ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).findDataByTagLimit(withSecret, categories, tag, "create_time desc", (offset + "," + count)));
                CommLog.d("list.size " + list.size());
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 获取未分配标签的数据
     * @param backManager
     * @param offset
     * @param count
     */
    public static void asyncGetDataWithNoTag(final ICallBackManager backManager, final int offset, final int count) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                // Uses the same "offset,count" paging string and create_time descending order as
                // asyncGetDataByTag, but the call passes no category or secret filter.
                ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).findDataWithNoTag("create_time desc", (offset + "," + count)));
                CommLog.d("list.size " + list.size());
                backManager.onSuccess(list);
            }
        });
    }

    /**
     * 搜索关键词
     * @param keyword
     * @param offset
     * @param count
     * @return
     */
    private static LinkedHashMap<String, ArrayList> getDataByKeyword(final Boolean withSecret, String keyword, int offset, int count) {
        // A LinkedHashMap keeps keys in insertion order, so callers iterating it see notes,
        // collections, then marks.
        LinkedHashMap<String, ArrayList> resultHash = new LinkedHashMap<String, ArrayList>();

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Only these three category codes are searched, and the switch below routes each hit by
        // the same codes.
        ArrayList<String> categories = new ArrayList<String>();
        categories.add("1001");
        categories.add("1006");
        categories.add("1007");
        ArrayList<DbDataInfo> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findCategoryDataByKeyword(withSecret, categories, keyword, offset, count);

        // When the search finds nothing, the map is returned with no keys at all. When it finds
        // anything, all three keys are present even if some of their lists are empty.
        if (list.isEmpty() == false) {
            ArrayList<FavoriteInfo> collectionlist = new ArrayList<FavoriteInfo>();
            ArrayList<NoteDataInfo> notelist = new ArrayList<NoteDataInfo>();
            ArrayList<MarkDataInfo> marklist = new ArrayList<MarkDataInfo>();
            for (DbDataInfo dbData : list) {
                // Each row goes through CacheManager.recoveryDataInfo before init copies it into a
                // typed object, as on the other read paths.
                CacheManager.recoveryDataInfo(dbData);

                switch (dbData.dataCategory) {
                    case "1006":
                        FavoriteInfo favoriteInfo = new FavoriteInfo();
                        favoriteInfo.init(dbData);
                        collectionlist.add(favoriteInfo);
                        break;
                    case "1007":
                        MarkDataInfo markDataInfo = new MarkDataInfo();
                        markDataInfo.init(dbData);
                        marklist.add(markDataInfo);
                        break;
                    // Any category other than "1006" and "1007", including "1001", becomes a
                    // NoteDataInfo.
                    default:
                        NoteDataInfo noteDataInfo = new NoteDataInfo();
                        noteDataInfo.init(dbData);
                        notelist.add(noteDataInfo);
                }

            }
            resultHash.put("notes", notelist);
            resultHash.put("collections", collectionlist);
            resultHash.put("marks", marklist);
        }
        return resultHash;
    }

    /**
     * 按类型获取有限的数据
     * @param categories
     * @param jump
     * @param count
     * @param time
     * @return
     */
    private static ArrayList<DataInfo> getDataByLimit(Boolean withSecret, ArrayList<String> categories, int jump, int count, long time) {
        // The lower time bound is fixed at 0, so only time limits the range; the raw rows are
        // converted by CacheManager.recoveryDataInfo.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findCategoryDataByTime(withSecret, categories, 0, time, jump, count));
        return list;
    }

    /**
     * Runs the same DAO query as getDataByLimit, but both time bounds come from the caller and the
     * raw DbDataInfo rows are returned without CacheManager conversion.
     */
    public static ArrayList<DbDataInfo> getDbDataByLimit(Boolean withSecret, ArrayList<String> categories, long minTime, long maxTime, int jump, int count) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<DbDataInfo> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findCategoryDataByTime(withSecret, categories, minTime, maxTime, jump, count);
        return list;
    }

    /**
     * 按标签分页获取数据
     * @param withSecret
     * @param categories
     * @param tag
     * @param jump
     * @param count
     * @return
     */
    public static ArrayList<DbDataInfo> getDbDataByTag(final Boolean withSecret, final ArrayList<String> categories, final String tag,
                                         final int jump, final int count) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Runs the same query as asyncGetDataByTag synchronously and returns unconverted rows.
        // jump 0 and count 15 give the paging string "0,15".
        ArrayList<DbDataInfo> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).findDataByTagLimit(withSecret, categories, tag, "create_time desc", (jump + "," + count));
        return list;
    }

    /**
     * 根据日期获取
     * @param maxTime
     * @param categories
     * @return
     */
    public static ArrayList<String> getDataIdsByCalendar(long maxTime, ArrayList<String> categories) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Each getDataIdsBy method calls findDataIds with the same argument slots (notebook id,
        // tag, categories, time and a final int) and passes null or 0 for the filters it does not
        // use. Here only categories and maxTime are set.
        ArrayList<String> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findDataIds(null,null,categories,maxTime,0);
        return list;
    }

    /**
     * 根据笔记本获取
     * @param notebookid
     * @return
     */
    public static ArrayList<String> getDataIdsByNoteBook(String notebookid) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Only the notebook id is given; tag and categories are null and both numeric arguments
        // are 0.
        ArrayList<String> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findDataIds(notebookid,null,null,0,0);
        return list;
    }

    /**
     * 根据类型获取
     * @param categories
     * @return
     */
    public static ArrayList<String> getDataIdsByCategory(ArrayList<String> categories) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Only categories are given, with no notebook, tag or time.
        ArrayList<String> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findDataIds(null,null,categories,0,0);
        return list;
    }

    /**
     * 根据标签获取
     * @param tag
     * @param categories
     * @return
     */
    public static ArrayList<String> getDataIdsByTag(String tag,ArrayList<String> categories) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Tag and categories are given together; the notebook is null and both numeric arguments
        // are 0.
        ArrayList<String> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findDataIds(null,tag,categories,0,0);
        return list;
    }

    /**
     * 获取最新的三张本地拍照图片的信息
     * @return
     */
    public static ArrayList<PhotoInfo> getNewestPhoto() {
        // Collects at most three device images, newest first by DATE_ADDED, whose path contains
        // "/DCIM". Images outside that folder are skipped without counting, so the scan may read
        // many rows before it finds three.
        ArrayList<PhotoInfo> infoList = new ArrayList<PhotoInfo>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = CommUtils.getContext().getContentResolver();

        // A null cursor from ContentResolver.query leads to an empty list rather than an
        // exception.
        Cursor mCursor = mContentResolver.query(mImageUri, null, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");

        if (mCursor != null) {
            int count = 0;
            // This first moveToNext both places the cursor on the first row and detects an empty
            // result. count is still 0 here, so its test only matters in the loop condition.
            if(mCursor.moveToNext() && count != 3) {
                do {
                    String path = mCursor
                            .getString(
                                    mCursor
                                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    long times = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    double latitude = mCursor.getDouble(mCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                    double longitude = mCursor.getDouble(mCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                    // Only paths containing "/DCIM" are kept, and only they advance count toward
                    // the limit of three.
                    if (path.contains("/DCIM")) {
                        PhotoInfo info = new PhotoInfo();
                        info.path = path;
                        info.timestamp = times;
                        info.createTime = PhotoInfo.getCreateTime(info.timestamp);
                        info.latitude = latitude;
                        info.longitude = longitude;
                        infoList.add(info);

                        count++;
                    }
                } while (mCursor.moveToNext() && count != 3);
            }
            // The cursor is closed after the loop, whether three photos were found or the rows ran
            // out.
            mCursor.close();
        }
        return infoList;
    }

    /**
     * 获取本地拍照图片的信息列表
     *
     * @param jump
     * @param count
     * @return
     */
    static ArrayList<PhotoInfo> getPhotoList(int jump, int count) {
        CommLog.d("getPhotoList jump is " + jump + " count is " + count);
        // Builds a window of whole days ending jump days before today. The clock is set to
        // 23:59:59.999 of the current day from CommUtils.getLongTime and moved back jump days for
        // maxT, then back count more days for minT. For example, jump 0 and count 7 give maxT at
        // the end of today and minT at the end of the day seven days earlier, which covers today
        // and the six days before it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(CommUtils.getLongTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.add(Calendar.DATE, -jump);
        long maxT = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, -count);
        long minT = calendar.getTimeInMillis();
        CommLog.d("getPhotoList minT is " + minT + " maxT is " + maxT);
        // Both bounds are divided by 1000 because MediaStore DATE_ADDED holds seconds, while
        // Calendar works in milliseconds.
        ArrayList<PhotoInfo> infoList = getPhoto(minT / 1000, maxT / 1000);

        // Each photo then gets, through markPhoto, the id of the record linked to its path, if
        // there is one.
        markPhoto(infoList);

        return infoList;
    }

    /**
     * 按日期范围获取个人相册中的图片
     * @param jump
     * @param count
     * @return
     */
    static ArrayList<DbDataInfo> getPictureList(int jump, int count) {
        CommLog.d("getAlbum jump is " + jump + " count is " + count);
        // Uses the same day-window arithmetic as getPhotoList, but passes minT and maxT unchanged,
        // in milliseconds, to PictureManager.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(CommUtils.getLongTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.add(Calendar.DATE, -jump);
        long maxT = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, -count);
        long minT = calendar.getTimeInMillis();
        CommLog.d("getAlbum minT is " + minT + " maxT is " + maxT);
        return getPicture(minT, maxT);
    }

    public static ArrayList<DataInfo> getDataByIds(ArrayList<String> dataidList) {
        ArrayList<DbDataInfo> dbDataInfoList = new ArrayList<DbDataInfo>();
        UserManager.getInstance().getUserInfo();
        // Ids that find no row are dropped, so the result can be shorter than dataidList.
        // dbDataInfoList keeps the found rows in input order.
        for(String dataid:dataidList){
            DbDataInfo dbDataInfo = getDbDataInfoById(dataid);
            if(dbDataInfo != null) {
                dbDataInfoList.add(dbDataInfo);
            }
        }
        // All found rows are converted in a single CacheManager.recoveryDataInfo call.
        ArrayList<DataInfo> dataInfoList = CacheManager.recoveryDataInfo(dbDataInfoList);
        return dataInfoList;
    }

    /**
     * Builds a typed record by reflection. The category picks a simple class name in
     * com.weldario.mark.model.entity, the class is created with its no-argument constructor, and
     * its own init(DbDataInfo) is invoked with the row. Returns null when the id is empty or finds
     * no row, or when any reflection step throws, because the catch block swallows every
     * Exception.
     */
    public static BaseDataInfo getDataInfoById(String dataId) {
        DbDataInfo dbDataInfo = getDbDataInfoById(dataId);
        if(dbDataInfo != null) {
            CacheManager.recoveryDataInfo(dbDataInfo);
            String type = getDataTypeByCategory(dbDataInfo.dataCategory);
            if(!type.equals("")) {
                try {
                    Class t = Class.forName("com.weldario.mark.model.entity." + type);
                    // getDeclaredMethod finds only methods declared by that exact class. A class
                    // that inherits init without declaring it throws here, and the method then
                    // returns null.
                    Method method = t.getDeclaredMethod("init", DbDataInfo.class);
                    BaseDataInfo dataInfo1 = (BaseDataInfo) t.newInstance();
                    method.invoke(dataInfo1, dbDataInfo);
                    return dataInfo1;
                } catch (Exception ex) {

                }
            }
        }
        return null;
    }

    /**
     * Applies the same reflective construction as getDataInfoById to each id. An id that fails at
     * any step is skipped rather than stopping the loop, so the result holds only successful
     * records, in input order.
     */
    public static ArrayList<BaseDataInfo> getDataInfoByIds(ArrayList<String> dataidList) {
        ArrayList<BaseDataInfo> dataInfoList = new ArrayList<BaseDataInfo>();
        for(String dataid:dataidList){
            DbDataInfo dbDataInfo = getDbDataInfoById(dataid);
            if(dbDataInfo != null) {
                CacheManager.recoveryDataInfo(dbDataInfo);
                String type = getDataTypeByCategory(dbDataInfo.dataCategory);
                if(!type.equals("")) {
                    try {
                        Class t = Class.forName("com.weldario.mark.model.entity." + type);
                        Method method = t.getDeclaredMethod("init", DbDataInfo.class);
                        BaseDataInfo dataInfo1 = (BaseDataInfo) t.newInstance();
                        method.invoke(dataInfo1, dbDataInfo);
                        dataInfoList.add(dataInfo1);
                    } catch (Exception ex) {

                    }
                }
            }
        }
        return dataInfoList;
    }

    public static String getDataTypeByCategory(String category) {
        // This starting value makes every unlisted code, "1007" for example, map to
        // "NoteDataInfo".
        String type = "NoteDataInfo";
        switch (category) {
            case "1001":
                type = "NoteDataInfo";
                break;
            case "1002":
                type = "NoteDataInfo";
                break;
            case "1003":
                type = "NoteDataInfo";
                break;
            case "1004":
                type = "NoteDataInfo";
                break;
            case "1006":
                type = "FavoriteInfo";
                break;
            case "1009":
                type = "NoteDataInfo";
                break;
            // Code "1010" maps to NoteBookInfo for the reflective loaders. The cases for "1001" to
            // "1004" and "1009" give the same value as the default.
            case "1010":
                type = "NoteBookInfo";
                break;

        }

        return type;
    }

    public static DbDataInfo getDbDataInfoById(String dataid) {
        DbDataInfo dataInfo = null;
        // An empty id returns null without opening the DAO. Otherwise the result is whatever
        // findDataById gives for the current user.
        if (dataid.equals("")) {
            return null;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        dataInfo = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findDataById(dataid);

        return dataInfo;
    }

    /**
     * 检查服务器版本
     * @return
     */
    public static VersionInfo checkVersion() throws IOException {
        // Pass-through to NetManager; an IOException reaches the caller unchanged.
        return NetManager.checkVersion();
    }

    /**
     * 检测版本更新
     * @return
     */
    public static VersionInfo checkUpdate() throws IOException {
        // Same pass-through for the update check, with the same IOException behaviour.
        return NetManager.checkUpdate();
    }

    /**
     * 浏览设备图片
     * @param minT
     * @param maxT
     * @return
     */
    static ArrayList<PhotoInfo> getPhoto(long minT, long maxT) {
        ArrayList<PhotoInfo> infoList = new ArrayList<PhotoInfo>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = CommUtils.getContext().getContentResolver();

        // The selection uses strict inequalities on DATE_ADDED, so an image added at exactly minT
        // or maxT seconds is excluded. Both bounds are concatenated into the selection as numbers
        // with no selection arguments, and rows come newest first.
        Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.DATE_ADDED + " < " + maxT + " and " + MediaStore.Images.Media.DATE_ADDED + " > " + minT,
                null, MediaStore.Images.Media.DATE_ADDED + " desc");

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                String path = mCursor
                        .getString(
                                mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                long times = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                double latitude = mCursor.getDouble(mCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                double longitude = mCursor.getDouble(mCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                // As in getNewestPhoto, only paths containing "/DCIM" are kept, but here every
                // matching row in the range is returned.
                if (path.contains("/DCIM")) {
                    PhotoInfo info = new PhotoInfo();
                    info.path = path;
                    info.timestamp = times;
                    info.createTime = PhotoInfo.getCreateTime(info.timestamp);
                    info.latitude = latitude;
                    info.longitude = longitude;
                    infoList.add(info);
                }
            }
            mCursor.close();
        }
        return infoList;
    }

    /**
     * 浏览个人相册
     * @param minT
     * @param maxT
     * @return
     */
    static ArrayList<DbDataInfo> getPicture(long minT, long maxT) {
        // minT and maxT are milliseconds here, unlike the seconds that getPhoto expects.
        return PictureManager.getPictureByTime(minT, maxT);
    }

    /**
     * 为照片设置对应的数据id
     * @param infoList
     */
    private static void markPhoto(ArrayList<PhotoInfo> infoList) {
        // Sets each PhotoInfo's dataId in place from PictureManager.isMarkPhoto on its path. The
        // list is neither reordered nor filtered.
        int size = infoList.size();
        for (int i = 0; i < size; i++) {
            infoList.get(i).dataId = PictureManager.isMarkPhoto(infoList.get(i).path);
        }
    }

    /**
     * 返回指定月份的数据（包含私密数据）
     * @param date 包含年份和月份
     * @param offset
     * @param count
     * @return
     */
    private static ArrayList<DataInfo> getDataByMonth(String date,int offset,int count){
        // fromTime is what CommUtils.stringToTime returns for date with the pattern "yyyy/MM", and
        // toTime is exactly one calendar month later. A December input therefore rolls into
        // January of the following year through Calendar.add.
        long fromTime = CommUtils.stringToTime(date, "yyyy/MM");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromTime);
        calendar.add(Calendar.MONTH, 1);
        long toTime = calendar.getTimeInMillis();

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        ArrayList<String> categories = new ArrayList<String>();
        categories.add("1001");
        categories.add("1003");
        categories.add("1009");
        // The literal true includes private records unconditionally, and only these three codes
        // are queried.
        ArrayList<DataInfo> list = CacheManager.recoveryDataInfo(DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findCategoryDataByTime(true,categories,fromTime,toTime,offset,count));
        return  list;
    }

    /**
     * 按日期汇总数据类型，供日历显示
     * @param withSecret
     * @param categories
     * @param fromTime
     * @param toTime
     * @return
     */
    private static ArrayList<CalendarInfo> getDataForCalendar(Boolean withSecret, ArrayList<String> categories, long fromTime, long toTime) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        ArrayList<CalendarInfo> calendarInfoList = new ArrayList<CalendarInfo>();
        // The map finds a day's CalendarInfo by its "yyyy-MM-dd" key, while the list keeps the
        // days in the order they first appear in the DAO rows.
        HashMap<String, CalendarInfo> calendarInfoHashMap = new HashMap<String, CalendarInfo>();
        ArrayList<DbDataInfo> list = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
                .findTimeAndCountForCalendar(withSecret, categories, fromTime, toTime);
        for(DbDataInfo dbData : list) {
            String date = CommUtils.formatDate(dbData.createTime, "yyyy-MM-dd");
            CalendarInfo calendarInfo;
            // Each DAO row adds one DataTypeInfo carrying its category to its day, so repeated
            // categories on a day are kept. For example, two rows on one day and one row on
            // another give two CalendarInfo objects holding two entries and one entry.
            if(!calendarInfoHashMap.containsKey(date)) {
                calendarInfo = new CalendarInfo();
                calendarInfoList.add(calendarInfo);
            } else {
                calendarInfo = calendarInfoHashMap.get(date);
            }
            calendarInfo.date = date;

            DataTypeInfo dataTypeInfo = new DataTypeInfo();
            dataTypeInfo.type = dbData.dataCategory;
            calendarInfo.dataTypeInfoList.add(dataTypeInfo);

            calendarInfoHashMap.put(date, calendarInfo);
        }

        return calendarInfoList;
    }

    /**
     * 按类型从数据库获取记录数
     * @param categories
     * @return
     */
    public static int getDataCountByCategory(ArrayList<String> categories) {
        int count = 0;
        // Returns 0 without touching the database when categories is empty or the current user has
        // no id.
        if(!categories.isEmpty()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo.userid != null) {
                count = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).getDataCountByCategory(categories);
            }
        }
        return count;
    }

    /**
     * 获取指定笔记本内数据的数目
     * @param notebookid
     * @return
     */
    public static int getDataCountByNotebookId(String notebookid) {
        int count = 0;
        // Returns 0 for a null or empty notebook id, and when the current user has no id.
        if( notebookid != null && ! notebookid.isEmpty()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if(userInfo.userid != null) {
                count = DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).getDataCountByNotebookid(notebookid);
            }
        }
        return count;
    }

    /**
     * 更新数据的元信息
     * @param dbDataInfo
     */
    public static void updateMetaInfo(DbDataInfo dbDataInfo) {
        // Replaces the stored row first, then adds its tags, deletes any draft with the same
        // dataId, calls SyncManager's syncRecordLite, and last broadcasts the id so the screens
        // refresh. Every step uses the current user's id.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid).replaceData(dbDataInfo);
        //添加标签
        TagManager.addDataTag(dbDataInfo);
        //删除草稿
        DBManager.getDraftDataDao(CommUtils.getContext(), userInfo.userid).deleteData(dbDataInfo.dataId);
        //同步到服务器
        SyncManager.getInstance(userInfo).syncRecordLite(dbDataInfo);
        //刷新界面
        BaseWorker.broadcastManualSyncData(userInfo.userid, dbDataInfo.dataId);
    }

    /**
     * Runs the note, favorite and notebook upgrade steps in this fixed order; the notebook step is
     * given an empty string argument.
     */
    public static void updateDataForNewVersion() {
        //更新note
        NoteManager.archiveNote();
        //更新favorite
        FavoriteManager.archiveFavorite();
        //更新notebook
        NotebookManager.updateNotebookType("");
    }

}
