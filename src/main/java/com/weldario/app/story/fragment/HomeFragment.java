/*
 * Drives the home screen: a two-page pager with the story list at index 0 and the diary list at
 * index 1, a top bar of entry buttons, a sync-status tip and a wallpaper background. onCreate
 * binds DataService and registers the bubble and theme receivers. Pull-to-refresh in either page
 * asks the service binder to pull and sync, while DoPullDataReceiver and DoSyncDataReceiver
 * callbacks drive the spinning sync icon and toasts. Background tasks post message codes through
 * sendMainHandlerMessage, and processMainHandleMessage turns them into view updates. Two editing
 * modes, notebook moving and story multi-select, hide the usual controls and lock paging until
 * they end.
 */
package com.weldario.app.story.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.activity.CalendarListViewActivity;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.InfoTagActivity;
import com.weldario.app.note.activity.SearchActivity;
import com.weldario.app.note.activity.WallPagerActivity;
import com.weldario.app.note.fragment.MainFragment;
import com.weldario.app.note.fragment.MemoFragment;
import com.weldario.app.note.view.springindicator.SpringIndicator;
import com.weldario.app.note.view.springindicator.viewpager.ScrollerViewPager;
import com.weldario.app.story.R;
import com.weldario.app.story.adapter.MyFragmentPagerAdapter;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.GestureVerifyActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.compoment.DoPullDataReceiver;
import com.weldario.app.unit.compoment.DoSyncDataReceiver;
import com.weldario.app.unit.connection.DataCheckConnectionNote;
import com.weldario.app.unit.util.ValidatorUtil;
import com.weldario.app.unit.view.DownLoadThemeView;
import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.HintManager;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.TemplateWorker;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.GlideImageLoader;
import com.weldario.multiphoto.PhotoMutiSelectActivity;
import com.weldario.multiphoto.imageview.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Inherits dataConnection, sendMainHandlerMessage and setEditingTopUI from MainFragment. It is its
 * own click listener for the top-bar icons and the batch-action buttons, all routed through
 * onClick by view id.
 */
public class HomeFragment extends MainFragment implements View.OnClickListener {

    /**
     * Posted when TrashManager reports a successful batch move. The handler then refreshes counts,
     * clears the story selection and closes the progress dialog.
     */
    public static final int DELETE_SUCCESS = 1108;
    /**
     * Message codes that the runnables in this class post and that processMainHandleMessage
     * switches on. The values only need to stay distinct from each other within that switch.
     */
    private static final int GET_FEEDBACK_COUNT_SUCCESS = 10116;
    private static final int GET_SYNC_COUNT_SUCCESS = 10115;
    private static final int GET_THEME_LIST_SUCCESS = 10111;
    private static final int GET_THEME_NATIVE_LIST_FAIL = 10112;
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Posted from onResume only when a user exists. It runs the sync-count check, the
     * feedback/avatar refresh and checkData.
     */
    static final int PAGE_ON_RESUME = 1014;
    /**
     * Posted after a pull notify or a successful sync. It reruns the sync count and the avatar
     * refresh, but not checkData, so it never triggers another auto pull.
     */
    private static final int REFRESH_OK = 1047;


    private View fragmentView;

    /**
     * Page 0 of the pager. Delete handling, the cancel button and the batch buttons reach into it
     * for its adapter's selected ids and to leave select mode.
     */
    public StoryFragment storyFragment;

    public TextView tv_tag_name;

    private TextView tv_main_sync_tip;

    /**
     * iv_main_sync is the sync icon that runs operatingAnim while a pull or sync is in progress.
     * stopAnim hides it again.
     */
    private ImageView iv_main_tag, iv_main_calendar, iv_main_search, iv_main_sync, iv_feedback_red_point, iv_collect_guide;

    public ImageView multiple_actions, iv_main_all_tag, iv_main_all_book, iv_main_all_delete, iv_template;

    public LinearLayout ll_tag_and_delete;

    /**
     * Host activity, captured in onCreate. Every intent, receiver registration and service bind in
     * this class goes through it, so nothing here may run before onCreate.
     */
    private FragmentActivity mainAct;

    private CircleImageView iv_user_head;

    private RelativeLayout main_user;

    private ScrollerViewPager viewPager;

    private SpringIndicator springIndicator;

    /**
     * Page 1 of the pager. Its adapter and swipeRefreshLayout are touched directly by setMoveDone,
     * setEditingTopUI and updateTheme.
     */
    private MemoFragment memoFragment;

    /**
     * Created lazily in refreshListener and then reused. unregisterReceiver works through the
     * static DoPullDataReceiver.receiver rather than this field.
     */
    private DoPullDataReceiver doPullDataReceiver;

    private DoSyncDataReceiver doSyncDataReceiver;

    /**
     * Created anew by each showLoadDialog call. It is closed either from DELETE_SUCCESS handling
     * or from the delete failure callback.
     */
    private ProgressDialog mTaskDialog;

    /**
     * Set by showNoteSyncCount: true for a logged-in user who is online, false when not logged in.
     * refreshListener shows the sync icon only while it is true.
     */
    private boolean isLogined = false;

    private Animation operatingAnim, animationIn, animationOut;

    /**
     * Holds the current background drawable. Its bitmap is recycled before setMainBgImage loads a
     * new file and again in onDestroy.
     */
    private BitmapDrawable bitmapDrawable;

    private MyFragmentPagerAdapter fragmentAdapter;

    //应用程序打开模式  "short"(短文)   "diary"(日志)   "collect"(收藏)
    private String currentPage = "";

    /**
     * Pages in pager order. MyOnPageChangeListener maps position 0 to "short" and position 1 to
     * "diary", so this order must match that mapping.
     */
    private ArrayList<Fragment> mTabContents = new ArrayList<Fragment>();

    /**
     * rl_editing_top is the bar shown in both editing modes. Which of its buttons appear depends
     * on whether setEditingTopUI or setMultipleOperate opened it.
     */
    private RelativeLayout rl_editing_top, frag_main_bg;

    private TextView tv_editing_done, tv_chang_bg;

    public TextView tv_editing_cancel;

    public TextView tv_editing_sel_count;
    private boolean isShowPageChangeIcon = true; //判断当前菜单所在页（用于长按后的显示）

    /**
     * 笔记本气泡提示广播
     */
    private BubbleReceiver mBubbleReceiver;
    /**
     * Registered in onCreate for the theme-update action. On receipt it redraws the diary list
     * through updateTheme.
     */
    private ThemeOrderReceiver themeOrderReceiver;
    private View view_main_theme_bg;

    private int bottomThemeLayoutHeight = 0;
    public boolean isNotebookMoving = false; //笔记本正在编辑
    public boolean isNoteOperating = false;//笔记正在编辑

    /**
     * Binding and both receivers are tied to the activity, not the fragment view, so they last
     * until onDestroy releases each of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainAct = getActivity();
        // bindService connects asynchronously, so dataConnection.dataBinder may still be null for
        // a while. checkData and doData test it before use; the refresh runnables instead catch
        // whatever exception occurs.
        dataConnection = new DataCheckConnectionNote(UserManager.getInstance().getUserInfo(), this);
        final Intent bindIntent = new Intent(mainAct, DataService.class);
        mainAct.bindService(bindIntent, dataConnection, Context.BIND_AUTO_CREATE);
        /*set notebook bubble*/
        mBubbleReceiver = new BubbleReceiver();
        // The receiver is registered on the activity context and unregistered in onDestroy. While
        // the fragment exists, a matching broadcast can reach setBubble.
        mainAct.registerReceiver(mBubbleReceiver, new IntentFilter("com.weldario.app.SHOW_MIAN_BUBBLE"));

        // 更新主题处理逻辑
        themeOrderReceiver = new ThemeOrderReceiver(mainAct);
        mainAct.registerReceiver(themeOrderReceiver, new IntentFilter("com.weldario.mark.app.UPDATE_THEME"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * The order of these steps matters. initView binds the views that initDatas needs, initDatas
     * creates the two pages that initListener attaches refresh listeners to, and setBackground
     * needs frag_main_bg.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.fragmentView = view;

        // 初始化动画
        operatingAnim = AnimationUtils.loadAnimation(mainAct, R.anim.anim_ration_sycn);
        // A linear interpolator makes the loaded animation advance at a constant rate instead of
        // easing in and out on each run.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        initView(view);

        initDatas();

        initListener();

        initAnim();

        setBackground();
    }

    // 初始化淡入, 淡出动画
    private void initAnim() {
        // Two 300 ms fades, in and out. setFillAfter keeps the final alpha once each fade ends
        // instead of snapping back.
        animationIn = new AlphaAnimation(0f, 1.0f);
        animationIn.setDuration(300);
        animationIn.setFillAfter(true);

        animationOut = new AlphaAnimation(1.0f, 0f);
        animationOut.setDuration(300);
        animationOut.setFillAfter(true);
    }

    /**
     * Binds the views by id and casts each to its declared type, so the layout must keep these ids
     * and widget types. The template icon is hidden, and the tag, calendar and search icons start
     * visible through showIcon.
     */
    private void initView(View v) {
        tv_main_sync_tip = (TextView) v.findViewById(R.id.tv_main_sync_tip);
        main_user = (RelativeLayout) v.findViewById(R.id.main_user);

        iv_user_head = (CircleImageView) v.findViewById(R.id.iv_user_head);
        tv_tag_name = (TextView) v.findViewById(R.id.tv_user_name);
        iv_main_tag = (ImageView) v.findViewById(R.id.iv_main_tag);
        iv_main_calendar = (ImageView) v.findViewById(R.id.iv_main_calendar);
        iv_main_search = (ImageView) v.findViewById(R.id.iv_main_search);
        iv_template = (ImageView) v.findViewById(R.id.iv_template);
        iv_template.setVisibility(View.GONE);

        multiple_actions = (ImageView) v.findViewById(R.id.multiple_actions);
        iv_main_sync = (ImageView) v.findViewById(R.id.iv_main_sync);
        iv_feedback_red_point = (ImageView) v.findViewById(R.id.iv_feedback_red_point);

        viewPager = (ScrollerViewPager) v.findViewById(R.id.view_pager);

        iv_collect_guide = (ImageView) v.findViewById(R.id.iv_collect_guide);

        springIndicator = (SpringIndicator) v.findViewById(R.id.indicator);

        rl_editing_top = (RelativeLayout) v.findViewById(R.id.rl_editing_top);
        tv_editing_done = (TextView) v.findViewById(R.id.tv_editing_done);
        tv_chang_bg = (TextView) v.findViewById(R.id.tv_chang_bg);
        tv_editing_sel_count = (TextView) v.findViewById(R.id.tv_editing_sel_count);
        tv_editing_cancel = (TextView) v.findViewById(R.id.tv_editing_cancel);

        frag_main_bg = (RelativeLayout) v.findViewById(R.id.frag_main_bg);
        view_main_theme_bg = v.findViewById(R.id.view_main_theme_bg);

        iv_main_all_delete = (ImageView) v.findViewById(R.id.iv_main_all_delete);
        iv_main_all_tag = (ImageView) v.findViewById(R.id.iv_main_all_tag);
        iv_main_all_book = (ImageView) v.findViewById(R.id.iv_main_all_book);
        ll_tag_and_delete = (LinearLayout) v.findViewById(R.id.ll_tag_and_delete);

        showIcon();
    }

    private void initDatas() {
        // Clears the list first so that rebuilding the view does not append a second pair of
        // pages.
        if (mTabContents.size() != 0) {
            mTabContents.clear();
        }

        memoFragment = new MemoFragment();
        storyFragment = new StoryFragment();

        // Gives each page a reference back to this fragment before they are handed to the adapter.
        memoFragment.setFragment(HomeFragment.this);
        storyFragment.setFragment(HomeFragment.this);

        //注：这里的memorFragemnt 其实是日志, StoryFragment是短文
        mTabContents.add(storyFragment);
        mTabContents.add(memoFragment);

        // The adapter is set on the pager first, and the page list is supplied afterwards through
        // setFragment.
        fragmentAdapter = new MyFragmentPagerAdapter(HomeFragment.this, getChildFragmentManager());
        viewPager.setAdapter(fragmentAdapter);

        fragmentAdapter.setFragment(mTabContents);
        viewPager.fixScrollSpeed();
        // With only two pages, an offscreen limit of 1 keeps both pages alive whichever one is
        // shown.
        viewPager.setOffscreenPageLimit(1);
        // Page changes are observed through the indicator's listener, which is attached before the
        // pager is linked to it.
        springIndicator.setOnPageChangeListener(new MyOnPageChangeListener());
        springIndicator.setViewPager(viewPager);
    }

    /**
     * Clearing first restarts the animation from its start when refreshes overlap. Visibility is
     * left to the caller.
     */
    private void startAnim() {
        //clearAnimation():清除一个正在进行的动画。
        iv_main_sync.clearAnimation();
        iv_main_sync.startAnimation(operatingAnim);
    }

    /**
     * Clears the animation and hides the icon in the same step. A later refresh shows it again
     * only if isLogined is true.
     */
    private void stopAnim() {
        iv_main_sync.clearAnimation();
        iv_main_sync.setVisibility(View.GONE);
    }

    /**
     * Both pages' refresh listeners do the same work. They set up the pull and sync receivers on
     * the UI thread, then ask the binder on a worker thread to pull and sync for the current
     * userid.
     */
    private void initListener() {
        iv_main_calendar.setOnClickListener(this);
        iv_main_search.setOnClickListener(this);
        iv_main_tag.setOnClickListener(this);
        main_user.setOnClickListener(this);

        multiple_actions.setOnClickListener(this);
        view_main_theme_bg.setOnClickListener(this);

        memoFragment.setOnRefreshListener(new MemoFragment.OnRefreshListener() {
            @Override
            public void onRefreshStart() {
                initRefreshListener();

                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception is only printed, including a null binder before the
                            // service connects or a missing user. In that case the refresh just
                            // ends without data.
                            dataConnection.dataBinder.doPullAndSyncData(UserManager.getInstance().getUserInfo().userid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        });

        storyFragment.setOnRefreshListener(new StoryFragment.OnRefreshListener() {
            @Override
            public void onRefreshStart() {
                initRefreshListener();

                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dataConnection.dataBinder.doPullAndSyncData(UserManager.getInstance().getUserInfo().userid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

        });

        // An empty listener makes the bar clickable, so taps on it are consumed and do not reach
        // the views underneath.
        rl_editing_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        tv_editing_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMoveDone();
            }
        });

        tv_chang_bg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectMainBg();
            }
        });

        tv_editing_cancel.setOnClickListener(this);

        iv_main_all_tag.setOnClickListener(this);
        iv_main_all_book.setOnClickListener(this);
        iv_main_all_delete.setOnClickListener(this);

    }

    /**
     * 显示选择墙纸界面
     */
    private void selectMainBg() {
        // Only opens the wallpaper screen. onResume reloads the background only when
        // YinjiApplication.should_change_background is set.
        Intent intent = new Intent(mainAct, WallPagerActivity.class);
        mainAct.startActivity(intent);
    }

    /**
     * 笔记本编辑完成
     */
    @Override
    public void setMoveDone() {
        // Ends notebook-move mode. On the diary page with a ready adapter, it also switches the
        // adapter's UI back, rebuilds its add item and redraws. On the story page only the top UI
        // resets.
        Fragment fragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        setEditingTopUI(false);

        if (fragment instanceof MemoFragment && ((MemoFragment) fragment).mAdapter != null) {
            ((MemoFragment) fragment).mAdapter.setToggleChangeUI(true);
            ((MemoFragment) fragment).mAdapter.initFakeAddItemDataInfo();
            ((MemoFragment) fragment).mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * refreshListener touches views, but it is called from refresh callbacks and from doData's
     * worker thread, so it is always posted to the UI thread.
     */
    private void initRefreshListener() {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshListener();
            }
        });
    }

    private void refreshListener() {
        // A userid equal to the device id is treated like no login, the same test
        // showNoteSyncCount uses. Such a user, or one who is offline, gets no spinner.
        if (UserManager.getInstance().getUserInfo() != null && !UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId()) && CommUtils.hasInternet()) {
            startAnim();
            if (isLogined) {
                iv_main_sync.setVisibility(View.VISIBLE);
            }
        }

        if (doPullDataReceiver == null) {
            doPullDataReceiver = new DoPullDataReceiver(mainAct);
        }
        // When new data is pulled, both pages reload on a worker thread and REFRESH_OK is posted.
        // A failed pull stops the spinner, while onPullFinished does nothing.
        doPullDataReceiver.doPullData(new DoPullDataReceiver.OnPullCompleteListener() {

            @Override
            public void onPullNotify() {
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {

                        if (memoFragment != null) {
                            CommLog.e("Mainfragment", "发送刷新了,更新笔记的监听事件-----------------------");
                            memoFragment.onRefreshMemoListener();
                        }
                        if (storyFragment != null) {
                            CommLog.e("Mainfragment", "发送刷新了,更新图片说的首页的监听事件-----------------------");
                            storyFragment.onRefreshStoryListener();
                        }
                        sendMainHandlerMessage(REFRESH_OK, null);

                    }
                });

            }

            @Override
            public void onPullFinished() {
            }

            @Override
            public void onPullFailed() {
                stopAnim();
            }
        });

        if (doSyncDataReceiver == null) {
            doSyncDataReceiver = new DoSyncDataReceiver(mainAct);
        }
        // On success the toast depends on the pull. If doPullDataReceiver.isDownloading is still
        // true, the icon keeps spinning and a please-wait toast shows; otherwise the spinner stops
        // with a success toast. Offline, it only stops.
        doSyncDataReceiver.doSyncData(new DoSyncDataReceiver.OnSyncCompleteListener() {

            @Override
            public void onSyncOK() {
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.runOnUiThread(new Runnable() {
                            public void run() {
                                if (CommUtils.hasInternet()) {
                                    if (doPullDataReceiver.isDownloading) {
                                        ToastUtil.makeText(mainAct, "正在同步,请稍后...");
                                    } else {
                                        stopAnim();
                                        ToastUtil.makeText(mainAct, "同步成功");
                                    }
                                } else {
                                    stopAnim();
                                }
                            }
                        });

                        // Posted from the worker thread straight after queueing the UI runnable,
                        // without waiting for that runnable to run.
                        sendMainHandlerMessage(REFRESH_OK, null);
                    }
                });

            }

            @Override
            public void onSyncFailed() {
                stopAnim();
            }

        });
    }

    public void setBubble() {
        // The preference defaults to true and is written false the first time the guide shows, so
        // the guide appears at most once while that stored preference is kept.
        if (CommUtils.getPreferenceBoolean("notebookBubble_v2", true)) {
            iv_collect_guide.setVisibility(View.VISIBLE);
            CommUtils.savePreference("notebookBubble_v2", false);
            // Only the first tap (count 0) hides the guide. Later taps just increment count.
            iv_collect_guide.setOnClickListener(new View.OnClickListener() {
                private int count = 0;

                @Override
                public void onClick(View v) {
                    if (count == 0) {
                        iv_collect_guide.setVisibility(View.GONE);
                    }
                    count++;
                }
            });
        }
    }


    /**
     * The old bitmap is recycled before loading the new file. Drawable.createFromPath returns null
     * for a file it cannot decode, which leaves the background cleared.
     */
    public void setMainBgImage(String path) {
        if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
            bitmapDrawable.getBitmap().recycle();
            bitmapDrawable = null;
        }
        bitmapDrawable = (BitmapDrawable) BitmapDrawable.createFromPath(path);
        frag_main_bg.setBackground(bitmapDrawable);
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        // The base class handles the message first; the cases below add this fragment's own codes.
        super.processMainHandleMessage(msg);

        switch (msg.what) {
            case PAGE_ON_RESUME:
                checkNoteSync();
                displayUserName();
                checkData();
                break;

            case REFRESH_OK:
                checkNoteSync();
                displayUserName();
                break;

            case GET_THEME_LIST_SUCCESS: {
                ThemeInfo themeInfo = (ThemeInfo) msg.obj;
                downTheme(themeInfo);
            }
            break;
            case GET_THEME_NATIVE_LIST_FAIL:
                CommUtils.showToast("当前无可用网络");
                break;
            case GET_SYNC_COUNT_SUCCESS:
                // msg.obj carries the boxed Integer posted by checkNoteSync; the feedback case
                // below unboxes the one posted by displayUserName.
                final int count2 = (Integer) msg.obj;
                showNoteSyncCount(count2);
                break;
            case GET_FEEDBACK_COUNT_SUCCESS:
                int count = (Integer) msg.obj;
                disPlayFeedBackCount(count);
                break;
            // After the delete, the sync count and data are checked again. The story page then
            // drops the deleted ids and leaves select mode before the progress dialog closes.
            case DELETE_SUCCESS:
                checkNoteSync();
                checkData();
                if (storyFragment != null) {
                    storyFragment.splitDeleteIds();
                    storyFragment.exitRecycleSelectModel();
                }
                dismissLoadDialog();
                break;
        }
    }

    //check user data
    private void checkData() {
        // Logs the current user into the service when the binder is present, ignoring
        // RemoteException. When online, it then checks for pending server data through doData.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        if (userInfo != null) {
            try {
                if (dataConnection != null && dataConnection.dataBinder != null)
                    dataConnection.dataBinder.userLogin(userInfo.userid, userInfo.password);
            } catch (RemoteException e) {
            }
            if (CommUtils.hasInternet() && UserManager.getInstance().getUserInfo() != null) {
                doData(dataConnection);
            }
        }

    }

    /**
     * Proceeds only if the argument is non-null, this fragment's own binder is bound, and the
     * argument is a DataCheckConnectionNote. The pull count is then read off the UI thread.
     */
    @Override
    public void doData(final ServiceConnection dataCheckConnection) {
        if (dataCheckConnection != null && dataConnection.dataBinder != null) {
            try {
                if (!(dataCheckConnection instanceof DataCheckConnectionNote)) {
                    return;
                }
            } catch (NullPointerException e) {
                return;
            }

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                        if (userInfo != null) {
                            // A count of 0 does nothing. A count of 3, for example, first sets up
                            // the refresh receivers and spinner, then starts the automatic pull
                            // and sync.
                            int pullDataNum = ((DataCheckConnectionNote) dataCheckConnection).dataBinder.checkPullDataNum(userInfo.userid);
                            if (pullDataNum > 0) {
                                initRefreshListener();
                                ((DataCheckConnectionNote) dataCheckConnection).dataBinder.doAutoPullAndSyncData(userInfo.userid);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void checkNoteSync() {

        // The unsynced count is read on a worker thread and handed back through
        // GET_SYNC_COUNT_SUCCESS to showNoteSyncCount.
        AsyncTaskUtils.execute(new Runnable() {

            @Override
            public void run() {
                int count = UserManager.getInstance().getUnSyncCount();
                sendMainHandlerMessage(GET_SYNC_COUNT_SUCCESS, count);
            }
        });

    }

    /**
     * There are three cases: logged in and online, logged in and offline, and not logged in (no
     * user, or userid equal to the device id). In each case a count of 0 hides the tip. For
     * example, 5 while online shows a prompt to pull down.
     */
    private void showNoteSyncCount(int count) {
        if (UserManager.getInstance().getUserInfo() != null && !UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId())) {
            if (CommUtils.hasInternet()) {
                isLogined = true;
                if (count > 0) {
                    tv_main_sync_tip.setVisibility(View.VISIBLE);
                    tv_main_sync_tip.setText("您有" + count + "条笔记未云备份，请下拉");
                } else {
                    tv_main_sync_tip.setVisibility(View.GONE);
                }
            } else {//no network
                if (count > 0) {
                    tv_main_sync_tip.setVisibility(View.VISIBLE);
                    tv_main_sync_tip.setText("因网络不畅,您有" + count + "条笔记未云备份");
                } else {
                    tv_main_sync_tip.setVisibility(View.GONE);
                }
            }
        } else {//用户未登录
            // The not-logged-in branch also stops the spinner and clears isLogined, so later
            // refreshes keep the sync icon hidden.
            stopAnim();
            isLogined = false;
            tv_main_sync_tip.setText("未登录");
            if (count > 0) {
                tv_main_sync_tip.setVisibility(View.VISIBLE);
                tv_main_sync_tip.setText("您还没登录，" + count + "篇笔记未云备份");
            } else {
                tv_main_sync_tip.setVisibility(View.GONE);
            }
        }
    }

    private void displayUserName() {
        // Reads the unread feedback count on a worker thread. disPlayFeedBackCount then uses it
        // for the red dot and also refreshes the avatar.
        AsyncTaskUtils.execute(new Runnable() {

            @Override
            public void run() {
                int count = HintManager.getFeedBackUnreadCount();
                sendMainHandlerMessage(GET_FEEDBACK_COUNT_SUCCESS, count);
            }

        });
    }

    private void disPlayFeedBackCount(int count) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (count > 0) {
            iv_feedback_red_point.setVisibility(View.VISIBLE);
        } else {
            iv_feedback_red_point.setVisibility(View.GONE);
        }
        if (userInfo != null && !userInfo.userid.equals(CommUtils.getDeviceId())) {
            ProfileInfo profileInfo = ProfileManager.getProfile();
            if (profileInfo.headImg != null) {
                File headImgFile = new File(profileInfo.headImg);
                if (headImgFile.isFile()) {
                    GlideImageLoader.displayImage("file://" + profileInfo.headImg, iv_user_head);
                } else {
                    if(ValidatorUtil.isUrl(profileInfo.headImg)){
                        GlideImageLoader.displayImage(profileInfo.headImg, iv_user_head);
                    }else{
                        iv_user_head.setImageResource(R.mipmap.pic_faces_normal);
                    }
                }
            } else {
                iv_user_head.setImageResource(R.mipmap.pic_faces_normal);
            }
        } else {
            iv_user_head.setImageResource(R.mipmap.pic_faces_normal);
        }
    }

    /**
     * A pending background change is applied once and its flag cleared. With no user, the login
     * screen opens and the host activity finishes, so PAGE_ON_RESUME is sent only for an existing
     * user.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 更改背景
        if (YinjiApplication.should_change_background) {
            setBackground();
            YinjiApplication.should_change_background = false;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        if (userInfo == null) {
            Intent intent = new Intent(mainAct, LoginRegisterActivity.class);
            intent.putExtra("NoHaveDed", false);
            mainAct.startActivity(intent);
            mainAct.finish();
        } else {
            sendMainHandlerMessage(PAGE_ON_RESUME, null);
        }

        // The flag is cleared before checkGesture, so the gesture check runs only on the first
        // resume while isFirstIn stays false.
        if (YinjiApplication.isFirstIn) {
            YinjiApplication.isFirstIn = false;

            checkGesture();
        }
    }

    private void showIcon() {
        iv_main_tag.setVisibility(View.VISIBLE);
        iv_main_calendar.setVisibility(View.VISIBLE);
        iv_main_search.setVisibility(View.VISIBLE);
    }

    private void hideIcon() {
        iv_main_tag.setVisibility(View.GONE);
        iv_main_calendar.setVisibility(View.GONE);
        iv_main_search.setVisibility(View.GONE);
    }

    @Override
    public void onSelected() {

    }

    /**
     * Leaving the fragment's content ends notebook-move mode through the same path as the done
     * button.
     */
    @Override
    public void clearFragment() {
        setEditingTopUI(false);
    }

    // 设置首页背景：用户背景或默认背景
    private void setBackground() {
        // Uses the user's saved background file if there is one; otherwise it falls back to the
        // default image in the app assets.
        FileInfo fileInfo = UserManager.getInstance().getBackground();
        if (fileInfo != null) {
            setMainBgImage(fileInfo.getPathFilename());
        } else {
            setAssetsBgImage();
        }
    }

    @SuppressWarnings("deprecation")
    private void setAssetsBgImage() {
        InputStream inImg = null;
        // AssetManager.open throws IOException when the asset is missing, so the null check never
        // sees null. The stream is closed after decoding whether or not decoding worked.
        try {
            inImg = mainAct.getAssets().open("background/background_default.jpg");
            if (inImg != null) {
                bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(inImg));
                frag_main_bg.setBackground(bitmapDrawable);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inImg != null) {
            try {
                inImg.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //检查后台是否设置手势
    private void checkGesture() {
        // Only a non-empty stored gesture opens the verify screen, and YinjiApplication.isGesture
        // is set before it starts.
        String gesture = UserManager.getGesture();
        if (gesture != null && !gesture.equals("")) {
            CommLog.e("MainActivity", "前端跳转了");
            Intent intent = new Intent(mainAct, GestureVerifyActivity.class);
            YinjiApplication.isGesture = true;
            mainAct.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Most branches go through CommUtils.isCheckClickTime so rapid repeat taps are dropped.
        // The floating button logs its analytics event before that check, so dropped taps are
        // still counted.
        int id = view.getId();
        if (id == R.id.iv_main_search) {
            if (CommUtils.isCheckClickTime()) {
                MobclickAgent.onEvent(mainAct, "点击搜索按钮");
                Intent intent_calendar = new Intent(mainAct, SearchActivity.class);
                startActivity(intent_calendar);
                mainAct.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }

        } else if (id == R.id.iv_main_calendar) {
            if (CommUtils.isCheckClickTime()) {
                MobclickAgent.onEvent(mainAct, "点击日历按钮");
                Intent intent_calendar = new Intent(mainAct, CalendarListViewActivity.class);
                // The calendar and tag screens get a "from" extra only for "diary" or "collect".
                // On the story page ("short") or before any page selection (""), no extra is sent.
                if ("diary".equals(currentPage)) {
                    //笔记本日历入口
                    intent_calendar.putExtra("from", "diary");
                } else if ("collect".equals(currentPage)) {
                    //明细本日历入口
                    intent_calendar.putExtra("from", "collect");
                }
                startActivity(intent_calendar);
                mainAct.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }

        } else if (id == R.id.iv_main_tag) {
            if (CommUtils.isCheckClickTime()) {
                MobclickAgent.onEvent(mainAct, "点击标签按钮");
                Intent intent_tag = new Intent(mainAct, InfoTagActivity.class);
                if ("diary".equals(currentPage)) {
                    //笔记本所有标签
                    intent_tag.putExtra("from", "diary");
                } else if ("collect".equals(currentPage)) {
                    //明细本所有标签
                    intent_tag.putExtra("from", "collect");
                }
                startActivity(intent_tag);
                mainAct.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }

        } else if (id == R.id.main_user) {//显示用户信息
            if (CommUtils.isCheckClickTime()) {
                MobclickAgent.onEvent(mainAct, "点击会员LOGO");
                Intent goSettings = new Intent(mainAct, AccountActivity.class);
                startActivity(goSettings);
                mainAct.overridePendingTransition(R.anim.anim_left_to_right_show, R.anim.anim_not_change);
            }
        } else if (id == R.id.multiple_actions) {
            MobclickAgent.onEvent(mainAct, "点击浮纽记事");
            if (CommUtils.isCheckClickTime()) {
                goToEditTheme();
            }
        } else if (id == R.id.tv_editing_cancel) {//回收站或取消
            // 取消与重置
            if (storyFragment != null) {
                // Cancel is not rate-limited. It only asks the story page to leave select mode,
                // and that page reports back through setMultipleOperate.
                storyFragment.exitRecycleSelectModel();
            }
        } else if (id == R.id.iv_main_all_tag) {//批量打标签
            if (CommUtils.isCheckClickTime()) {
                if (storyFragment != null) {
                    // The batch buttons pass the story adapter's live isSelectedDataIds list.
                    // goToAddTag and goToAddBook use it as is, while deleteNote copies it first.
                    goToAddTag(storyFragment.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }

        } else if (id == R.id.iv_main_all_book) {
            if (CommUtils.isCheckClickTime()) {
                if (storyFragment != null) {
                    goToAddBook(storyFragment.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }
        } else if (id == R.id.iv_main_all_delete) {
            if (CommUtils.isCheckClickTime()) {
                if (storyFragment != null) {
                    deleteNote(storyFragment.mainRecycleViewAdapter.isSelectedDataIds);
                }
            }
        }

    }

    private void downTheme(final ThemeInfo themeInfo) {
        // With the fixed theme from goToEditTheme, this resolves to
        // THEME_PATH/PictureStoryTheme/PictureStoryOne/index.html.
        String path_tem = ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id + File.separator + themeInfo.letter_paper + File.separator + "index.html";

        // A download is needed only when the file is absent and TemplateWorker also reports no
        // template. If either check finds one, the picker opens directly.
        if (!new File(path_tem).exists() && !TemplateWorker.checkThemeTemplate(mainAct, themeInfo.theme_id, themeInfo.letter_paper)) {
            if (CommUtils.hasInternet()) {
                downLoadTheme(themeInfo);
            } else {
                CommUtils.showToast("组件初始化失败，请检查网络连接...");
            }
        } else {
            final File file = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id, "theme.js");

            // A missing or empty theme.js is fetched again when online; the picker still opens
            // right away without waiting for it.
            if (CommUtils.hasInternet() && (!file.exists() || file.length() == 0)) {
                TemplateWorker.broadcastDownloadThemeJs(mainAct, themeInfo.theme_id, themeInfo.down_js);
            }
            loadThemeSuccess(themeInfo);
        }
    }

    /**
     * Fetches theme.js only when it is missing; unlike downTheme, an empty file is not fetched
     * again. The picker opens from the download view's completion callback.
     */
    public void downLoadTheme(final ThemeInfo themeInfo) {
        CommUtils.showToast("加载主题中...");
        DownLoadThemeView downLoadThemeView = new DownLoadThemeView(getActivity(), null, themeInfo);

        final File file = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id, "theme.js");

        //先下载主题的基本文件theme.js
        if (!file.exists())
            TemplateWorker.broadcastDownloadThemeJs(getActivity(), themeInfo.theme_id, themeInfo.down_js);

        downLoadThemeView.downloadTheme(new OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete() {
                loadThemeSuccess(themeInfo);
            }
        });
    }

    /**
     * Opens the photo picker for the given theme with an empty notebook and tag, in story and
     * multi-select mode. setPackage limits the intent to this app's package.
     */
    private void loadThemeSuccess(ThemeInfo themeInfo) {
        Intent intent = new Intent(mainAct, PhotoMutiSelectActivity.class);
        intent.putExtra("baseThemeName", themeInfo.theme_id);
        intent.putExtra("themeName", themeInfo.letter_paper);
        intent.putExtra("editorNewAddForNotebookList", "");
        intent.putExtra("tagName", "");
        intent.putExtra("isStory", true);
        intent.putExtra("moreSelect", true);
        intent.setPackage(mainAct.getPackageName());
        startActivity(intent);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the spinner and detaches the pull and sync receivers each time the screen stops. A
     * later refresh sets them up again through refreshListener.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    /**
     * Releases what onCreate set up. The background bitmap is recycled, the service unbound and
     * location stopped. A failed unbind or bubble unregister finishes the host activity, while a
     * failed theme unregister only drops the field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
            bitmapDrawable.getBitmap().recycle();
            bitmapDrawable = null;
        }
        try {
            if (dataConnection != null) {
                mainAct.unbindService(dataConnection);
                if (dataConnection.dataBinder != null) {
                    dataConnection.dataBinder.stopLocation();
                }
            }
        } catch (Exception e) {
            mainAct.finish();
        }
        if (mBubbleReceiver != null) {
            try {
                mainAct.unregisterReceiver(mBubbleReceiver);
            } catch (Exception e) {
                mainAct.finish();
                mBubbleReceiver = null;
            }
        }
        unregisterReceiver();
        if (themeOrderReceiver != null) {
            try {
                mainAct.unregisterReceiver(themeOrderReceiver);
            } catch (Exception e) {
                themeOrderReceiver = null;
            }
        }
    }

    private void unregisterReceiver() {
        // Stopping the spinner is posted to the UI thread, since this is also reached from
        // onDestroy and onStop paths.
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAnim();

            }
        });
        //如果后台还在跑，那么就注销掉后台拉取数据和同步数据的监听
        if (DoPullDataReceiver.receiver != null && DoPullDataReceiver.receiver.getRegisteFlag()) {
            // Each static receiver is unregistered only while its flag says it is registered, and
            // the flag is cleared after. An IllegalArgumentException on the pull receiver returns
            // early, leaving the sync receiver untouched in that case.
            try {
                mainAct.unregisterReceiver(DoPullDataReceiver.receiver);
                DoPullDataReceiver.receiver.setRegisteFlag(false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            CommLog.e("注销了DoPullDataReceiver");
        }

        if (DoSyncDataReceiver.receiver != null && DoSyncDataReceiver.receiver.getRegisteFlag()) {
            try {
                mainAct.unregisterReceiver(DoSyncDataReceiver.receiver);
                DoSyncDataReceiver.receiver.setRegisteFlag(false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            CommLog.e("注销了DoSyncDataReceiver");
        }
    }

    /**
     * Notebook-move mode. Entering hides the sync tip and floating button, shows the top bar,
     * locks paging and page-change updates, and disables diary pull-to-refresh. Leaving reverses
     * each step and rechecks the sync count, which may show the tip again.
     */
    @Override
    protected void setEditingTopUI(Boolean b) {
        super.setEditingTopUI(b);
        if (b) {
            if (tv_main_sync_tip.getVisibility() == View.VISIBLE) {
                tv_main_sync_tip.setVisibility(View.GONE);
            }
            rl_editing_top.setVisibility(View.VISIBLE);
            viewPager.setScanScroll(false);
            isShowPageChangeIcon = false;
            isNotebookMoving = true;

            multiple_actions.setVisibility(View.GONE);
            if (memoFragment != null && memoFragment.swipeRefreshLayout != null) {
                memoFragment.swipeRefreshLayout.setEnabled(false);
            }

        } else {
            rl_editing_top.setVisibility(View.GONE);
            viewPager.setScanScroll(true);
            isShowPageChangeIcon = true;
            isNotebookMoving = false;
            multiple_actions.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(viewPager.getCurrentItem());
            if (memoFragment != null && memoFragment.swipeRefreshLayout != null) {
                memoFragment.swipeRefreshLayout.setEnabled(true);
            }
            checkNoteSync();
        }
    }

    /**
     * Only onPageSelected does work. currentPage drives the calendar and tag extras and the bubble
     * check, and it is saved as the "current_page" preference.
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // While either editing mode is on, this flag is false, so page changes do not update
            // currentPage or the floating button.
            if (isShowPageChangeIcon) {
                // With two pages, swiping to position 1 gives "diary" and position 0 gives
                // "short". With a single page, its only page is treated as the diary page.
                if (fragmentAdapter.getCount() > 1) {
                    //注：这里的position页数 memorFragemnt是日志, StoryFragment是短文
                    if (position == 0) {
                        //短文页数
                        multiple_actions.setVisibility(View.VISIBLE);
                        currentPage = "short";
                    } else if (position == 1) {
                        //笔记本页数
                        multiple_actions.setVisibility(View.VISIBLE);
                        currentPage = "diary";
                    }
                } else {
                    if (position == 0) {
                        multiple_actions.setVisibility(View.VISIBLE);
                        currentPage = "diary";
                    }
                }
                CommUtils.savePreference("current_page", currentPage);
            }
        }
    }


    private void updateTheme() {
        // Needs memoFragment and its mAdapter to exist, so a theme broadcast must arrive after the
        // diary page has finished its setup.
        memoFragment.mAdapter.notifyDataSetChanged();
    }

    // 使用固定的图片故事主题进入图片选择
    private void goToEditTheme() {
        // Builds a fixed picture-story ThemeInfo on a worker thread and posts it as
        // GET_THEME_LIST_SUCCESS. downTheme then decides between downloading and opening the
        // picker.
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = new ThemeInfo();

                themeInfo.down_js = "https://www.storyapp.example/SdkTheme/PictureStoryTheme/theme.js";
                themeInfo.down_url = "https://www.storyapp.example/SdkTheme/PictureStoryTheme/PictureStoryOne.zip";
                themeInfo.theme_id = "PictureStoryTheme";
                themeInfo.letter_paper = "PictureStoryOne";

                sendMainHandlerMessage(GET_THEME_LIST_SUCCESS, themeInfo);
            }
        });
    }

    /*更新主题后刷新日志列表*/
    public class ThemeOrderReceiver extends BroadcastReceiver {
        /**
         * Stores the context it was created with; onReceive only redraws the diary list.
         */
        private Context mContext;

        public ThemeOrderReceiver(Context context) {
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();

        }

    }

    /**
     * 在日志页显示笔记本气泡提示
     */
    public class BubbleReceiver extends BroadcastReceiver {
        /**
         * Shows the guide only when the broadcast's "notebook" extra is true and the diary page is
         * current. setBubble's preference then limits it to one showing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("notebook", false)) {
                if (currentPage.equals("diary"))
                    setBubble();
            }
        }
    }


    /**
     * Story multi-select mode. It swaps the floating button for the tag, notebook and delete
     * buttons, and shows cancel and the selection count instead of done and change-background. It
     * locks paging and disables story pull-to-refresh; false restores each and rechecks the sync
     * count.
     */
    public void setMultipleOperate(boolean b) {
        if (b) {
            isNoteOperating = true;
            if (tv_main_sync_tip.getVisibility() == View.VISIBLE) {
                tv_main_sync_tip.setVisibility(View.GONE);
            }
            ll_tag_and_delete.setVisibility(View.VISIBLE);
            multiple_actions.setVisibility(View.GONE);
            rl_editing_top.setVisibility(View.VISIBLE);
            tv_editing_done.setVisibility(View.GONE);
            tv_chang_bg.setVisibility(View.GONE);
            tv_editing_cancel.setVisibility(View.VISIBLE);
            tv_editing_sel_count.setVisibility(View.VISIBLE);
            viewPager.setScanScroll(false);
            isShowPageChangeIcon = false;

            if (storyFragment != null && storyFragment.mSwipeRefLayout != null) {
                storyFragment.mSwipeRefLayout.setEnabled(false);
            }
        } else {
            isNoteOperating = false;
            ll_tag_and_delete.setVisibility(View.GONE);
            multiple_actions.setVisibility(View.VISIBLE);
            rl_editing_top.setVisibility(View.GONE);
            tv_editing_done.setVisibility(View.VISIBLE);
            tv_chang_bg.setVisibility(View.VISIBLE);
            tv_editing_cancel.setVisibility(View.GONE);
            tv_editing_sel_count.setVisibility(View.GONE);
            viewPager.setScanScroll(true);
            isShowPageChangeIcon = true;
            viewPager.setCurrentItem(viewPager.getCurrentItem());
            if (storyFragment != null && storyFragment.mSwipeRefLayout != null) {
                storyFragment.mSwipeRefLayout.setEnabled(true);
            }
            checkNoteSync();
        }
    }

    /**
     * 打标签
     * 选中的笔记
     */
    private void goToAddTag(ArrayList<String> ids) {
        // One id passes the whole BaseDataInfo under "basedatainfo". No ids shows a toast and
        // starts nothing. Two or more, say 3, set "more" to true and pass the ids list.
        Intent intent = new Intent(getActivity(), InfoAddTagActivity.class);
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
        getActivity().startActivity(intent);
    }

    /**
     * 打笔记本
     * 选中的笔记
     */
    private void goToAddBook(ArrayList<String> ids) {
        // Uses the same one, none or many rules as goToAddTag, but opens the notebook-assign
        // screen.
        Intent intent = new Intent(getActivity(), InfoAddNoteBookActivity.class);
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
        getActivity().startActivity(intent);
    }

    /**
     * 删除
     * 选中的笔记
     */
    private void deleteNote(ArrayList<String> list) {
        // The selection is copied so that changes to the adapter's list while the dialog is open
        // do not change what gets deleted. The confirmation title shows the copied count.
        final ArrayList<String> deleteList = new ArrayList<String>();
        deleteList.addAll(list);
        if (deleteList.size() == 0) {
            CommUtils.showToast("至少选中一条");
            return;
        }
        new MaterialDialog.Builder(getActivity())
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

    /**
     * Moves the notes to the trash in one batch. Success is handled through DELETE_SUCCESS. On
     * failure the dialog closes and select mode ends on the UI thread, followed by a failure
     * toast.
     */
    private void delete(ArrayList<String> deleteList) {
        showLoadDialog();
        TrashManager.asyncMoveToTrashBatch(deleteList, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                sendMainHandlerMessage(DELETE_SUCCESS, null);
            }

            @Override
            public void onFailed(Object... msg) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadDialog();
                        if (storyFragment != null) {
                            storyFragment.exitRecycleSelectModel();
                        }
                        CommUtils.showToast("删除失败");
                    }
                });
            }
        });
    }

    private void showLoadDialog() {
        mTaskDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user waits until the delete succeeds or fails and closes it.
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage("删除中...");
        mTaskDialog.show();
    }

    /**
     * Does nothing when no dialog was ever created or the last one is already closed.
     */
    private void dismissLoadDialog() {
        if (mTaskDialog != null && mTaskDialog.isShowing())
            mTaskDialog.dismiss();
    }
}
