/*
 * Shows the user's "favorite" notebooks in a grid that can be dragged to reorder, tapped to open,
 * edited, deleted and pulled to refresh. Every reload goes through initData, whose callback posts
 * the list to the main handler. There mDataInfoList is replaced, the item count for a fixed
 * notebook id is read on a background thread, and the adapter is updated back on the main thread.
 * Deleting asks for confirmation, fetches every item in the notebook, moves any found to the
 * trash, deletes the notebook and reloads. onResume applies a pending column-style change and a
 * pending reload flag set elsewhere in the app.
 */
package com.weldario.app.note.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectActivity;
import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.note.adapter.NotebookCollectAdapter;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.DoPullDataReceiver;
import com.weldario.app.unit.compoment.DoSyncDataReceiver;
import com.weldario.app.unit.view.rvtouchhelper.SimpleItemTouchHelperCallback;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;

import java.util.ArrayList;

public class CollectFragment extends BaseFragment {

    /**
     * Message codes for the main handler; they only need to be distinct so
     * processMainHandleMessage can tell them apart.
     */
    private static final int REFRESH_OK = 10046;
    private static final int GET_ALL_NOTES = 10004;
    private static final int GET_ALL_DATA_INIT = 10112;
    private static final int PAGE_ON_RESUME = 1104;

    public SwipeRefreshLayout mSwipeRefresh;
    public NotebookCollectAdapter mAdapter;

    private RecyclerView rv_container;

    private FragmentActivity mActivity;
    private ArrayList<BaseDataInfo> mDataInfoList = new ArrayList<>();
    private ItemTouchHelper mItemTouchHelper;

    private OnRefreshListener onRefreshListener;

    private GridLayoutManager mLayoutManager;

    /**
     * Notebook picked by the last OnItemDelete; the dialog and the GET_ALL_NOTES step read it
     * later, so a second delete started before the first finishes would replace it.
     */
    private BaseDataInfo mOperateDataInfo;
    private MainFragment mainFragment;
    /**
     * Written on a background thread by getNoteNumCount and read in the runnable posted to the
     * main handler after it.
     */
    int mCount = 0;

    public void setFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must exist before initListView builds the adapter, and the adapter before
        // initData's result is delivered to it.
        initView(view);
        initListView();
        initListener();
        initCheckHasFavorite();
        initData();
    }

    private void initView(View view) {
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        rv_container = (RecyclerView) view.findViewById(R.id.rv_container);
    }

    private void initListView() {
        rv_container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mSwipeRefresh.isRefreshing(); // 如果是在加载过程中禁止触摸（对刷新和加载过程都禁止）
            }
        });
        mSwipeRefresh.setColorSchemeResources(R.color.deep_grey, R.color.deep_grey, R.color.deep_grey, R.color.deep_grey);
        rv_container.setHasFixedSize(true);
        // The "main_style" preference defaults to 4: style 4 gives 2 columns and adapter style 4,
        // any other value gives 3 columns and adapter style 9; onResume applies the same mapping.
        if (CommUtils.getPreferenceInt("main_style", 4) == 4) {
            mLayoutManager = new GridLayoutManager(mActivity, 2);
            rv_container.setLayoutManager(mLayoutManager);
            mAdapter = new NotebookCollectAdapter(mActivity, 4);
        } else {
            mLayoutManager = new GridLayoutManager(mActivity, 3);
            rv_container.setLayoutManager(mLayoutManager);
            mAdapter = new NotebookCollectAdapter(mActivity, 9);
        }
        mAdapter.setOnItemListener(new NotebookCollectAdapter.OnItemListener() {
            @Override
            public void OnItemClick(View v, int position) {
                // The click position indexes mDataInfoList directly, so the adapter's order must
                // match it.
                BaseDataInfo dataInfo = mDataInfoList.get(position);
                Intent intent = new Intent(mActivity, CollectActivity.class);
                intent.putExtra("DataInfo", dataInfo);
                mActivity.startActivity(intent);
            }

            @Override
            public void NotifyMainChangeUI(boolean b) {
                // When no MainFragment was set, or a refresh is running, the parent fragment is
                // cast to MainFragment, so this fragment must then be nested in one.
                if (mainFragment != null && !mSwipeRefresh.isRefreshing()) {
                    mainFragment.setEditingTopUI(b);
                } else {
                    ((MainFragment) getParentFragment()).setEditingTopUI(b);
                }
            }

            @Override
            public void OnItemDelete(View v, int position) {
                if (mDataInfoList != null && mDataInfoList.size() > 0) {
                    mOperateDataInfo = mDataInfoList.get(position);
                    // Notebooks with isMain equal to 1, or with the fixed id, are refused with a
                    // toast; any other notebook goes to the confirmation dialog.
                    if (((NoteBookInfo) mOperateDataInfo).isMain != 1 && !((NoteBookInfo) mOperateDataInfo).bookId.equals("1010_1470585600008")) {
                        delete();
                    } else {
                        ToastUtil.makeText(getActivity(), R.string.def_collect_not_allow_del);
                    }
                }
            }

            @Override
            public void OnItemEdit(View v, BaseDataInfo dataInfo) {
                // Opens NotebookActivity in edit mode, not creation mode, with type "favorite".
                if (mDataInfoList != null && mDataInfoList.size() > 0) {
                    Intent intent = new Intent(getActivity(), NotebookActivity.class);
                    intent.putExtra("DataInfo", dataInfo);
                    intent.putExtra("isNew", false);
                    intent.putExtra("nType", "favorite");
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void UpdateListRank() {
                CommLog.d("update list rank success");
                // After a drag, the adapter's id list in its new order is saved as the "favorite"
                // notebook order.
                ArrayList<String> idsList = mAdapter.getConvertedList();
                NotebookManager.asyncUpdateNotebookOrder("favorite", idsList);
            }
        });
        rv_container.setAdapter(mAdapter);
        // 为recyclerview设置点击和 拖动的帮助类
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv_container);
    }

    private void initListener() {
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh waits 1500 ms on a background thread, then posts REFRESH_OK to stop
                // the spinner and reload; the external listener is notified on that background
                // thread.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(1500);
                        sendMainHandlerMessage(REFRESH_OK, null);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefreshStart();
                        }
                    }
                });
            }
        });
    }

    /**
     * Lets other components force a reload; it goes through the handler so initData is started
     * from the main thread.
     */
    public void onRefreshCollectListener() {
        CommLog.e("Collectfragment", "Collectfragment接收到刷新了,更新收藏本页面的监听事件-----------------------");
        sendMainHandlerMessage(PAGE_ON_RESUME, null);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {
        void onRefreshStart();
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case REFRESH_OK:
                mSwipeRefresh.setRefreshing(false);
                initData();
                break;
            case PAGE_ON_RESUME:
                initData();
                break;
            // The list is replaced on the main thread, then the count and bubble check run on a
            // background thread with a copy of the list, and the adapter is updated on the main thread.
            case GET_ALL_DATA_INIT: {
                mDataInfoList.clear();
                mDataInfoList.addAll((ArrayList<BaseDataInfo>) msg.obj);
                // checkBubble runs on a background thread with this copy, so a later
                // GET_ALL_DATA_INIT clearing mDataInfoList on the main thread cannot change the
                // list it iterates.
                final ArrayList<BaseDataInfo> snapshot = new ArrayList<>(mDataInfoList);
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        getNoteNumCount();
                        // If the handler is gone the adapter is not updated, but checkBubble still
                        // runs.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.setDataCount(mCount);
                                    setAdapterData();
                                }
                            });
                        }
                        checkBubble(snapshot);
                    }
                });
                break;
            }
            case GET_ALL_NOTES: {
                ArrayList<BaseDataInfo> list = (ArrayList<BaseDataInfo>) msg.obj;
                // Only a non-empty result is sent to the trash; the notebook itself is deleted
                // either way, then the list is reloaded.
                if (list.size() > 0) {
                    TrashManager.asyncMoveToTrashBatchNew(list);
                }
                NotebookManager.deleteNotebook(mOperateDataInfo.dataId);
                initData();
                break;
            }
        }
    }

    private void getNoteNumCount() {
        //在这里获取收藏本的数目，更新adapter
        mCount = DataManager.getDataCountByNotebookId("1010_1470585600008");
    }

    @Override
    public void onResume() {
        super.onResume();
        // "main_style_changed_coll" is cleared after use, so a style change is applied once per
        // time it is set.
        if (CommUtils.getPreferenceBoolean("main_style_changed_coll", false)) {
            int mainStyle = CommUtils.getPreferenceInt("main_style", 4);
            if (mainStyle == 4) {
                mLayoutManager.setSpanCount(2);
                mAdapter.setStyle(4);
            } else {
                mLayoutManager.setSpanCount(3);
                mAdapter.setStyle(9);
            }
            CommUtils.savePreference("main_style_changed_coll", false);
        }
        // The static flag is cleared once the reload is queued, so each request triggers one
        // reload.
        if (YinjiApplication.should_load_collect_book_again) {
            sendMainHandlerMessage(PAGE_ON_RESUME, null);
            YinjiApplication.should_load_collect_book_again = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each shared receiver is unregistered only if its flag says it is registered;
        // unregisterReceiver throws IllegalArgumentException for a receiver not registered with
        // this context, and a failure on the first receiver returns before the second is checked.
        if (DoPullDataReceiver.receiver != null && DoPullDataReceiver.receiver.getRegisteFlag()) {
            try {
                mActivity.unregisterReceiver(DoPullDataReceiver.receiver);
                DoPullDataReceiver.receiver.setRegisteFlag(false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            CommLog.e("注销了DoPullDataReceiver");
        }
        if (DoSyncDataReceiver.receiver != null && DoSyncDataReceiver.receiver.getRegisteFlag()) {
            try {
                mActivity.unregisterReceiver(DoSyncDataReceiver.receiver);
            } catch (IllegalArgumentException e) {
                DoSyncDataReceiver.receiver.setRegisteFlag(false);
                e.printStackTrace();
                return;
            }
            CommLog.e("注销了DoSyncDataReceiver");
        }
    }

    @Override
    public void onSelected() {
        CommLog.e("收藏显示了");
    }

    private void initData() {
        // A failed load leaves the list and adapter as they were; on success msg[0] must be an
        // ArrayList<BaseDataInfo>, as GET_ALL_DATA_INIT casts it.
        NotebookManager.asyncGetNotebookListNew("favorite", new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                sendMainHandlerMessage(GET_ALL_DATA_INIT, msg[0]);
            }

            @Override
            public void onFailed(Object... msg) {
            }
        });

    }

    private void setAdapterData() {
        mAdapter.setDataInfo(mDataInfoList);
    }

    private void delete() {
        Resources res = getActivity().getResources();
        // Confirming fetches the notebook's contents with 0 and Integer.MAX_VALUE after its id and
        // hands the result to GET_ALL_NOTES on the main handler; cancelling or dismissing does
        // nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle(res.getString(R.string.q_notebook_collect_del))
                .setMessage(res.getString(R.string.notebook_del_collect_notice))
                .setPositiveButton(res.getString(R.string.notebook_collect_del_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        FavoriteManager.asyncGetDataByNoteBook(new ICallBack() {
                            @Override
                            public void onSuccess(Object... msg) {
                                // If the handler is gone the result is dropped and the notebook is
                                // not deleted.
                                if (mainHandler != null) {
                                    ArrayList<BaseDataInfo> dataInfoList = (ArrayList<BaseDataInfo>) msg[0];
                                    Message msgs = mainHandler.obtainMessage();
                                    msgs.what = GET_ALL_NOTES;
                                    msgs.obj = dataInfoList;
                                    mainHandler.sendMessage(msgs);
                                }
                            }

                            @Override
                            public void onFailed(Object... msg) {
                            }
                        }, mOperateDataInfo.dataId, 0, Integer.MAX_VALUE);
                    }
                }).setNegativeButton(res.getString(R.string.notebook_del_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setCancelable(true).show();
    }

    /**
     * 启动时主界面有收藏文件，而且总文件数大于等于2，说明已经用过收藏本，提示使用引导
     *
     * @param list 收藏笔记本
     */
    private void checkBubble(ArrayList<BaseDataInfo> list) {
        // Runs on a background thread, so the total is read off the main thread.
        int count = FavoriteManager.getTotalNum();
        // Needs at least two notebooks and a positive total, e.g. three notebooks and a total of 5
        // pass, while one notebook or a total of 0 do not.
        if (list.size() > 0 && list.size() >= 2 && count > 0) {
            for (BaseDataInfo info : list) {
                // The fixed id appears once in a normal list, so while "collectBubble_v2" is true
                // (its default) one broadcast with "collect" set to true is sent.
                if (info.dataId.equals("1010_1470585600008") && CommUtils.getPreferenceBoolean("collectBubble_v2", true)) {
                    Intent intent = new Intent();
                    intent.setAction("com.weldario.app.SHOW_MIAN_BUBBLE");
                    intent.putExtra("collect", true);
                    mActivity.sendBroadcast(intent);
                }
            }
        }
    }

    private void initCheckHasFavorite() {

    }
}
