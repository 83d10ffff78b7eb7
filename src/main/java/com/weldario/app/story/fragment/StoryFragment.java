/*
 * Shows stored notes, filtered to picture story themes, in a single-column list loaded in pages of
 * 100 rows. NoteManager fetches each page asynchronously. The callback posts the page to
 * mainHandler as GET_DATA_OK. processMainHandleMessage then clears or appends the backing list,
 * updates the adapter, advances the page counter and switches the load-more footer.
 * Pull-to-refresh waits 1500 ms and then sends REFRESH_OK, which reloads from page zero. A
 * long-press enters multi-select mode, which locks load-more and tells the parent HomeFragment to
 * show multi-operate controls; exitRecycleSelectModel undoes both.
 */
package com.weldario.app.story.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.listener.OnRecyclerViewScrollListener;
import com.weldario.app.story.R;
import com.weldario.app.story.adapter.StoryMainPageListAdapter;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 故事MainPage的MainRecyclerViewFragment类
 */
public class StoryFragment extends BaseFragment
{

    /**
     * Pull-to-refresh container; while it is refreshing, touches on the list are consumed and a
     * long-press does not start selection.
     */
    public SwipeRefreshLayout mSwipeRefLayout;

    private RecyclerView main_recycler_view;
    private StoryItemListener mStoryItemListener;
    /**
     * Backing list handed to the adapter; it is cleared on a reload from page zero, appended to on
     * load-more, and holds only entries that passed filterStoryData.
     */
    private ArrayList<BaseDataInfo> mStoryDataList;

    /**
     * 分页常量
     */
    private static final int PAGE_SIZE = 100;

    /**
     * 当前页数索引
     */
    private int current_page_number = 0;

    /**
     * 最后一次的分页索引
     */
    private int last_page_number = 0;

    /**
     * Passed to initData as its origin and echoed back in GET_DATA_OK's arg1: MORE appends to the
     * current list, RESUME restarts at page zero and clears it.
     */
    private static final int INIT_DATA_FROM_MORE = 1002;
    private static final int INIT_DATA_FROM_RESUME = 1001;
    /**
     * PAGE_ON_RESUME asks for a full reload; GET_DATA_OK carries a fetched page in obj;
     * NO_MORE_DATA puts the footer in its end state; REFRESH_OK stops the spinner and reloads.
     */
    private static final int PAGE_ON_RESUME = 1015;
    private static final int GET_DATA_OK = 1102;
    private static final int NO_MORE_DATA = 1103;
    private static final int REFRESH_OK = 1104;

    private View mLoadMoreView;//加载更多的footer
    private TextView tv_load_more;//提示语
    private ProgressBar pb_load_progress;//加载更多进度条

    private FragmentActivity mActivity;

    private boolean isSelectModel = false;//判断是否是多选模式
    private int selectCount = 0;//选中几条数据

    private OnRecyclerViewScrollListener onRecyclerViewScrollListener;

    /**
     * Load-more lock of the scroll listener as it was when selection mode began, so
     * exitRecycleSelectModel can put it back; starts as true.
     */
    private boolean isLoadingMore = true;

    /**
     * Must be set through setFragment before any item is long-pressed, because
     * showSelectTitleCount writes to its tv_editing_sel_count directly.
     */
    private HomeFragment homeFragment;

    public void setFragment(HomeFragment mainFragment)
    {
        this.homeFragment = mainFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity is captured once here and later used for the adapter, the vibrator service
        // and the detail intent.
        this.mActivity = getActivity();
        this.mStoryDataList = new ArrayList<>();
        mStoryItemListener = new StoryItemListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_story, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initView creates the adapter and initLoadMoreView the footer views that the data
        // messages update, so both must run before the first load from page zero.
        initView(view);
        initLoadMoreView();
        initListener();
        initData(INIT_DATA_FROM_RESUME);
    }

    /**
     * Created in initView; it holds the isSelected position flags and isSelectedDataIds that
     * multi-select reads and clears.
     */
    public StoryMainPageListAdapter mainRecycleViewAdapter;

    private void initView(View view)
    {
        mSwipeRefLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        /** 创建RecyclerView */
        main_recycler_view = (RecyclerView) view.findViewById(R.id.main_recycler_view);
        /** 设置RecyclerView大小固定 */
        main_recycler_view.setHasFixedSize(true);
        // A staggered grid with one span gives a single vertical column.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        main_recycler_view.setLayoutManager(mLayoutManager);
        mainRecycleViewAdapter = new StoryMainPageListAdapter(mActivity);
        mainRecycleViewAdapter.setOnItemClickListener(mStoryItemListener);
        main_recycler_view.setAdapter(mainRecycleViewAdapter);
        ((SimpleItemAnimator) main_recycler_view.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * 初始化加载更多的footer布局
     */
    private void initLoadMoreView()
    {
        // Inflated with no parent; it is attached only when the scroll listener's onStart installs
        // it as the adapter footer.
        mLoadMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_list_more, null);
        LinearLayout footer_list_more = (LinearLayout) mLoadMoreView.findViewById(R.id.footer_list_more);
        tv_load_more = (TextView) mLoadMoreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) mLoadMoreView.findViewById(R.id.pb_load_progress);
        footer_list_more.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Called from the refresh Runnable, right after REFRESH_OK has been queued.
     */
    private OnRefreshListener onRefreshListener;

    private void initListener()
    {
        //注册滚动的监听事件
        setOnRecyclerViewScrollListener();

        //下拉刷新注册事件
        mSwipeRefLayout.setColorSchemeResources(R.color.main_top_color,
                R.color.main_top_color,
                R.color.main_top_color,
                R.color.main_top_color);
        mSwipeRefLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                AsyncTaskUtils.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Keeps the spinner up for 1500 ms before REFRESH_OK stops it and reloads
                        // page zero.
                        SystemClock.sleep(1500);
                        sendMainHandlerMessage(REFRESH_OK, null);
                        if (onRefreshListener != null)
                        {
                            onRefreshListener.onRefreshStart();
                        }
                    }
                });
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener)
    {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Entry point for outside refresh requests; it queues PAGE_ON_RESUME so the reload goes
     * through the handler, just as onResume's does.
     */
    public void onRefreshStoryListener()
    {
        CommLog.e("Storyfragment", "Storyfragment接收到刷新了,更新笔记本页面的监听事件-----------------------");
        sendMainHandlerMessage(PAGE_ON_RESUME, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Returning to the page drops any half-made selection before a reload can change the list.
        if (isSelectModel)
        {
            exitRecycleSelectModel();
        }
        // The application-wide flag is used up here: one reload is queued and the flag reset, so
        // later resumes skip it.
        if (YinjiApplication.should_load_story_again)
        {
            sendMainHandlerMessage(PAGE_ON_RESUME, null);
            YinjiApplication.should_load_story_again = false;
        }
    }

    @Override
    public void onSelected()
    {

    }

    /**
     * 初始化分页数据
     */
    private void initData(final int initFromWhere)
    {
        // Only a reload resets the counter and detaches the load-more footer. Load-more keeps
        // current_page_number, so the query offset is current_page_number * PAGE_SIZE; for
        // example, page 2 starts at row 200.
        if (initFromWhere == INIT_DATA_FROM_RESUME)
        {// 从首次创建、重新进入或刷新过来
            // 重置分页数
            current_page_number = 0;
            if (mainRecycleViewAdapter != null)
            {
                if (mainRecycleViewAdapter.getFooterView2() != null)
                {
                    mainRecycleViewAdapter.setFooterView2(null);
                }
            }
        }
        // The flag passed to the query is the inverse of whether a notebook password is set.
        Boolean isOpenSecret = NotebookManager.isPasswordSet();
        isOpenSecret = !isOpenSecret;
        NoteManager.asyncGetDataByCalendar(isOpenSecret,
                current_page_number * PAGE_SIZE,
                PAGE_SIZE,
                0, // 时间戳begin
                0, // 时间戳end
                new ICallBack()
                {
                    @Override
                    public void onSuccess(Object... msg)
                    {
                        ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>)msg[0];
                        // A null result is treated as an empty page, which later takes the
                        // NO_MORE_DATA branch.
                        if (dataInfo == null)
                        {
                            dataInfo = new ArrayList<BaseDataInfo>();
                        }
                        CommLog.e(current_page_number + "页数");
                        // The page travels with its origin in arg1, so processMainHandleMessage
                        // can tell a reload from an append.
                        if (mainHandler != null)
                        {
                            Message message = mainHandler.obtainMessage();
                            message.what = GET_DATA_OK;
                            message.obj = dataInfo;
                            message.arg1 = initFromWhere;
                            mainHandler.sendMessage(message);
                        }
                    }

                    // On failure nothing is posted, so the list, the page counter and the footer
                    // keep their state.
                    @Override
                    public void onFailed(Object... msg)
                    {

                    }
                });//获取全部的笔记数据

    }

    @Override
    protected void processMainHandleMessage(Message msg)
    {
        super.processMainHandleMessage(msg);
        switch (msg.what)
        {
            case PAGE_ON_RESUME:
                initData(INIT_DATA_FROM_RESUME);
                break;
            case GET_DATA_OK:
                // A reload replaces the list, so old entries are dropped before the new page is
                // added.
                if (msg.arg1 == INIT_DATA_FROM_RESUME)
                {// 重新加载数据 直接将之前的数据移除即可
                    if (mStoryDataList != null)
                    {
                        mStoryDataList.clear();
                    }
                }

                ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>)msg.obj;
                // The raw size is taken before filtering, so paging follows rows returned by the
                // query, not stories shown: a full page of 100 rows holding 3 stories still moves
                // on to the next page.
                int tempSize = dataInfo.size();
                filterStoryData(dataInfo);
                mStoryDataList.addAll(dataInfo);
                if (msg.arg1 == INIT_DATA_FROM_MORE)
                {
                    mainRecycleViewAdapter.setDataInfos(mStoryDataList);
                }
                else
                {
                    mainRecycleViewAdapter.setDataInfos(mStoryDataList);
                }
                // Worked cases: 100 rows unlocks load-more and moves page 0 to page 1. Both 0 rows
                // and 40 rows end with NO_MORE_DATA, and the 40-row case also sets
                // current_page_number to last_page_number + 1.
                if (tempSize == PAGE_SIZE)
                {//返回满一页数据，允许继续加载下一页
                    if (onRecyclerViewScrollListener != null)
                    {
                        onRecyclerViewScrollListener.setLoadingMore(false);
                    }
                    current_page_number++;
                    last_page_number = current_page_number;
                    tv_load_more.setText(R.string.loading_data);
                    pb_load_progress.setVisibility(View.VISIBLE);
                }
                else if (tempSize == 0)
                {
                    // 没有数据 展示最后 数据以全部加载UI
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                }
                else
                {// 不满足一页数据 也说明已经无更多数据
                    current_page_number = last_page_number + 1;
                    sendMainHandlerMessage(NO_MORE_DATA, null);
                }
                break;
            case NO_MORE_DATA:
                // Locking the scroll listener stops further onLoadMore calls until a later full
                // page unlocks it.
                if (onRecyclerViewScrollListener != null)
                {
                    onRecyclerViewScrollListener.setLoadingMore(true);
                }
                tv_load_more.setText(R.string.no_more_data);
                pb_load_progress.setVisibility(View.GONE);
                break;
            case REFRESH_OK:
                // The spinner is stopped first, then the list reloads from page zero.
                mSwipeRefLayout.setRefreshing(false);
                // 刷新完成 进行更新UI
                initData(INIT_DATA_FROM_RESUME);
                break;
            default:
                break;
        }

    }

    /**
     * Keeps only JsonDataInfo entries whose ntype is PictureStoryTheme and removes the rest in
     * place through the iterator, which avoids a ConcurrentModificationException; null or empty
     * lists are left untouched.
     */
    private void filterStoryData(ArrayList<BaseDataInfo> dataInfo)
    {
        if (dataInfo != null && dataInfo.size() > 0)
        {
            Iterator<BaseDataInfo> iterator = dataInfo.iterator();
            while (iterator.hasNext())
            {
                BaseDataInfo baseDataInfo = iterator.next();
                if (baseDataInfo instanceof JsonDataInfo)
                {
                    JsonDataInfo jsonDataInfo = (JsonDataInfo)baseDataInfo;
                    if (!jsonDataInfo.ntype.equals("PictureStoryTheme"))
                    {
                        iterator.remove();
                    }
                }
                else
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Routes adapter clicks: in selection mode a tap toggles the item's flag and adjusts
     * selectCount, otherwise it opens the note.
     */
    private class StoryItemListener implements StoryMainPageListAdapter.OnItemClickListener
    {
        /**
         * 单击item点击事件
         *
         * @param view     View
         * @param position int
         */
        @Override
        public void onItemClick(View view, int position)
        {
            if (isSelectModel)
            {
                if (mainRecycleViewAdapter.isSelected.get(position))
                {
                    mainRecycleViewAdapter.isSelected.put(position, false);
                    selectCount--;
                }
                else
                {
                    mainRecycleViewAdapter.isSelected.put(position, true);
                    selectCount++;
                }
                showSelectTitleCount();
                // Only the tapped row is rebound; change animations were turned off in initView.
                mainRecycleViewAdapter.notifyItemChanged(position);
            }
            else
            {
                clickItem(position);//Item 的点击事件
            }
        }

        /**
         * 长按item点击事件
         *
         * @param view View
         * @param position int
         */
        @Override
        public boolean onItemLongClick(View view, int position)
        {
            boolean canSelect = false;
            // A long-press is refused while already selecting or while a refresh runs; the method
            // returns true only when selection starts.
            if (isSelectModel || mSwipeRefLayout.isRefreshing())
            {
                canSelect = false;
            }
            else
            {
                canSelect = true;
                isSelectModel = true;
                showLongClickRecycleAdapter(position);
            }
            return canSelect;
        }
    }

    /**
     * Marks the pressed item, enters selection mode with a count of 1, shows the count and rebinds
     * that row.
     */
    private void showLongClickRecycleAdapter(int position)
    {
        mainRecycleViewAdapter.isSelected.put(position, true);
        showSelectModel();
        showSelectTitleCount();
        mainRecycleViewAdapter.notifyItemChanged(position);
    }

    private void showSelectTitleCount()
    {
        String selCount = getActivity().getResources().getString(R.string.selected_count, selectCount);
        homeFragment.tv_editing_sel_count.setText(selCount);
    }

    private void showSelectModel()
    {
        if (onRecyclerViewScrollListener != null)
        {
            // The current lock is saved before being forced on, so leaving selection restores
            // whatever paging state came before.
            isLoadingMore = onRecyclerViewScrollListener.isLoadingMore();
            onRecyclerViewScrollListener.setLoadingMore(true);
        }
        isSelectModel = true;
        selectCount = 1;

        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 0 ms and then vibrates for 50 ms; -1 means it does not repeat.
        vibrator.vibrate(new long[]
                {
                        0,
                        50
                }, -1);
        // The parent fragment is cast to HomeFragment, so this fragment must be hosted inside one.
        HomeFragment fragment = (HomeFragment) getParentFragment();
        fragment.setMultipleOperate(isSelectModel);
    }

    /**
     * Restores the saved load-more lock, clears the adapter's selection flags and ids and leaves
     * multi-operate mode in the parent; selectCount is set again the next time showSelectModel
     * runs.
     */
    public void exitRecycleSelectModel()
    {
        if (onRecyclerViewScrollListener != null)
        {
            onRecyclerViewScrollListener.setLoadingMore(isLoadingMore);
        }
        isSelectModel = false;
        mainRecycleViewAdapter.refreshItemChanged();
        mainRecycleViewAdapter.initDataSelect();
        mainRecycleViewAdapter.isSelectedDataIds.clear();
        HomeFragment fragment = (HomeFragment) getParentFragment();
        fragment.setMultipleOperate(isSelectModel);
    }

    /**
     * 处理主页Item的点击事件
     *
     * @param position //判断点击条目的位置
     */
    private void clickItem(int position)
    {
        // Positions at or past the list size are ignored.
        if (position < mStoryDataList.size())
        {
            BaseDataInfo dataInfo = mStoryDataList.get(position);
            ArrayList<String> ids = new ArrayList<>();
            // The ids of every listed story are passed along with the tapped one, in list order.
            for (BaseDataInfo info : mStoryDataList)
            {
                ids.add(info.dataId);
            }
            Intent intent = new Intent(mActivity, NoteViewFragmentActivity.class);
            intent.putExtra("dataId", dataInfo.dataId);
            intent.putStringArrayListExtra("dataIds", ids);
            getActivity().startActivity(intent);
        }
    }

    /**
     * 实现的滚动监听事件
     */
    private void setOnRecyclerViewScrollListener()
    {
        onRecyclerViewScrollListener = new OnRecyclerViewScrollListener()
        {
            @Override
            public void onStart()
            {
                // Attaching the footer and scrolling to the end brings the loading row into view;
                // with a header the target index is one further.
                mainRecycleViewAdapter.setFooterView2(mLoadMoreView);
                if (mainRecycleViewAdapter.hasHeader())
                {
                    main_recycler_view.smoothScrollToPosition(mainRecycleViewAdapter.getItemCount() + 1);
                }
                else
                {
                    main_recycler_view.smoothScrollToPosition(mainRecycleViewAdapter.getItemCount());
                }
            }

            @Override
            public void onLoadMore()
            {
                initData(INIT_DATA_FROM_MORE);
            }

            @Override
            public void onScoll(int position)
            {
                // Reaching the top turns pull-to-refresh back on unless selection mode is active.
                if (position == 0)
                {
                    if (!isSelectModel)
                    {
                        mSwipeRefLayout.setEnabled(true);
                    }
                }
            }

        };
        main_recycler_view.addOnScrollListener(onRecyclerViewScrollListener);
        main_recycler_view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true while refreshing consumes the touch, so the list ignores
                // scrolling and taps during a refresh.
                return mSwipeRefLayout.isRefreshing();
            }
        });
    }

    /**
     * Lets an outside listener learn when a pull-to-refresh has finished its delay.
     */
    public interface OnRefreshListener
    {
        void onRefreshStart();
    }

    /**
     * For each selected id, removes the first matching entry from the backing list and then
     * refreshes the whole adapter. The inner loop breaks right after remove, so the for-each
     * iterator never steps over the changed list.
     */
    public void splitDeleteIds()
    {
        for (String dataId : mainRecycleViewAdapter.isSelectedDataIds)
        {
            for (BaseDataInfo baseDataInfo : mStoryDataList)
            {
                if (baseDataInfo.dataId.equals(dataId))
                {
                    mStoryDataList.remove(baseDataInfo);
                    break;
                }
            }
        }
        mainRecycleViewAdapter.notifyDataSetChanged();
    }
}
