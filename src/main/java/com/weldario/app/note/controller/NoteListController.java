/*
 * Drives a note list screen filtered to one calendar day, one tag or one notebook, shown in a
 * ListView or a RecyclerView chosen by the saved "singleShow" preference. getData picks the filter
 * from the activity's fields, and each load method fetches one page of PAGE_SIZE items
 * asynchronously and posts GET_DATA_OK to the main handler. processMainHandleMessage then replaces
 * or appends to dataInfos and feeds the visible adapter. Scrolling to the end of either view can
 * call loadMoreData for the next page, while pull-to-refresh syncs in the background and reloads
 * from the first page. In selection mode, item clicks toggle per-position flags, and the action
 * buttons send the selected ids to tag, notebook, shortcut or trash operations; a finished trash
 * move also reloads the list.
 */
package com.weldario.app.note.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.os.SystemClock;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.ThemeSelectActivity;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.app.note.adapter.MainRecycleViewAdapter;
import com.weldario.app.note.fragment.MainFragment;
import com.weldario.app.note.listener.OnRecyclerViewScrollListener;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.TemplateWorker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class NoteListController extends BaseController {

    /**
     * The constructor uses this right after super(act), so it depends on initView having run
     * inside that call. It must stay without a field initializer, because Java runs field
     * initializers after super(act) returns and one here would overwrite that value.
     */
    private NoteListActivity mActivity;

    /**
     * Message codes posted to the main handler and dispatched in processMainHandleMessage;
     * GET_DATA_OK carries the fetched page in obj and the load kind in arg1.
     */
    private static final int GET_DATA_OK = 1102;
    private static final int NO_MORE_DATA = 1103;
    public static final int REFRESH_OK = 1104;
    private static final int RECYLER_LONG_CLICK = 1105;
    private static final int LIST_LONG_CLICK = 1106;
    public static final int REPLACE_DATA = 1107;
    private static final int DELETE_SUCCESS = 1108;
    /**
     * Items per page: a load asks for PAGE_SIZE items starting at current_page_number * PAGE_SIZE,
     * so page 2 reads items 80 to 119.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Load kind carried in Message.arg1: a RESUME load resets the page to 0 and replaces
     * dataInfos, while a MORE load keeps the page and appends.
     */
    private static int INIT_DATA_FROM_RESUME = 1001;
    private static int INIT_DATA_FROM_MORE = 1002;
    /**
     * Index of the next page to request; it advances only when a full page of PAGE_SIZE items
     * comes back.
     */
    private int current_page_number = 0;
    /**
     * Page index after the last full page; used to set current_page_number after a short final
     * page.
     */
    private int last_page_number = 0;
    /**
     * First visible position, written by both the ListView and the RecyclerView scroll listeners,
     * so changeShowNoteStyle can open the other view at the same place.
     */
    private int currentPosition = 0;
    /**
     * All items loaded so far for the current filter, shared by both adapters.
     */
    private ArrayList<BaseDataInfo> dataInfos = new ArrayList<BaseDataInfo>();
    /**
     * True only after the last load returned a full page; the ListView scroll listener clears it
     * before requesting more, so one scroll stop triggers one request.
     */
    private boolean isDataRequestable;
    private int lastItem;
    /**
     * True while a getData load is in flight; the ListView load-more check skips while it is set,
     * and GET_DATA_OK clears it.
     */
    private boolean isGetData = false;
    private ProgressDialog mTaskDialog;


    /**
     * Restores the saved list style before the first load, so the fetched page goes to the adapter
     * of the view that is visible.
     */
    public NoteListController(NoteListActivity act) {
        super(act);
        initShowNoteStyleView();
        getData();
    }

    private void initShowNoteStyleView() {
        // Only a true value needs to check the toggle; changeShowNoteStyle runs either way, so the
        // right view is shown for false too.
        boolean show = CommUtils.getPreferenceBoolean("singleShow");
        if (show) {
            mActivity.main_change_list.setChecked(show);
        }
        changeShowNoteStyle(show);
    }

    /**
     * Wires the ListView's click, long-click and scroll listeners; the scroll listener also drives
     * paging, the date title and whether pull-to-refresh is allowed.
     */
    private void initListviewListener() {
        mActivity.main_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //如果是多选删除状态
                if (mActivity.isSelectModel) {
                    //如果已被选中
                    if (mActivity.mainNoteListViewAdapter.getIsSelected().get(position)) {
                        // Selection is kept per list position in the adapter's map, and
                        // selectCount moves in step so the title count stays right; clicking a
                        // selected row at position 5 stores false and lowers the count by one.
                        mActivity.mainNoteListViewAdapter.getIsSelected().put(position, false);
                        mActivity.selectCount--;
                    } else {
                        mActivity.mainNoteListViewAdapter.getIsSelected().put(position, true);
                        mActivity.selectCount++;
                    }
                    mActivity.showSelectTitleCount();
                    mActivity.mainNoteListViewAdapter.notifyDataSetChanged();//刷新变化
                } else
                    clickItem(position);
            }
        });

        // The long click is consumed only when it opens the long-click menu, that is outside
        // selection mode and while no refresh runs; returning false leaves it unhandled.
        mActivity.main_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                if (!mActivity.isSelectModel && !mActivity.swipeRefreshLayout.isRefreshing()) {
                    mActivity.showLongClickListAdapter(position);
                    result = true;
                }
                return result;
            }
        });

        mActivity.main_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // More is loaded only when scrolling stops with lastItem equal to the adapter
                // count, outside selection mode and with no getData load pending; with a count of
                // 40, rows 35 to 40 visible give lastItem 35 + 6 - 1 = 40 and pass the check.
                if (lastItem == mActivity.mainNoteListViewAdapter.getCount()
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mActivity.isSelectModel && !isGetData) {
                    // Clearing the flag before the request stops repeated idle states from asking
                    // for the same page twice; GET_DATA_OK sets it again after a full page.
                    if (isDataRequestable) {
                        mActivity.tv_load_more.setText(R.string.loading_data);
                        mActivity.pb_load_progress.setVisibility(View.VISIBLE);
                        isDataRequestable = false;
                        loadMoreData();
                    } else {
                        // With no further page to fetch, this only switches the footer to the
                        // no-more-data text.
                        sendMainHandlerMessage(NO_MORE_DATA, null);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the RecyclerView is shown, the hidden ListView's footer, title and refresh
                // state are left unchanged here.
                if (mActivity.main_listview.getVisibility() != View.GONE) {
                    // The load-more footer shows only once the first visible row is at position 3
                    // or later.
                    if (firstVisibleItem < 3) {
                        mActivity.footer_list_more.setVisibility(View.GONE);
                    } else {
                        mActivity.footer_list_more.setVisibility(View.VISIBLE);
                    }

                    lastItem = firstVisibleItem + visibleItemCount - 1;
                    currentPosition = firstVisibleItem;

                    // In calendar mode the title follows the creation date of the first visible
                    // item; at position 0 it keeps the date set in getData.
                    if (firstVisibleItem > 0) {
                        if (mActivity.isFromTime && mActivity.mainNoteListViewAdapter != null && mActivity.tv_main_title != null) {
                            BaseDataInfo dataInfo = (BaseDataInfo) mActivity.mainNoteListViewAdapter.getDataInfo(firstVisibleItem);
                            if (dataInfo != null) {
                                String time = CommUtils.formatDate(dataInfo.createTime, "yyyy年M月d日");
                                mActivity.tv_main_title.setText(time);
                            }
                        }
                    }
                    // Pull-to-refresh is enabled only when row 0 is the first visible row and its
                    // top edge is at 0, so a downward swipe mid-list scrolls instead of
                    // refreshing; selection mode always disables it.
                    boolean enable = false;
                    if(mActivity.main_listview != null && mActivity.main_listview.getChildCount() > 0 && !mActivity.isSelectModel){
                        // check if the first item of the list is visible
                        boolean firstItemVisible = false;
                        if(mActivity.main_listview.getFirstVisiblePosition() == 0) {
                            firstItemVisible = true;
                        }
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = false;
                        if(mActivity.main_listview.getChildAt(0).getTop() == 0) {
                            topOfFirstItemVisible = true;
                        }
                        // enabling or disabling the refresh layout
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                    mActivity.swipeRefreshLayout.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Opens the note at position in the viewer, passing the ids of all items in the current filter
     * as dataIds so the viewer can page through them. Positions at or beyond dataInfos.size() are
     * ignored, and ids stays null when no mode flag is set.
     */
    private void clickItem(int position) {

        if (position < dataInfos.size()) {
            BaseDataInfo dataInfo = dataInfos.get(position);
            ArrayList<String> ids = null;
            if (mActivity.isFromNotebook) {
                // Notebook mode looks ids up by the notebook's bookId, while the page loads use
                // its dataId.
                ids = DataManager.getDataIdsByNoteBook(((NoteBookInfo) mActivity.mDataInfo).bookId);
            } else if (mActivity.isFromTag) {
                // The tag and calendar id lookups are limited to the same four category codes.
                ArrayList<String> categories = new ArrayList<String>();
                categories.add("1001");
                categories.add("1003");
                categories.add("1002");
                categories.add("1009");
                ids = DataManager.getDataIdsByTag(mActivity.mTagName, categories);
            } else if (mActivity.isFromTime) {
                ArrayList<String> categories = new ArrayList<String>();
                categories.add("1001");
                categories.add("1003");
                categories.add("1002");
                categories.add("1009");
                ids = DataManager.getDataIdsByCalendar(mActivity.mTimeFromCalendar, categories);
            }
            Intent intent = new Intent(mActivity, NoteViewFragmentActivity.class);
            intent.putExtra("dataId", dataInfo.dataId);
            intent.putStringArrayListExtra("dataIds", ids);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Saves the style, shows one view and hides the other, hands it the shared dataInfos and
     * scrolls it to currentPosition; true selects the ListView, false the RecyclerView. onClick
     * and GET_DATA_OK read the saved preference to choose an adapter, so saving first keeps them
     * in step with the visible view.
     */
    public void changeShowNoteStyle(boolean isSigleShow) {
        CommUtils.savePreference("singleShow", isSigleShow);
        if (isSigleShow) {
            mActivity.main_listview.setVisibility(View.VISIBLE);
            mActivity.main_recycler_view.setVisibility(View.GONE);
            if (dataInfos != null) {
                mActivity.mainNoteListViewAdapter.setDataInfo(dataInfos);
            }
            mActivity.main_listview.setSelection(currentPosition);
        } else {
            mActivity.main_listview.setVisibility(View.GONE);
            mActivity.main_recycler_view.setVisibility(View.VISIBLE);
            if (dataInfos != null) {
                mActivity.mainRecycleViewAdapter.setDataInfos(dataInfos);
            }
            mActivity.layoutManager.scrollToPositionWithOffset(currentPosition, 0);
        }
    }

    /**
     * Creates the RecyclerView scroll listener and stores it on the activity, where GET_DATA_OK
     * and NO_MORE_DATA reach it through setLoadingMore; also blocks touches on both views during a
     * refresh.
     */
    private void setOnRecyclerViewScrollListener() {
        mActivity.onRecyclerViewScrollListener = new OnRecyclerViewScrollListener() {
            @Override
            public void onStart() {
                // Shows the load-more footer and scrolls to it; with a header the footer sits one
                // position further, so 40 items scroll to 41 instead of 40.
                mActivity.mainRecycleViewAdapter.setFooterView2(mActivity.mLoadMoreView);
                if (mActivity.mainRecycleViewAdapter.hasHeader()) {
                    mActivity.main_recycler_view.smoothScrollToPosition(mActivity.mainRecycleViewAdapter.getItemCount() + 1);
                } else {
                    mActivity.main_recycler_view.smoothScrollToPosition(mActivity.mainRecycleViewAdapter.getItemCount());
                }
            }

            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public void onScoll(int position) {
                // Shares the position with the ListView path so switching styles keeps the place;
                // reaching position 0 enables pull-to-refresh outside selection mode.
                currentPosition = position;
                if (position == 0 && !mActivity.isSelectModel) {
                    mActivity.swipeRefreshLayout.setEnabled(true);
                }

                if (position > 0) {
                    if (mActivity.isFromTime && mActivity.mainRecycleViewAdapter != null && mActivity.tv_main_title != null) {
                        BaseDataInfo dataInfo = (BaseDataInfo) mActivity.mainRecycleViewAdapter.getDataInfo(position);
                        if (dataInfo != null) {
                            String time = CommUtils.formatDate(dataInfo.createTime, "yyyy年M月d日");
                            mActivity.tv_main_title.setText(time);
                        }
                    }
                }
            }
        };
        mActivity.main_recycler_view.addOnScrollListener(mActivity.onRecyclerViewScrollListener);
        // Returning isRefreshing consumes every touch during a refresh, so neither list can be
        // scrolled or clicked until REFRESH_OK stops the spinner.
        mActivity.main_recycler_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mActivity.swipeRefreshLayout.isRefreshing();
            }
        });
        mActivity.main_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mActivity.swipeRefreshLayout.isRefreshing();
            }
        });
    }


    /**
     * Chooses the filter in a fixed order: calendar time first, then a non-empty tag, then a
     * notebook with both name and id. It sets the matching mode flag and title and loads the first
     * page.
     */
    private void getData() {
        // Set before the load starts, so the ListView scroll listener does not request another
        // page meanwhile.
        isGetData = true;
        if (mActivity.mTimeFromCalendar > 0) {
            mActivity.isFromTime = true;
            String time = CommUtils.formatDate(mActivity.mTimeFromCalendar, "yyyy年M月d日");
            mActivity.tv_main_title.setText(time);
            loadCalendarData(INIT_DATA_FROM_RESUME);
        } else if (mActivity.mTagName != null && mActivity.mTagName.length() > 0) {
            mActivity.isFromTag = true;
            mActivity.tv_main_title.setText(mActivity.mTagName);
            loadTagData(INIT_DATA_FROM_RESUME, mActivity.mTagName);
        } else if (mActivity.mDataInfo != null && ((NoteBookInfo) mActivity.mDataInfo).bookname != null && ((NoteBookInfo) mActivity.mDataInfo).dataId != null) {
            mActivity.isFromNotebook = true;
            mActivity.tv_main_title.setText(((NoteBookInfo) mActivity.mDataInfo).bookname);
            loadNoteBookData(INIT_DATA_FROM_RESUME, ((NoteBookInfo) mActivity.mDataInfo).dataId);
        }
    }


    /**
     * Fetches one page for the calendar day in mTimeFromCalendar and hands it to the main handler
     * as GET_DATA_OK.
     */
    private void loadCalendarData(final int initFromWhere) {
        // A RESUME load restarts at page 0; a MORE load keeps current_page_number, which
        // GET_DATA_OK advanced after the previous full page.
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }
        long currentTime = 0;
        if (mActivity.mTimeFromCalendar > 0) {
            currentTime = mActivity.mTimeFromCalendar;
        }
        // withSecret is true only when NotebookManager reports that no password is set.
        Boolean withSecret = NotebookManager.isPasswordSet() ? false : true;
        NoteManager.asyncGetDataByCalendar(withSecret, current_page_number * PAGE_SIZE, PAGE_SIZE, 0, currentTime, new ICallBack() {
            @Override
            public void onSuccess(Object... messages) {
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) messages[0];
                if (dataInfo == null) {
                    dataInfo = new ArrayList<BaseDataInfo>();
                }
                CommLog.e(current_page_number + "页数");
                // Posting through the main handler makes dataInfos and the views change on the
                // handler's thread; arg1 carries initFromWhere so the handler knows whether to
                // clear first. If mainHandler is null the page is dropped.
                if (mainHandler != null) {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = GET_DATA_OK;
                    msg.obj = dataInfo;
                    msg.arg1 = initFromWhere;
                    mainHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(Object... msg) {

            }
        });
    }


    /**
     * Same page flow as loadCalendarData, filtered by the given tag.
     */
    public void loadTagData(final int initFromWhere, String tag) {
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }
        Boolean withSecret = NotebookManager.isPasswordSet() ? false : true;
        NoteManager.asyncGetDataByTag(withSecret, tag, current_page_number * PAGE_SIZE, PAGE_SIZE, new ICallBack() {
            @Override
            public void onSuccess(Object... messages) {
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) messages[0];
                if (dataInfo == null) {
                    dataInfo = new ArrayList<BaseDataInfo>();
                }
                CommLog.e(current_page_number + "页数");
                if (mainHandler != null) {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = GET_DATA_OK;
                    msg.obj = dataInfo;
                    msg.arg1 = initFromWhere;
                    mainHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(Object... msg) {

            }
        });
    }


    /**
     * Same page flow for a notebook; this manager call takes the callback first, then the notebook
     * id, the offset and the page size.
     */
    public void loadNoteBookData(final int initFromWhere, String dataId) {
        if (initFromWhere == INIT_DATA_FROM_RESUME) {
            current_page_number = 0;
        }
        NoteManager.asyncGetDataByNoteBookNew(new ICallBackManager() {
            @Override
            public void onSuccess(Object... messages) {
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) messages[0];
                if (dataInfo == null) {
                    dataInfo = new ArrayList<BaseDataInfo>();
                }
                CommLog.e(current_page_number + "页数");
                if (mainHandler != null) {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = GET_DATA_OK;
                    msg.obj = dataInfo;
                    msg.arg1 = initFromWhere;
                    mainHandler.sendMessage(msg);
                }
            }

        }, dataId, current_page_number * PAGE_SIZE, PAGE_SIZE);
    }


    /**
     * Dispatches clicks of the views registered in initEventListener. The floating note button,
     * the tag, notebook and shortcut actions and the five theme entries run only when
     * CommUtils.isCheckClickTime() returns true; delete, template, theme background and
     * more-themes do not check it.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.multiple_actions) {
            if (CommUtils.isCheckClickTime()) {
                MobclickAgent.onEvent(mActivity, "点击浮纽记事");
                Intent intent = new Intent(mActivity, WebEditorActivity.class);
                // A new note gets the current filter's notebook id, tag name or calendar time as
                // extras, next to the isNew flag.
                if (mActivity.isFromNotebook) {
                    intent.putExtra("editorNewAddForNotebookList", ((NoteBookInfo) mActivity.mDataInfo).dataId);
                }
                if (mActivity.isFromTag) {
                    intent.putExtra("tagName", mActivity.mTagName);
                }
                if (mActivity.isFromTime) {
                    intent.putExtra("createTime", mActivity.mTimeFromCalendar);
                }
                intent.putExtra("isNew", true);
                mActivity.startActivity(intent);
            }
        } else if (i == R.id.iv_template) {
            MobclickAgent.onEvent(mActivity, "点击浮纽新建");
            mActivity.selectThemeLayout(true);
        } else if (i == R.id.iv_main_all_tag) {
            if (CommUtils.isCheckClickTime()) {
                // The saved style tells which adapter's selection to read, matching the view that
                // changeShowNoteStyle made visible.
                boolean single = CommUtils.getPreferenceBoolean("singleShow");
                if (single) {
                    goToAddTag(mActivity.mainNoteListViewAdapter.getSelectDataIds());
                } else {
                    goToAddTag(mActivity.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }
        } else if (i == R.id.iv_main_all_book) {
            if (CommUtils.isCheckClickTime()) {
                boolean single = CommUtils.getPreferenceBoolean("singleShow");
                if (single) {
                    goToAddBook(mActivity.mainNoteListViewAdapter.getSelectDataIds());
                } else {
                    goToAddBook(mActivity.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }
        } else if (i == R.id.iv_main_all_shortcut) {
            if (CommUtils.isCheckClickTime()) {
                boolean single = CommUtils.getPreferenceBoolean("singleShow");
                if (single) {
                    sendShortCut(mActivity.mainNoteListViewAdapter.getSelectDataIds());
                } else {
                    sendShortCut(mActivity.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }
        } else if (i == R.id.iv_main_all_delete) {
            boolean single = CommUtils.getPreferenceBoolean("singleShow");
            if (single) {
                deleteNote(mActivity.mainNoteListViewAdapter.getSelectDataIds());
            } else {
                deleteNote(mActivity.mainRecycleViewAdapter.isSelectedDataIds);
            }
        } else if (i == R.id.view_main_theme_bg) {
            mActivity.selectThemeLayout(false);
        } else if (i == R.id.iv_theme_more) {
            Intent intent = new Intent(mActivity, ThemeSelectActivity.class);
            if (mActivity.isFromNotebook) {
                intent.putExtra("editorNewAddForNotebookList", ((NoteBookInfo) mActivity.mDataInfo).dataId);
            }
            if (mActivity.isFromTag) {
                intent.putExtra("tagName", mActivity.mTagName);
            }
            if (mActivity.isFromTime) {
                intent.putExtra("creatTime", mActivity.mTimeFromCalendar);
            }
            mActivity.startActivity(intent);
        } else if (i == R.id.tv_theme_story) {
            if (CommUtils.isCheckClickTime()) {
                // Each theme entry passes a theme name and the string stored as its view's tag.
                mActivity.goToEditTheme("PictureStoryTheme", (String) mActivity.tv_theme_story.getTag());
            }
        } else if (i == R.id.tv_theme_diary) {
            if (CommUtils.isCheckClickTime()) {
                mActivity.goToEditTheme("DiaryTheme", (String) mActivity.tv_theme_diary.getTag());
            }
        } else if (i == R.id.tv_theme_to_do_list) {
            if (CommUtils.isCheckClickTime()) {
                mActivity.goToEditTheme("TodoTheme", (String) mActivity.tv_theme_to_do_list.getTag());
            }
        } else if (i == R.id.tv_theme_card) {
            if (CommUtils.isCheckClickTime()) {
                mActivity.goToEditTheme("CardTheme", (String) mActivity.tv_theme_card.getTag());
            }
        } else if (i == R.id.tv_theme_number) {
            if (CommUtils.isCheckClickTime()) {
                mActivity.goToEditTheme("CountDownTheme", (String) mActivity.tv_theme_number.getTag());
            }
        }
    }

    /**
     * One selected id sends that item's full data info; several send the flag "more" with the id
     * list; none shows a toast and starts nothing.
     */
    private void goToAddTag(ArrayList<String> ids) {
        Intent intent = new Intent(mActivity, InfoAddTagActivity.class);
        if (ids.size() == 1) {
            BaseDataInfo mDataInfo = DataManager.getDataInfoById(ids.get(0));
            intent.putExtra("basedatainfo", mDataInfo);
        } else {
            if (ids.size() == 0) {
                CommUtils.showToast("至少选中一条");
                return;
            }
            intent.putExtra("more", true);
            intent.putStringArrayListExtra("ids", ids);
        }
        mActivity.startActivity(intent);
    }

    /**
     * Asks for confirmation showing the selection count, then adds all ids to shortcuts, sets the
     * application's shortcut reload flag and leaves selection mode.
     */
    private void sendShortCut(final ArrayList<String> ids){
        if (ids.size() == 0) {
            CommUtils.showToast("至少选中一条");
        } else {
            new  MaterialDialog.Builder(mActivity)
                    .content("是否将这"+ids.size()+"篇笔记添加至我的快捷？")
                    .positiveText(R.string.template_delete_yes)
                    .negativeText(R.string.template_delete_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            NoteManager.addToShortcutBatch(ids);
                            CommUtils.showToast("添加成功");
                            YinjiApplication.should_load_short_cut_again = true;
                            mActivity.exitRecyleSelectModel();
                        }
                    })
                    .show();
        }
    }

    private void deleteNote(final ArrayList<String> ids) {
        // Copying the ids first means a later change to the adapter's selection list cannot change
        // what the confirmation callback deletes; an empty selection only shows a toast.
        final ArrayList<String> deleteList = new ArrayList<String>();
        deleteList.addAll(ids);
        if (deleteList.size() == 0) {
            CommUtils.showToast("至少选中一条");
        } else {
            new MaterialDialog.Builder(mActivity)
                    .title("确定删除这" + deleteList.size() + "条？")
                    .content("如删除有误，可去回收站恢复。")
                    .positiveColor(Color.RED)
                    .positiveText(R.string.template_delete_yes)
                    .negativeText(R.string.template_delete_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            delete(deleteList);
                        }
                    })
                    .show();
        }
    }

    private void delete(ArrayList<String> deleteList) {
        // The dialog cannot be cancelled. It is dismissed on DELETE_SUCCESS, after the list
        // is reloaded, or when the move to trash fails.
        showLoadDialog();
        // Success goes back to the main handler as DELETE_SUCCESS, which also reloads the list and
        // leaves selection mode.
        TrashManager.asyncMoveToTrashBatch(deleteList, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                sendMainHandlerMessage(DELETE_SUCCESS, null);
            }

            @Override
            public void onFailed(Object... msg) {
                // Failure may be reported off the main thread, so the dismissal is posted with
                // runOnUiThread; the list and the selection stay as they were.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadDialog();
                    }
                });
            }
        });
    }

    /**
     * Same selection rules as goToAddTag; with several ids in notebook mode it also passes the
     * current notebook's dataId as bookId.
     */
    private void goToAddBook(ArrayList<String> ids) {
        Intent intent = new Intent(mActivity, InfoAddNoteBookActivity.class);
        if (ids.size() == 1) {
            BaseDataInfo mDataInfo = DataManager.getDataInfoById(ids.get(0));
            intent.putExtra("basedatainfo", mDataInfo);
        } else {
            if (ids.size() == 0) {
                CommUtils.showToast("至少选中一条");
                return;
            }
            intent.putExtra("more", true);
            if (mActivity.mDataInfo != null && ((NoteBookInfo) mActivity.mDataInfo).bookname != null && ((NoteBookInfo) mActivity.mDataInfo).dataId != null) {
                intent.putExtra("bookId",((NoteBookInfo) mActivity.mDataInfo).dataId);
            }
            intent.putStringArrayListExtra("ids", ids);
        }
        mActivity.startActivity(intent);
    }

    private void showLoadDialog() {
        // A new dialog is created on each call and kept in mTaskDialog so dismissLoadDialog can
        // close it.
        mTaskDialog = new ProgressDialog(mActivity);
        mTaskDialog.setCancelable(false);//不可由返回键取消
        mTaskDialog.setMessage("删除中...");
        mTaskDialog.show();
    }

    private void dismissLoadDialog() {
        // Does nothing when no dialog was created or it is already closed.
        if (mTaskDialog != null && mTaskDialog.isShowing()) {
            mTaskDialog.dismiss();
        }
    }

    @Override
    protected void initView() {
        // Sets mActivity, which every other method reads, and makes the template button visible.
        mActivity = (NoteListActivity) currAct;
        mActivity.iv_template.setVisibility(View.VISIBLE);

    }

    @Override
    protected void initData() {

    }

    /**
     * Routes the action buttons to onClick, then wires both list views, the recycler item clicks,
     * the style toggle and pull-to-refresh.
     */
    @Override
    protected void initEventListener() {
        mActivity.multiple_actions.setOnClickListener(this);
        mActivity.iv_template.setOnClickListener(this);
        mActivity.iv_main_all_tag.setOnClickListener(this);
        mActivity.iv_main_all_book.setOnClickListener(this);
        mActivity.iv_main_all_delete.setOnClickListener(this);
        mActivity.iv_main_all_shortcut.setOnClickListener(this);
        mActivity.view_main_theme_bg.setOnClickListener(this);
        mActivity.iv_theme_more.setOnClickListener(this);
        mActivity.tv_theme_story.setOnClickListener(this);
        mActivity.tv_theme_diary.setOnClickListener(this);
        mActivity.tv_theme_to_do_list.setOnClickListener(this);
        mActivity.tv_theme_card.setOnClickListener(this);
        mActivity.tv_theme_number.setOnClickListener(this);
        setOnRecyclerViewScrollListener();
        initListviewListener();
        mActivity.mainRecycleViewAdapter.setOnItemClickListener(new MainRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //如果是多选删除状态
                if (mActivity.isSelectModel) {
                    //如果已被选中
                    if (mActivity.mainRecycleViewAdapter.isSelected.get(position)) {
                        // Same toggle as the ListView path, but only the changed item is redrawn
                        // instead of the whole list.
                        mActivity.mainRecycleViewAdapter.isSelected.put(position, false);
                        mActivity.selectCount--;
                    } else {
                        mActivity.mainRecycleViewAdapter.isSelected.put(position, true);
                        mActivity.selectCount++;
                    }
                    mActivity.showSelectTitleCount();
                    mActivity.mainRecycleViewAdapter.notifyItemChanged(position);//刷新变化
                } else {
                    clickItem(position);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                boolean result = false;
                // Same rule as the ListView long click: consumed only outside selection mode and
                // while no refresh runs.
                if (!mActivity.isSelectModel && !mActivity.swipeRefreshLayout.isRefreshing()) {
                    mActivity.showLongClickRecylerAdapter(position);
                    result = true;
                }
                return result;
            }
        });

        mActivity.main_change_list.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Either state goes to changeShowNoteStyle: true shows the ListView, false the
                // RecyclerView.
                if (isChecked) {
                    changeShowNoteStyle(isChecked);
                } else {
                    changeShowNoteStyle(isChecked);
                }
            }
        });

        mActivity.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sync runs as a background task; any exception it throws is swallowed so the
                // refresh always ends, and the 1500 ms sleep keeps the spinner visible before
                // REFRESH_OK stops it and reloads.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainFragment.dataConnection.dataBinder.doPullAndSyncData(UserManager.getInstance().getUserInfo().userid);
                        } catch (Exception e) {
                        }
                        SystemClock.sleep(1500);
                        sendMainHandlerMessage(REFRESH_OK, null);
                    }
                });
            }
        });
    }

    /**
     * Requests the next page for whichever mode getData set, checked in the order time, notebook,
     * tag; with no mode flag set it does nothing.
     */
    private void loadMoreData() {
        if (mActivity.isFromTime) {
            loadCalendarData(INIT_DATA_FROM_MORE);
        } else if (mActivity.isFromNotebook) {
            loadNoteBookData(INIT_DATA_FROM_MORE, ((NoteBookInfo) mActivity.mDataInfo).dataId);
        } else if (mActivity.isFromTag) {
            loadTagData(INIT_DATA_FROM_MORE, mActivity.mTagName);
        }
    }


    @Override
    public void processMainHandleMessage(Message msg) {
        // Runs on the main handler's thread, after the base class has handled the message.
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case GET_DATA_OK:
                // A RESUME load replaces the list, a MORE load appends to it.
                if (msg.arg1 == INIT_DATA_FROM_RESUME && dataInfos != null) {
                    dataInfos.clear();
                }
                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) msg.obj;
                dataInfos.addAll(dataInfo);
                // The empty tip depends on the total loaded, not on the size of this page.
                if (dataInfos.size() != 0) {
                    mActivity.tv_no_data_tip.setVisibility(View.GONE);
                } else {
                    mActivity.tv_no_data_tip.setVisibility(View.VISIBLE);
                    mActivity.setTipContent();
                }

                boolean show = CommUtils.getPreferenceBoolean("singleShow");
                if (show) {
                    mActivity.mainNoteListViewAdapter.setDataInfo(dataInfos);
                } else {
                    // For an appended page the recycler adapter also gets the number of new items,
                    // dataInfo.size(); a first page replaces its data.
                    if (msg.arg1 == INIT_DATA_FROM_MORE) {
                        mActivity.mainRecycleViewAdapter.setDataInfos(dataInfos, dataInfo.size());
                    } else {
                        mActivity.mainRecycleViewAdapter.setDataInfos(dataInfos);
                    }
                }

                // A full page advances current_page_number and allows another request; an empty
                // page leaves the page unchanged and ends paging; a short page ends paging with
                // current_page_number = last_page_number + 1. For example, 40 then 15 items leave
                // current_page_number at 1 after the first load and 2 after the second.
                if (dataInfo.size() == PAGE_SIZE) {
                    if (mActivity.onRecyclerViewScrollListener != null) {
                        mActivity.onRecyclerViewScrollListener.setLoadingMore(false);
                    }
                    isDataRequestable = true;
                    current_page_number++;
                    last_page_number = current_page_number;
                    mActivity.tv_load_more.setText(R.string.loading_data);
                    mActivity.pb_load_progress.setVisibility(View.VISIBLE);
                } else if (dataInfo.size() == 0) {
                    isDataRequestable = false;
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                } else {
                    isDataRequestable = false;
                    current_page_number = last_page_number + 1;
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                }
                // Clearing the flag here lets the ListView request further pages once the first
                // load is shown.
                isGetData = false;

                break;
            case NO_MORE_DATA:
                // Switches the footer to the no-more-data text and hides its spinner, and sets the
                // recycler listener's loading-more flag to true.
                if (mActivity.onRecyclerViewScrollListener != null) {
                    mActivity.onRecyclerViewScrollListener.setLoadingMore(true);
                }
                mActivity.tv_load_more.setText(R.string.no_more_data);
                mActivity.pb_load_progress.setVisibility(View.GONE);
                break;

            case REFRESH_OK:
                // Reached after the background sync; getData restarts from page 0 with the current
                // filter.
                mActivity.swipeRefreshLayout.setRefreshing(false);
                mActivity.checkNoteSync();

                getData();
                break;
            // theme js downloaded
            case 10110:
                // obj must be a ThemeInfo; its id and script are broadcast, then the activity is
                // told the theme loaded with its letter paper.
                ThemeInfo themeInfo = (ThemeInfo) msg.obj;
                TemplateWorker.broadcastDownloadThemeJs(mActivity, themeInfo.theme_id, themeInfo.down_js);
                mActivity.loadThemeSuccess(themeInfo.theme_id, themeInfo.letter_paper);
                break;
            // theme needs downloading
            case 10111:
                ThemeInfo theme = (ThemeInfo) msg.obj;
                mActivity.downLoadTheme(theme);
                break;
            // no network available
            case 10112:
                CommUtils.showToast("当前无可用网络");
                break;
            case DELETE_SUCCESS:
                // After the trash move: sets the application's note reload flag, reloads from page
                // 0, leaves selection mode and closes the progress dialog.
                YinjiApplication.should_load_note_again = true;
                getData();
                mActivity.exitRecyleSelectModel();
                dismissLoadDialog();
                break;
            default:
                break;
        }
    }
}
