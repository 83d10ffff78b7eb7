/*
 * Shows a paged list of notes filtered by a calendar day, a tag or a notebook, chosen from fields
 * already set on the CollectActivity. The constructor wires the listeners and calls getData, which
 * picks the filter, sets the title and starts an asynchronous query for the first page. Each query
 * callback posts GET_DATA_OK to the main handler. processMainHandleMessage then merges the page
 * into dataInfos, refreshes the adapter and empty-state views, and moves the paging counters
 * forward. Pull-to-refresh and batch delete run on background tasks and post REFRESH_OK or
 * DELETE_SUCCESS, and both handlers end by calling getData again to reload from page zero. While
 * the adapter's selection mode is on, taps toggle checkboxes instead of opening notes, and the
 * tag, notebook and delete actions work on those checked ids.
 */
package com.weldario.app.note.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.os.SystemClock;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectActivity;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.adapter.CollectListViewAdapter;
import com.weldario.app.note.fragment.MainFragment;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.CollectionAssistantActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectController extends BaseController {

    /**
     * Message codes handled in processMainHandleMessage. The four values must stay distinct so the
     * switch can tell them apart.
     */
    public static final int DELETE_SUCCESS = 1105;
    private static final int GET_DATA_OK = 1102;
    private static final int NO_MORE_DATA = 1103;
    public static final int REFRESH_OK = 1104;
    /**
     * Each query asks for this many items, starting at offset current_page_number * PAGE_SIZE, so
     * page 2 starts at 80. A reply of exactly this size is taken to mean another page may follow.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Set true only after a full page arrives. The scroll listener clears it before calling
     * loadMoreData, so repeated idle events cannot start a second request while one is pending.
     */
    private boolean isDataRequestable;
    /**
     * Index of the last visible row, updated in onScroll. It equals the adapter's count only when
     * the row just past the last adapter item, the load-more footer, is on screen.
     */
    private int lastItem;

    /**
     * Zero-based index of the next page to request. It is reset to 0 on a fresh load and
     * incremented after each full page.
     */
    private int current_page_number = 0;

    /**
     * Holds current_page_number as it stood after the last full page, and is used to place the
     * counter past the end when a short page arrives.
     */
    private int last_page_number = 0;

    /**
     * Passed through Message.arg1 so the handler knows whether to clear dataInfos first (fresh
     * load) or append to it (next page).
     */
    private static int INIT_DATA_FROM_RESUME = 1001;
    private static int INIT_DATA_FROM_MORE = 1002;
    /**
     * Rows accumulated across all loaded pages. It is handed to the adapter on every page, and its
     * positions match the list rows that clickItem indexes.
     */
    private ArrayList<BaseDataInfo> dataInfos = new ArrayList<BaseDataInfo>();

    private boolean isGetData = false;

    private CollectActivity mActivity;

    /**
     * The activity's views and its filter fields (mTimeFromCalendar, mTagName, mDataInfo) must
     * already be set, because initListener dereferences the views and getData reads the filters
     * immediately.
     */
    public CollectController(BaseActivity act) {
        super(act);
        mActivity = (CollectActivity) act;
        initListener();
        getData();
    }

    private void initListener() {
        mActivity.iv_main_all_tag.setOnClickListener(this);
        mActivity.iv_main_all_book.setOnClickListener(this);
        mActivity.iv_main_all_delete.setOnClickListener(this);
        mActivity.tv_collect_no_tip.setOnClickListener(this);
        mActivity.tv_collect_no_tip_login.setOnClickListener(this);
        mActivity.main_listview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {
                        // 列表项的点击事件处理
                        if (CollectListViewAdapter.isSelectModel) {
                            // In selection mode the adapter's position-to-checked map is flipped,
                            // and selectCount is kept in step so the title count stays right.
                            HashMap<Integer, Boolean> isSelected = mActivity.collectListViewAdapter.getIsSelected();
                            // 改变CheckBox的状态
                            if (isSelected.get(position)) {
                                isSelected.put(position, false);
                                mActivity.selectCount--;
                            } else {
                                isSelected.put(position, true);
                                mActivity.selectCount++;
                            }
                            // 通知listView刷新
                            mActivity.showSelectTitleCount();
                            // Redraws the rows so each checkbox reflects the updated map.
                            mActivity.collectListViewAdapter.notifyDataSetChanged();
                        } else {
                            // Outside selection mode a tap opens the note viewer for that row.
                            clickItem(position);
                        }
                    }

                });
        mActivity.main_listview
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   final int position, long id) {
                        // 单个记事的长按事件处理
                        boolean isloger = true;
                        // The item menu is shown only outside selection mode. In selection mode
                        // the method returns false, so the long press is not consumed.
                        if (!CollectListViewAdapter.isSelectModel) {
                            mActivity.showLongClickListAdapter(position);
                        } else {
                            isloger = false;
                        }
                        return isloger;
                    }
                });

        mActivity.main_listview
                .setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // A next page is requested only when scrolling has stopped with the footer
                        // row visible, and never in selection mode.
                        if (lastItem == mActivity.collectListViewAdapter.getCount()
                                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // 滑到底部时加载下一页
                            if (!CollectListViewAdapter.isSelectModel) {
                                // The flag is cleared before the request, and only a full page
                                // arriving in GET_DATA_OK sets it again.
                                if (isDataRequestable) {
                                    mActivity.tv_load_more.setText(R.string.loading_data);
                                    mActivity.pb_load_progress.setVisibility(View.VISIBLE);
                                    isDataRequestable = false;
                                    loadMoreData();
                                } else {
                                    // With nothing more to request, the footer just switches to
                                    // the no-more-data text.
                                    sendMainHandlerMessage(NO_MORE_DATA, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // The footer stays hidden while one of the first three rows is the top
                        // visible row.
                        if (firstVisibleItem < 3) {
                            mActivity.footer_list_more.setVisibility(View.GONE);
                        } else {
                            mActivity.footer_list_more.setVisibility(View.VISIBLE);
                        }
                        // For example, firstVisibleItem 10 with 8 visible rows gives lastItem 17.
                        lastItem = firstVisibleItem + visibleItemCount - 1;
                        // 时间导致展开,滑动列表时取出当前时间显示在textview中;
                        if (firstVisibleItem > 0 && mActivity.isFromTime
                                && mActivity.collectListViewAdapter != null
                                && mActivity.tv_main_title != null) {
                            // In calendar mode the title follows the date of the top visible row
                            // once the list has scrolled past row 0. A null row returns early and
                            // leaves the title unchanged.
                            BaseDataInfo dataInfo = (BaseDataInfo) mActivity.collectListViewAdapter
                                    .getDataInfo(firstVisibleItem);
                            if (dataInfo == null) {
                                return;
                            }
                            String time = CommUtils.formatDate(dataInfo.createTime,
                                    "yyyy年M月d日");
                            mActivity.tv_main_title.setText(time);
                        }
                    }
                });

        mActivity.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sync runs on a background task, and any exception from it is caught so the
                // refresh still finishes. The 1.5 s sleep keeps the spinner up at least that long
                // before REFRESH_OK stops it on the main thread.
                AsyncTaskUtils.execute(
                        new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    MainFragment.dataConnection.dataBinder.doPullAndSyncData(UserManager.getInstance().getUserInfo().userid);
                                } catch (Exception e) {

                                }
                                SystemClock.sleep(1500);
                                sendMainHandlerMessage(REFRESH_OK, null);

                            }
                        }
                );
            }
        });
    }

    /**
     * Positions at or beyond dataInfos.size(), such as the footer row, are ignored. The id list
     * for the active filter goes to the viewer along with the tapped id. If no filter flag is set,
     * ids stays null and only dataId is passed.
     */
    private void clickItem(int position) {
        if (position < dataInfos.size()) {
            BaseDataInfo dataInfo = dataInfos.get(position);
            ArrayList<String> ids = null;
            if (mActivity.isFromNotebook) {
                ids = DataManager.getDataIdsByNoteBook(((NoteBookInfo) mActivity.mDataInfo).bookId);
            } else if (mActivity.isFromTag) {
                ArrayList<String> categories = new ArrayList<String>();
                // The tag and calendar id lookups are restricted to this single category, while
                // the notebook lookup takes none.
                categories.add("1006");
                ids = DataManager.getDataIdsByTag(mActivity.mTagName, categories);
            } else if (mActivity.isFromTime) {
                ArrayList<String> categories = new ArrayList<String>();
                categories.add("1006");
                ids = DataManager.getDataIdsByCalendar(mActivity.mTimeFromCalendar, categories);
            }

            Intent intent = new Intent(mActivity, NoteViewFragmentActivity.class);
            intent.putExtra("dataId", dataInfo.dataId);
            intent.putStringArrayListExtra("dataIds", ids);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Precedence is calendar day, then tag, then notebook. The matching isFromX flag is set for
     * loadMoreData and clickItem to read later. If no filter matches, nothing is loaded. Flags are
     * only ever set here, never cleared.
     */
    private void getData() {
        isGetData = true;
        if (mActivity.mTimeFromCalendar > 0) {
            mActivity.isFromTime = true;
            String time = CommUtils.formatDate(mActivity.mTimeFromCalendar,
                    "yyyy年M月d日");
            mActivity.tv_main_title.setText(time);
            loadCalendarData(INIT_DATA_FROM_RESUME);
        } else if (mActivity.mTagName != null && mActivity.mTagName.length() > 0) {
            mActivity.isFromTag = true;
            mActivity.tv_main_title.setText(mActivity.mTagName);
            loadTagData(INIT_DATA_FROM_RESUME, mActivity.mTagName);
        } else if (mActivity.mDataInfo != null
                && ((NoteBookInfo) mActivity.mDataInfo).bookname != null
                && ((NoteBookInfo) mActivity.mDataInfo).dataId != null) {
            // The notebook branch needs mDataInfo to be a NoteBookInfo with a non-null bookname
            // and dataId, and it queries by dataId, not bookId.
            mActivity.isFromNotebook = true;
            mActivity.tv_main_title
                    .setText(((NoteBookInfo) mActivity.mDataInfo).bookname);
            loadNoteBookData(INIT_DATA_FROM_RESUME,
                    ((NoteBookInfo) mActivity.mDataInfo).dataId);
        }
    }

    /**
     * Left empty, as setup happens in the constructor through initListener and getData.
     */
    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {

    }

    /**
     * A fresh load resets the page to 0 before the offset is computed. A next-page load keeps the
     * counter that the last full page advanced.
     */
    private void loadCalendarData(final int initFromWhere) {
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }

        long currentTime = 0;
        // currentTime stays 0 unless the screen was opened from the calendar.
        if (mActivity.mTimeFromCalendar > 0) { // 从点击日历过来
            currentTime = mActivity.mTimeFromCalendar;
        }

        // Secret items are included only when no notebook password is set.
        Boolean withSecret = !NotebookManager.isPasswordSet();
        FavoriteManager.asyncGetDataByCalendar(withSecret, current_page_number
                * PAGE_SIZE, PAGE_SIZE, 0, currentTime, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                // The page is posted only while mainHandler exists. A null list is turned into an
                // empty one so the handler's addAll and size checks work, and arg1 carries the
                // load kind.
                if (mainHandler != null) {
                    ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) msg[0];
                    if (dataInfo == null) {
                        dataInfo = new ArrayList<BaseDataInfo>();
                    }

                    CommLog.e(current_page_number + "页数");

                    Message msg1 = mainHandler.obtainMessage();
                    msg1.what = GET_DATA_OK;
                    msg1.obj = dataInfo;
                    msg1.arg1 = initFromWhere;
                    mainHandler.sendMessage(msg1);
                }
            }

            @Override
            public void onFailed(Object... msg) {

            }
        });
    }

    /**
     * Same paging pattern as loadCalendarData, but filtered by tag text. Here the null list is
     * normalized before the handler check.
     */
    public void loadTagData(final int initFromWhere, String tag) {
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }

        Boolean withSecret = !NotebookManager.isPasswordSet();
        FavoriteManager.asyncGetDataByTag(withSecret, tag, current_page_number
                * PAGE_SIZE, PAGE_SIZE, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) msg[0];
                if (dataInfo == null) {
                    dataInfo = new ArrayList<BaseDataInfo>();
                }

                CommLog.e(current_page_number + "页数");
                if (mainHandler != null) {
                    Message msg1 = mainHandler.obtainMessage();
                    msg1.what = GET_DATA_OK;
                    msg1.obj = dataInfo;
                    msg1.arg1 = initFromWhere;
                    mainHandler.sendMessage(msg1);
                }
            }

            @Override
            public void onFailed(Object... msg) {

            }
        });
    }

    /**
     * Same paging pattern, filtered by the notebook's dataId. No secret flag is passed, and the
     * callback is the first argument, ahead of the id, offset and page size.
     */
    public void loadNoteBookData(final int initFromWhere, final String dataId) {
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }

        FavoriteManager.asyncGetDataByNoteBook(new ICallBack() {
                                                   @Override
                                                   public void onSuccess(Object... msg) {
                                                       ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) msg[0];
                                                       if (dataInfo == null) {
                                                           dataInfo = new ArrayList<BaseDataInfo>();
                                                       }

                                                       CommLog.e(current_page_number + "页数");
                                                       if (mainHandler != null) {
                                                           Message msg1 = mainHandler.obtainMessage();
                                                           msg1.what = GET_DATA_OK;
                                                           msg1.obj = dataInfo;
                                                           msg1.arg1 = initFromWhere;
                                                           mainHandler.sendMessage(msg1);
                                                       }
                                                   }

                                                   @Override
                                                   public void onFailed(Object... msg) {
                                                   }
                                               }, dataId, current_page_number * PAGE_SIZE,
                PAGE_SIZE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The two empty-state tips open the login screen or the collection
        // assistant.
        int id = v.getId();
        if (id == R.id.iv_main_all_delete) {
            showDeleteDialog();
        } else if (id == R.id.iv_main_all_tag) {
            goToAddTag();
        } else if (id == R.id.iv_main_all_book) {
            goToAddBook();
        } else if (id == R.id.tv_collect_no_tip_login) {
            Intent gotoAssistant = new Intent(mActivity, LoginRegisterActivity.class);
            mActivity.startActivity(gotoAssistant);
        } else if (id == R.id.tv_collect_no_tip) {
            Intent gotoAssistant = new Intent(mActivity, CollectionAssistantActivity.class);
            mActivity.startActivity(gotoAssistant);
        }
    }


    @Override
    public void processMainHandleMessage(Message msg) {
        // The base class handles the message first, and then the codes below are processed.
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case NO_MORE_DATA:
                mActivity.tv_load_more.setText(R.string.no_more_data);
                mActivity.pb_load_progress.setVisibility(View.GONE);
                break;
            case GET_DATA_OK:
                // A fresh load replaces the list, while a next-page load appends to it.
                if (msg.arg1 == INIT_DATA_FROM_RESUME && dataInfos != null) {
                    dataInfos.clear();
                }
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) msg.obj;
                dataInfos.addAll(dataInfo);
                mActivity.collectListViewAdapter.setDataInfo(dataInfos);
                // The empty-state panel offers login to signed-out users and the collection
                // assistant to signed-in users.
                if (dataInfos.size() > 0) {
                    mActivity.rl_no_data_tip.setVisibility(View.GONE);
                    mActivity.setBubble();
                } else {
                    mActivity.rl_no_data_tip.setVisibility(View.VISIBLE);
                    if (mActivity.isLogin()) {
                        mActivity.tv_collect_no_tip_login.setVisibility(View.GONE);
                        mActivity.tv_collect_no_tip.setVisibility(View.VISIBLE);
                    } else {
                        mActivity.tv_collect_no_tip.setVisibility(View.GONE);
                        mActivity.tv_collect_no_tip_login.setVisibility(View.VISIBLE);
                    }
                }
                // For example, replies of 40 and 40 move the page to 2 with last_page_number 2. A
                // following reply of 15 sets the page to 3 and stops further requests. An empty
                // reply stops requests without moving the page.
                if (dataInfo.size() == PAGE_SIZE) {
                    isDataRequestable = true;
                    current_page_number++;
                    last_page_number = current_page_number;
                } else if (dataInfo.size() == 0) {
                    isDataRequestable = false;
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                } else {
                    // 到最后一页，页码置为最后一页的下一页
                    isDataRequestable = false;
                    current_page_number = last_page_number + 1;
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                }
                break;
            // Stops the spinner, runs the activity's sync check and reloads from page zero.
            case REFRESH_OK:
                mActivity.swipeRefreshLayout.setRefreshing(false);
                mActivity.checkNoteSync();
                getData();
                break;
            case DELETE_SUCCESS:
                // These application-wide flags tell other collect screens to reload. The list
                // reloads before selection mode ends and the progress dialog closes.
                YinjiApplication.should_load_collect_again = true;
                YinjiApplication.should_load_collect_book_again = true;

                getData();

                mActivity.exitSelectModel();
                dismissLoadDialog();
                break;
            default:
                break;
        }
    }

    private void loadMoreData() {
        // Continues whichever filter getData chose, using the same load kind for the next page.
        if (mActivity.isFromTime) {
            loadCalendarData(INIT_DATA_FROM_MORE);
        } else if (mActivity.isFromNotebook) {
            loadNoteBookData(INIT_DATA_FROM_MORE,
                    ((NoteBookInfo) mActivity.mDataInfo).dataId);
        } else if (mActivity.isFromTag) {
            loadTagData(INIT_DATA_FROM_MORE, mActivity.mTagName);
        }
    }

    /**
     * 为选中的记事添加标签
     */
    private void goToAddTag() {
        Intent intent = new Intent(mActivity, InfoAddTagActivity.class);
        ArrayList<String> ids = mActivity.collectListViewAdapter.getSelectDataIds();
        // One selected note passes its full record. No selection shows a toast and stops. Several
        // pass the id list with the "more" flag.
        if (ids.size() == 1) {
            BaseDataInfo mDataInfo = DataManager.getDataInfoById(ids.get(0));
            intent.putExtra("basedatainfo", mDataInfo);
        } else if (ids.size() == 0) {
            CommUtils.showToast(mActivity.getResources().getString(
                    R.string.list_select_one));
            return;
        } else {
            intent.putExtra("more", true);
            intent.putStringArrayListExtra("ids", ids);

        }
        // Marks this screen as the source for the target activity.
        intent.putExtra("from", "collect");
        mActivity.startActivity(intent);
    }

    /**
     * 将选中的记事添加至记事本
     */
    private void goToAddBook() {
        Intent intent = new Intent(mActivity, InfoAddNoteBookActivity.class);
        ArrayList<String> ids = mActivity.collectListViewAdapter.getSelectDataIds();
        if (ids.size() == 1) {
            BaseDataInfo mDataInfo = DataManager.getDataInfoById(ids.get(0));
            intent.putExtra("basedatainfo", mDataInfo);
        } else if (ids.size() == 0) {
            CommUtils.showToast(mActivity.getResources().getString(
                    R.string.list_select_one));
            return;
        } else {
            intent.putExtra("more", true);
            // When this screen is showing a notebook, a multi-note move also passes that
            // notebook's dataId as "bookId".
            if (mActivity.mDataInfo != null
                    && ((NoteBookInfo) mActivity.mDataInfo).bookname != null
                    && ((NoteBookInfo) mActivity.mDataInfo).dataId != null) {
                intent.putExtra("bookId",
                        ((NoteBookInfo) mActivity.mDataInfo).dataId);
            }
            intent.putStringArrayListExtra("ids", ids);
        }
        intent.putExtra("from", "collect");
        mActivity.startActivity(intent);
    }

    private void showDeleteDialog() {
        // The selected ids are copied so the list given to delete is fixed when the dialog opens,
        // whatever happens to the adapter's selection afterwards.
        final ArrayList<String> deleteList = new ArrayList<String>();
        ArrayList<String> deleteList1 = mActivity.collectListViewAdapter.getSelectDataIds();
        deleteList.addAll(deleteList1);
        if (deleteList.size() == 0) {
            CommUtils.showToast(mActivity.getResources().getString(
                    R.string.list_select_one));
        } else {
            // The title shows the number of notes to delete, and only the positive button starts
            // the deletion.
            new MaterialDialog.Builder(mActivity)
                    .title(mActivity.getResources().getString(
                            R.string.delete_note_count, deleteList.size()))
                    .content(mActivity.getResources().getString(
                            R.string.delete_content_didnt_recover))
                    .positiveColor(Color.RED)
                    .positiveText(R.string.template_delete_yes)
                    .negativeText(R.string.template_delete_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog,
                                            DialogAction which) {
                            delete(deleteList);
                        }
                    }).show();
        }
    }

    private void delete(final ArrayList<String> deleteList) {
        // The progress dialog is shown on the main thread before the background task starts.
        // DELETE_SUCCESS, posted after deletion, closes it.
        showLoadDialog();
        AsyncTaskUtils.execute(new Runnable() {
            public void run() {
                TrashManager.deleteTrashData(deleteList);
                sendMainHandlerMessage(DELETE_SUCCESS, null);
            }
        });
    }

    /**
     * Non-cancelable progress dialog shown during deletion. A new one is created on each
     * showLoadDialog call.
     */
    private ProgressDialog mTaskDialog;

    private void showLoadDialog() {
        mTaskDialog = new ProgressDialog(mActivity);
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage(mActivity.getResources().getString(
                R.string.deleteing));
        mTaskDialog.show();
    }

    private void dismissLoadDialog() {
        // Dismisses the dialog only if one exists and is still showing.
        if ((mTaskDialog != null) && mTaskDialog.isShowing()) {
            mTaskDialog.dismiss();
        }
    }

}
