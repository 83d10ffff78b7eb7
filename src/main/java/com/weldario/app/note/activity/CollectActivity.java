/*
 * Lists the user's collected items in a pull-to-refresh list with a load-more footer, creating the
 * adapter and views and then passing control to CollectController, which reads the public fields.
 * Intent extras for a calendar time, a tag and a data object are stored for that controller. A
 * multi-select mode is kept in the static CollectListViewAdapter.isSelectModel flag: a long click
 * enters it, and back, the tv_back button and onResume leave it. A banner reports unsynced notes
 * according to login and network state, and a guide bubble is shown on first use.
 */
package com.weldario.app.note.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.adapter.CollectListViewAdapter;
import com.weldario.app.note.controller.CollectController;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.manager.UserManager;

/**
 * 显示用户收藏过的消息列表
 */
public class CollectActivity extends BaseActivity {

    private static String TAG = "CollectActivity";

    public ListView main_listview;
    public View mLoadMoreView; // 加载更多 view;
    public SwipeRefreshLayout swipeRefreshLayout; // 下拉刷新

    public CollectListViewAdapter collectListViewAdapter;

    public TextView tv_main_title;
    public TextView tv_note_sync_tip;

    public RelativeLayout rl_no_data_tip;
    public TextView tv_collect_no_tip_login;
    public TextView tv_collect_no_tip;

    public LinearLayout footer_list_more;
    public TextView tv_load_more;
    public ProgressBar pb_load_progress;

    public boolean isFromTime = false;
    public boolean isFromTag = false;
    public boolean isFromNotebook = false;
    /**
     * Stays -1 when no timeMillisFromCalendar extra was passed.
     */
    public long mTimeFromCalendar = -1;
    public String mTagName;
    public BaseDataInfo mDataInfo;
    /**
     * Number of selected rows; entering select mode resets it to 1 and showSelectTitleCount
     * displays it.
     */
    public int selectCount = 0;

    public ImageView pic_bubble;
    public TextView tv_select_count;

    public RelativeLayout rl_select_bar;
    public LinearLayout ll_tag_and_delete;

    public ImageView iv_main_all_delete;
    public ImageView iv_main_all_tag;
    public ImageView iv_main_all_book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (NightModeToggle.getState()){
            setTheme(R.style.NightTheme);
        }
        else{
            setTheme(R.style.DayTheme);
        }

        setContentView(R.layout.act_collect);

        // Clearing the global reload flag here means only a change made after this screen was
        // created triggers the reload in onResume.
        YinjiApplication.should_load_collect_again = false;
        mTimeFromCalendar = getIntent().getLongExtra("timeMillisFromCalendar", -1);
        mTagName = getIntent().getStringExtra("tag");
        mDataInfo = (BaseDataInfo)getIntent().getSerializableExtra("DataInfo");

        initView();
        initListView();
        initAddMoreView();


        // The controller is built last, after all views, the adapter and the footer exist.
        baseController = new CollectController(this);
    }



    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // tv_back leaves select mode rather than closing the screen, while iv_back always
        // finishes.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelectModel();
            }
        });
        rl_no_data_tip = (RelativeLayout) findViewById(R.id.rl_no_data_tip);
        tv_collect_no_tip_login = (TextView) findViewById(R.id.tv_collect_no_tip_login);
        tv_collect_no_tip = (TextView) findViewById(R.id.tv_collect_no_tip);
        tv_main_title = (TextView) findViewById(R.id.tv_main_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        main_listview = (ListView) findViewById(R.id.main_listview);
        tv_note_sync_tip = (TextView) findViewById(R.id.tv_note_sync_tip);
        tv_select_count = (TextView) findViewById(R.id.tv_select_count);

        rl_select_bar = (RelativeLayout) findViewById(R.id.rl_select_bar);
        iv_main_all_delete = (ImageView) findViewById(R.id.iv_main_all_delete);
        iv_main_all_tag = (ImageView) findViewById(R.id.iv_main_all_tag);
        iv_main_all_book = (ImageView) findViewById(R.id.iv_main_all_book);
        ll_tag_and_delete =  (LinearLayout) findViewById(R.id.ll_tag_and_delete);
        pic_bubble = (ImageView)findViewById(R.id.pic_bubble);
    }

    private void initListView() {
        collectListViewAdapter = new CollectListViewAdapter(this);

        main_listview.setAdapter(collectListViewAdapter);

        swipeRefreshLayout.setColorSchemeResources(R.color.deep_grey, R.color.deep_grey,
                R.color.deep_grey, R.color.deep_grey);
    }

    /**
     * 添加更多 view
     */
    private void initAddMoreView(){
        // 添加 添加更多 view
        mLoadMoreView = LayoutInflater.from(this).inflate(
                R.layout.footer_list_more, null);
        footer_list_more = (LinearLayout) mLoadMoreView
                .findViewById(R.id.footer_list_more);
        tv_load_more = (TextView) mLoadMoreView
                .findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) mLoadMoreView
                .findViewById(R.id.pb_load_progress);
        // The footer is added after setAdapter; its inner views are kept as fields so the
        // load-more state can be shown.
        main_listview.addFooterView(mLoadMoreView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            // In select mode back only exits that mode and the method returns false; otherwise the
            // default handling closes the screen.
            if (CollectListViewAdapter.isSelectModel) {
                exitSelectModel();
            } else {
                bRet = super.onKeyDown(keyCode, event);
            }
        }
        else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * Enters select mode with position as the first selection. The vibration pattern waits 0 ms
     * then vibrates 100 ms, and -1 means it does not repeat. Pull-to-refresh and the sync banner
     * are turned off while selecting.
     */
    public void showLongClickListAdapter(int position){
        collectListViewAdapter.getIsSelected().put(position, true);
        CollectListViewAdapter.isSelectModel = true;
        selectCount = 1;
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 100};
        vibrator.vibrate(pattern, -1);
        rl_select_bar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setEnabled(false);
        tv_note_sync_tip.setVisibility(View.GONE);
        ll_tag_and_delete.setVisibility(View.VISIBLE);

        showSelectTitleCount();

        collectListViewAdapter.notifyDataSetChanged();
    }

    public void exitSelectModel() {
        // Runs first so the sync banner hidden on entry is restored with current counts;
        // initDataSelect then clears the adapter's selections before the redraw.
        checkNoteSync();
        ll_tag_and_delete.setVisibility(View.GONE);
        rl_select_bar.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(true);
        CollectListViewAdapter.isSelectModel = false;
        collectListViewAdapter.initDataSelect();
        collectListViewAdapter.notifyDataSetChanged();
    }

    public void showSelectTitleCount() {
        tv_select_count.setText("已选中" + selectCount + "条");
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNoteSync();

        // Message 1104 is posted once each time the flag is set, and the flag is cleared so later
        // resumes skip it.
        if (YinjiApplication.should_load_collect_again) {
            sendMainHandlerMessage(1104, null);
            YinjiApplication.should_load_collect_again = false;
        }
        // Select mode is dropped on every resume, so a selection does not persist after the user
        // leaves the screen and returns.
        if (CollectListViewAdapter.isSelectModel){
            exitSelectModel();
        }
    }

    /**
     * 当前是否是登录
     * @return true:已登录  false:未登录
     */
    public boolean isLogin(){
        // A user record whose userid equals the device id counts as logged out, as does no user
        // record at all.
        return UserManager.getInstance().getUserInfo() != null
                && !UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId());
    }

    /**
     * 根据登录和网络状态显示未同步笔记提示
     */
    public void checkNoteSync() {
        // With a count of 0 the banner is hidden in every state; above 0 the text depends first on
        // login, then on network availability.
        int count = UserManager.getInstance().getUnSyncCount();

        // 1.当前为未登录状态
        if (!isLogin()) {
            tv_note_sync_tip.setText("未登录");
            if (count > 0) {
                tv_note_sync_tip.setVisibility(View.VISIBLE);
                tv_note_sync_tip.setText("您还没登录，" + count + "篇笔记未云备份");
            } else {
                tv_note_sync_tip.setVisibility(View.GONE);
            }
        }
        // 2.已登录状态
        else {
            // 网络可用
            if (CommUtils.hasInternet()) {
                if (count > 0) {
                    tv_note_sync_tip.setVisibility(View.VISIBLE);
                    tv_note_sync_tip.setText("您有" + count + "条笔记未云备份，请下拉");
                } else {
                    tv_note_sync_tip.setVisibility(View.GONE);
                }
            }
            // 网络不可用
            else {
                if (count > 0) {
                    tv_note_sync_tip.setVisibility(View.VISIBLE);
                    tv_note_sync_tip.setText("因网络不畅,您有" + count + "条笔记未云备份");
                } else {
                    tv_note_sync_tip.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setBubble(){
        // The preference defaults to true and is written false as soon as the bubble is shown, so
        // it appears once unless the stored preferences are cleared.
        boolean mBoolean = CommUtils.getPreferenceBoolean("notebookBubble_favorite_operate_guide", true);
        if (mBoolean) {
            pic_bubble.setVisibility(View.VISIBLE);
            pic_bubble.setImageResource(R.mipmap.pic_bubble_favorite_list_operate);
            CommUtils.savePreference("notebookBubble_favorite_operate_guide", false);
            pic_bubble.setOnClickListener(new View.OnClickListener() {
                private int count = 0;

                @Override
                public void onClick(View v) {
                    // Only the first tap hides the bubble; later taps just increase the counter.
                    if (count == 0) {
                        pic_bubble.setVisibility(View.GONE);
                    }
                    count++;
                }
            });
        }
    }

}
