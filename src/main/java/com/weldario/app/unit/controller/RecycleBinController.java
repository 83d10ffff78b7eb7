/*
 * Runs the recycle-bin screen. initData fetches all trash items through TrashManager and posts
 * them to the main handler as GET_TRASH_DATA_INFO. The handler copies them into mList, switches
 * between the list and the empty page, and has parseDataInfo sort them by category code into the
 * parallel group/child lists. parseDataInfo then posts PARSE_DATA_INFO_SUCCESS, which feeds the
 * adapter and expands every group. Child clicks and select-all fill tempOperateDataInfo, which
 * turns the bottom actions on or off. Each action button sets mDialogMode before showing a
 * confirmation dialog, and that dialog's positive button acts on the mode and clears the
 * selection.
 */
package com.weldario.app.unit.controller;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.RecycleBinActivity;
import com.weldario.app.unit.adapter.RecycleBinAdapter;
import com.weldario.app.unit.entity.TrashModel;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.manager.TrashManager;

import java.util.ArrayList;

/**
 * Function：回收站
 **/
public class RecycleBinController extends BaseController{

    private static final int PAGE_SIZE = 5;

    /**
     * Handler code that parseDataInfo posts to this same handler once group and child have been
     * rebuilt.
     */
    private static final int PARSE_DATA_INFO_SUCCESS = 999;

    /**
     * Values of mDialogMode. They must be compile-time constants because onPositive switches on
     * them as case labels.
     */
    private static final String RECOVER = "recover";                              // 弹窗状态：恢复
    private static final String DELETE = "delete";                                // 弹窗状态：删除
    private static final String CLEARALL = "clearAll";                           // 弹窗状态：清空
    public static boolean should_load_data_again = false;

    /**
     * State codes read by changeViewByState.
     */
    private static final int REFRESHING = 0;
    private static final int REF_SUCCESS = 1;
    private static final int REF_ERROR = -1;

    private View no_content_layout;
    private int mCurPageNum = 0;
    private RecycleBinActivity mActivity;
    /**
     * Keeps its own identity: each load clears it and copies in the received elements, rather than
     * replacing the reference.
     */
    private ArrayList<DataInfo> mList = new ArrayList<>();                                            // 页面数据源
    private ArrayList<DataInfo> mListTemp = new ArrayList<>();                                        // 临时存储数据
    /**
     * group and child are parallel lists: group.get(i) labels the items in child.get(i).
     * parseDataInfo keeps them the same length and order.
     */
    private ArrayList<String> group = new ArrayList<>();
    private ArrayList<ArrayList<TrashModel>> child = new ArrayList<>();
    private RecycleBinAdapter mAdapter;
    /**
     * Handler code for the result of TrashManager.asyncGetAllTrashData; msg.obj carries the list.
     */
    private static final int GET_TRASH_DATA_INFO = 3320;
    /**
     * Holds the DataInfo objects currently ticked. dataDelete and dataRecover read only their
     * dataId values.
     */
    private ArrayList<DataInfo> tempOperateDataInfo = new ArrayList<>();      // 当前状态下即将被操作的项
    /**
     * True when the last select-all press selected everything. It flips on each press, and child
     * clicks do not change it.
     */
    private boolean selectAll = false;                                       // 全选
    private MaterialDialog dialog;
    /**
     * 当前状态
     */
    private String mDialogMode = RECOVER;

    public RecycleBinController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        // currAct must be a RecycleBinActivity, or this cast throws ClassCastException.
        mActivity = (RecycleBinActivity) currAct;
        mAdapter = new RecycleBinAdapter(mActivity);
        mActivity.mLvContainer.setAdapter(mAdapter);
        initData();
    }

    @Override
    protected void initData() {
        // The result is not handled here. It is posted through mainHandler, so lists and views
        // change only in processMainHandleMessage. msg[0] must be an ArrayList<DataInfo>, because
        // that is how it is cast there. If mainHandler is null, the result is dropped.
        TrashManager.asyncGetAllTrashData(new ICallBackManager() {
            @Override
            public void onSuccess(Object... msg) {
                if (mainHandler != null) {
                    Message msg2 = mainHandler.obtainMessage();
                    msg2.what = GET_TRASH_DATA_INFO;
                    msg2.obj = msg[0];
                    mainHandler.sendMessage(msg2);
                }
            }
        });
    }

    @Override
    protected void initEventListener() {
        // Both actions start disabled and stay so until at least one item is selected.
        mActivity.tv_data_recover.setClickable(false);
        mActivity.tv_data_goodbye.setClickable(false);
        mActivity.mLvContainer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The positions index straight into child, so child must match the data last given
                // to the adapter.
                TrashModel trashModel = child.get(groupPosition).get(childPosition);
                trashModel.isSelected = !trashModel.isSelected;
                if (trashModel.isSelected) {
                    tempOperateDataInfo.add(trashModel.dataInfo);
                } else {
                    // remove drops the first element equal to this DataInfo.
                    tempOperateDataInfo.remove(trashModel.dataInfo);
                }
                // Example: ticking one item gives size 1 and enables the actions; unticking it
                // gives 0 and disables them.
                if (tempOperateDataInfo.size() > 0) {
                    changeBottomUI(false);
                } else {
                    changeBottomUI(true);
                }
                mAdapter.notifyDataSetChanged();
                // Returning true marks the click as handled.
                return true;
            }
        });

        mActivity.tv_select_all.setOnClickListener(this);

        mActivity.tv_data_recover.setOnClickListener(this);
        mActivity.tv_data_goodbye.setOnClickListener(this);
        mActivity.tv_recycle_bin_clear.setOnClickListener(this);
    }


    /**
     * 弹窗
     *
     * @param title       标题
     * @param content     内容
     * @param contentOK   确认内容
     * @param contentBack 取消内容
     */
    private void showMaterialDialog(int title, int content, int contentOK, int contentBack) {
        new MaterialDialog.Builder(mActivity)
                .title(title)
                .content(content)
                .positiveText(contentOK)
                .negativeText(contentBack)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The mode is read when the button is pressed. RECOVER reloads from its
                        // own callback, while DELETE and CLEARALL call initData right after their
                        // TrashManager call.
                        switch (mDialogMode) {
                            case RecycleBinController.RECOVER:
                                dataRecover();
                                break;
                            case RecycleBinController.DELETE:
                                dataDelete();
                                initData();
                                break;
                            case RecycleBinController.CLEARALL:
                                TrashManager.clearTrashData();
                                initData();
                                break;
                        }
                        // Clears the selection after any confirmed action. Cancel or negative
                        // leaves the selection and its ticks as they were.
                        tempOperateDataInfo.clear();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }).show();


    }

    private void dataDelete() {
        // Example: with two items selected, listIds holds their two dataId strings in selection
        // order.
        ArrayList<String> listIds = new ArrayList<>();
        for (DataInfo info : tempOperateDataInfo) {
            listIds.add(info.dataId);
        }
        TrashManager.deleteTrashData(listIds);
        // Disables the actions at once; the caller reloads the list.
        changeBottomUI(true);
    }

    /**
     * 恢复
     */
    private void dataRecover() {
        ArrayList<String> listIds = new ArrayList<>();
        for (DataInfo info : tempOperateDataInfo) {
            listIds.add(info.dataId);
        }

        // The list is reloaded on both success and failure, so the screen shows what the store
        // holds either way.
        TrashManager.asyncRecoverTrashData(listIds, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                    initData();
            }

            @Override
            public void onFailed(Object... msg) {
                initData();
            }
        });
        // Runs as soon as the request is issued, without waiting for its callback.
        changeBottomUI(true);
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.tv_select_all) {      // 全选功能
            // 判断是否一条消息都是没有的
            if (child == null || child.size() == 0) {
                ToastUtil.makeText(mActivity, "没有数据....");
                return;
            }

            // Rebuilt from scratch so a second press cannot add duplicates.
            tempOperateDataInfo.clear();

            for (ArrayList<TrashModel> list : child) {
                for (TrashModel trashModel : list) {
                    // selectAll true means the previous press selected everything, so this pass
                    // only unticks and leaves the list empty. Example: first press, selectAll is
                    // false, so every item is ticked and added. changeIsSelectAll(false) then
                    // shows "取消选择", changeBottomUI(false) enables the actions, and the flag
                    // becomes true.
                    if (selectAll) {
                        trashModel.isSelected = false;
                    } else {
                        trashModel.isSelected = true;
                        tempOperateDataInfo.add(trashModel.dataInfo);
                    }
                }
            }
            // Both calls take the value from before the toggle.
            changeIsSelectAll(selectAll);
            changeBottomUI(selectAll);
            selectAll = !selectAll;
            mAdapter.notifyDataSetChanged();
        }

        // The view ids differ, so at most one of these branches runs for a click.
        if (clickId == R.id.tv_data_recover) {//恢复
            mDialogMode = RecycleBinController.RECOVER;
            showMaterialDialog(R.string.recycle_bin_recover_title, R.string.recycle_bin_recover_content, R.string.recycle_bin_recover_confirm, R.string.cancel);

        }
        if (clickId == R.id.tv_data_goodbye) {//删除
            mDialogMode = RecycleBinController.DELETE;
            showMaterialDialog(R.string.recycle_bin_del_title, R.string.recycle_bin_del_content, R.string.ok, R.string.cancel);
        }
        if (clickId == R.id.tv_recycle_bin_clear) {//清空
            mDialogMode = RecycleBinController.CLEARALL;
            showMaterialDialog(R.string.recycle_bin_clear_title, R.string.recycle_bin_clear_content, R.string.ok, R.string.cancel);

        }
    }

    /**
     * UI变幻
     *
     * @param selectAll 状态
     */
    private void changeIsSelectAll(boolean selectAll) {
        if (selectAll) {
            // true means everything was just unticked, so the button offers select-all again.
            mActivity.tv_select_all.setText("全选");
        } else {
            mActivity.tv_select_all.setText("取消选择");
        }
    }

    /**
     * 是否允许点击了
     *
     * @param isDisabled 标示
     */
    private void changeBottomUI(boolean isDisabled) {
        // true disables the actions: grey text and not clickable. false enables them with sky blue
        // text.
        if (isDisabled) {
            mActivity.tv_data_recover.setTextColor(mActivity.getResources().getColor(R.color.light_grey_white));
            mActivity.tv_data_goodbye.setTextColor(mActivity.getResources().getColor(R.color.light_grey_white));
            mActivity.tv_data_recover.setClickable(false);
            mActivity.tv_data_goodbye.setClickable(false);
        } else {
            mActivity.tv_data_recover.setTextColor(mActivity.getResources().getColor(R.color.sky_blue));
            mActivity.tv_data_goodbye.setTextColor(mActivity.getResources().getColor(R.color.sky_blue));
            mActivity.tv_data_recover.setClickable(true);
            mActivity.tv_data_goodbye.setClickable(true);
        }
    }


    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case PARSE_DATA_INFO_SUCCESS://适配器更新
            {
                // mAdapter is null here only if initView has not run.
                if (mAdapter == null) {
                    mAdapter = new RecycleBinAdapter(mActivity);
                    mActivity.mLvContainer.setAdapter(mAdapter);
                }
                // Hands over the shared group and child lists, which parseDataInfo clears and
                // refills on the next load.
                mAdapter.setAdapterData(group, child);

                // Expands every group so the items show without a tap.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    mActivity.mLvContainer.expandGroup(i);
                }
            }
            break;
            case GET_TRASH_DATA_INFO://获取到的数据
            {
                mListTemp.clear();
                mListTemp = (ArrayList<DataInfo>) msg.obj;
                mList.clear();
                mList.addAll(mListTemp);
                // An empty result shows the no-content page.
                if (mList == null || mList.size() < 1) {
                    changeViewByState(REF_ERROR);
                } else {
                    changeViewByState(REF_SUCCESS);
                }
                // Runs even on an empty result, so the adapter receives empty groups.
                parseDataInfo(mList);
            }
            break;
        }
    }

    /**
     * 存储分类
     *
     * @param list 垃圾桶的数据
     */
    private void parseDataInfo(ArrayList<DataInfo> list) {
        // Rebuilt from nothing on each load.
        group.clear();
        child.clear();
        ArrayList<TrashModel> memo = new ArrayList<>();
        ArrayList<TrashModel> note = new ArrayList<>();
        ArrayList<TrashModel> remind = new ArrayList<>();
        for (DataInfo dataInfo : list) {
            String category = dataInfo.dataCategory;
            TrashModel trashModel = new TrashModel(dataInfo);
            // Codes 1001, 1009 and 1006 all go into the note bucket. Any code not listed is
            // dropped from the screen.
            if ("1008".equals(category)) {// 便签
                memo.add(trashModel);
            } else if ("1001".equals(category)) {// 集子
                note.add(trashModel);
            } else if ("1002".equals(category)) {// 提醒
                remind.add(trashModel);
            } else if ("1009".equals(category)) {// 集子
                note.add(trashModel);
            } else if ("1006".equals(category)) {// 集子
                note.add(trashModel);
            }
        }
        // Only non-empty buckets become groups, in the order memo, note, remind. A group index
        // therefore does not name a fixed category: with no memos, note becomes group 0.
        if (memo.size() > 0) {
            group.add("memo");
            child.add(memo);
        }
        if (note.size() > 0) {
            group.add("note");
            child.add(note);
        }
        if (remind.size() > 0) {
            group.add("remind");
            child.add(remind);
        }

        // Posted rather than applied directly, so the adapter is updated on a later pass of the
        // handler.
        if (mainHandler != null) {
            Message msg = mainHandler.obtainMessage();
            msg.what = PARSE_DATA_INFO_SUCCESS;
            mainHandler.sendMessage(msg);
        }

    }

    /**
     * UI变幻
     *
     * @param mState 状态
     */
    private void changeViewByState(int mState) {
        // INVISIBLE hides the list but keeps its layout space.
        switch (mState) {
            case REFRESHING:
                mActivity.rl_no_content_page.setVisibility(View.VISIBLE);
                break;

            case REF_ERROR:
                mActivity.ll_container.setVisibility(View.INVISIBLE);
                mActivity.rl_no_content_page.setVisibility(View.VISIBLE);
                break;

            case REF_SUCCESS:
                mActivity.ll_container.setVisibility(View.VISIBLE);
                mActivity.rl_no_content_page.setVisibility(View.INVISIBLE);

                break;
        }
    }


}
