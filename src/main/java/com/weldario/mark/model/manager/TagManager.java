/*
 * Keeps tag data for the current user in step across several stores: the tag list, the per-record
 * data-tag rows, the user-tag rows, and the JSON tags string on each data record. Changes to a
 * record's tags string are saved through DataManager.updateMetaInfo. addDataTag(DbDataInfo)
 * rebuilds one record's data-tag rows by deleting them and inserting one row per tag in its tag
 * list. The current user comes from the "userid" preference or from UserManager, depending on the
 * method. The async methods run on AsyncTaskUtils, and asyncGetAllSearchGroupTag first runs the
 * one-time tagRecovery so older records have data-tag rows before the query.
 */
package com.weldario.mark.model.manager;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataTagInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.UserTagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class TagManager {


    public static void addTag(String tagName) {
        String currUserId = CommUtils.getPreference("userid");
        // Adds tagName to the tag table of the user held in the "userid" preference; what a
        // duplicate name does is up to the DAO.
        DBManager.getTagDAO(CommUtils.getContext(), currUserId).addData(tagName);
    }

    /**
     * Inserts one row linking dataId to tagName, choosing the DAO by the user from UserManager
     * rather than from the preference.
     */
    private static void addDataTag(String dataId, String tagName) {
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        DataTagInfo dataTagInfo = new DataTagInfo();
        dataTagInfo.data_id = dataId;
        dataTagInfo.tag_name = tagName;
        DBManager.getDataTagDAO(CommUtils.getContext(), userInfo.userid)
                .addDataTag(dataTagInfo);
    }

    /**
     * Rebuilds the record's data-tag rows from its tag list: the old rows go first, so a list of
     * [a, c] replacing [a, b] leaves rows only for a and c.
     */
    public static void addDataTag(DbDataInfo dbDataInfo) {
        List<String> tags = dbDataInfo.getTagList();
        deleteDataTagById(dbDataInfo.dataId); //考虑tags被全部删掉的情况

        if (tags == null || tags.size() == 0) {
            return;
        }
        for (String tag : tags) {
            addDataTag(dbDataInfo.dataId, tag);
        }
    }

    /**
     * Replaces the record's whole tags string with tagNames as a JSON array, e.g. [work, home]
     * becomes ["work","home"], then saves it; unlike asyncAddDataTagBatch, existing tags are not
     * kept.
     */
    public static void updateDataTag(String dataId, ArrayList<String> tagNames) {
        //通过dataId获取datebaseinfo
        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
        //写tag
        JSONArray tagarray = new JSONArray(tagNames);
       dbDataInfo.tags = tagarray.toString();
        //update
        DataManager.updateMetaInfo(dbDataInfo);
    }


    //异步批量添加标签
    public static void asyncAddDataTagBatch(final ArrayList<String> dataIds, final ArrayList<String> tagnames, final ICallBack iCallBack) {

        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                // An empty id list or an empty tag list makes the whole batch a no-op, and
                // iCallBack is still called afterwards in either case.
                if (dataIds.size() > 0 && tagnames.size() > 0) {
                    for (String dataId : dataIds) {

                        DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(dataId);
                        List<String> tags = dbDataInfo.getTagList();
                        //判断tags的tag如果一个tag不在dbdatainfo的tags里，就添加进去
                        for (String tagname : tagnames) {
                            // Union that keeps the existing order and appends new names: existing
                            // [a, b] with tagnames [b, c] gives [a, b, c]; a name repeated in
                            // tagnames is added once because the check runs against the growing
                            // list.
                            if (!tags.contains(tagname)) {
                                tags.add(tagname);
                            }
                        }
                        //转换成字符串
                        JSONArray tagarray = new JSONArray(tags);
                        dbDataInfo.tags = tagarray.toString();
                        //update
                        DataManager.updateMetaInfo(dbDataInfo);
                    }
                }
                if (iCallBack != null) {
                    // The callback gets the id list it was given, not the updated records.
                    iCallBack.onSuccess(dataIds);
                }
            }
        });


    }

    /**
     * Stores the pair with userid in the user_name field, in the DAO of the user from the "userid"
     * preference.
     */
    public static void addUserTag(String userid, String tagName) {
        UserTagInfo userTagInfo = new UserTagInfo();
        userTagInfo.user_name = userid;
        userTagInfo.tag_name = tagName;

        String currUserId = CommUtils.getPreference("userid");
        DBManager.getUserTagDAO(CommUtils.getContext(), currUserId).addUserTag(userTagInfo);
    }

    public static void deleteTag(String tagName) {
        DBManager.getTagDAO(CommUtils.getContext(), CommUtils.getPreference("userid")).deleteData(tagName);
    }

    /**
     * Removes only the row pairing this dataId with tagName, whereas deleteDataTagById removes
     * every tag row of a record.
     */
    public static void deleteDataTag(String dataId, String tagName) {
        DataTagInfo dataTagInfo = new DataTagInfo();
        dataTagInfo.data_id = dataId;
        dataTagInfo.tag_name = tagName;

        DBManager.getDataTagDAO(CommUtils.getContext(), CommUtils.getPreference("userid"))
                .deleteData(dataTagInfo);
    }

    public static void deleteDataTagById(String dataId) {
        // A null id skips the delete; any other id removes all data-tag rows of that record.
        if (dataId != null) {
            DBManager.getDataTagDAO(CommUtils.getContext(), CommUtils.getPreference("userid"))
                    .deleteDataById(dataId);
        }
    }


    public static void deleteUserTag(String userid, String tagName) {
        UserTagInfo userTagInfo = new UserTagInfo();
        userTagInfo.user_name = userid;
        userTagInfo.tag_name = tagName;

        DBManager.getUserTagDAO(CommUtils.getContext(), CommUtils.getPreference("userid"))
                .deleteUserTag(userTagInfo);
    }


    public static ArrayList<String> getAllTag() {
        ArrayList<String> taglist = DBManager.getTagDAO(CommUtils.getContext(),
                CommUtils.getPreference("userid")).findDataByAll();
        // Callers always get a list, because a null from the DAO becomes an empty one.
        if (taglist == null) {
            taglist = new ArrayList<String>();
        }

        return taglist;
    }

    private static ArrayList<DataTagInfo> getAllSearchGroupTag(ArrayList<String> categories, boolean withSecret) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // categories and withSecret go straight to the DAO query; getAllGroupTag passes null
        // categories and withSecret true.
        ArrayList<DataTagInfo> dataTagInfoList = DBManager.getDataTagDAO(CommUtils.getContext(), userInfo.userid).findAllGroupDataTag(categories, withSecret);
        return dataTagInfoList;
    }

    public static ArrayList<DataTagInfo> getAllGroupTag() {
        ArrayList<DataTagInfo> dataTagInfoList = getAllSearchGroupTag(null, true);

        HashMap<String, DataTagInfo> dataTagInfoHashMap = new HashMap<String, DataTagInfo>();
        for (DataTagInfo dataTagInfo : dataTagInfoList) {
            dataTagInfoHashMap.put(dataTagInfo.tag_name, dataTagInfo);
        }

        // Returns the list as fetched, in the DAO's order.
        return dataTagInfoList;

    }


    public static void asyncGetAllSearchGroupTag(final ArrayList<String> categories, final boolean withSecret, final ICallBack backManager) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {

                //老版本升级后的恢复
                TagManager.tagRecovery();

                // Runs after tagRecovery on the same background thread, so rows rebuilt there are
                // seen by this query; backManager is called directly, so callers pass a non-null
                // one.
                ArrayList<DataTagInfo> dataTagInfoList = TagManager.getAllSearchGroupTag(categories, withSecret);
                backManager.onSuccess(dataTagInfoList);
            }
        });

    }

    public static ArrayList<UserTagInfo> getAllUserGroupTag() {
        ArrayList<UserTagInfo> userTagInfoArrayList = DBManager.getUserTagDAO(CommUtils.getContext(), CommUtils.getPreference("userid")).findAllGroupTag();
        return userTagInfoArrayList;
    }


    /**
     * One-time rebuild guarded by the "tag_recovery" preference: when it is null or empty the flag
     * is set to "true" and the rebuild runs, and any other value returns at once. The flag is
     * saved before the rebuild, so a rebuild that stops partway is not run again. Both paths
     * return true.
     */
    public static Boolean tagRecovery() {
        //老版本标签恢复
        String tag_recovery = CommUtils.getPreference("tag_recovery");
        if (tag_recovery == null || tag_recovery.isEmpty()) {
            CommUtils.savePreference("tag_recovery", "true");
        } else {
            return true;
        }

        ArrayList<DbDataInfo> dbDataInfoList = DBManager.getDataDAO(CommUtils.getContext(), CommUtils.getPreference
                ("userid")).findDataByNotNullTag();

        // Each record goes through addDataTag, which deletes its rows before inserting, so
        // rerunning replaces rows rather than doubling them.
        for (DbDataInfo dbDataInfo : dbDataInfoList) {
            addDataTag(dbDataInfo);
        }

        return true;
    }

}
