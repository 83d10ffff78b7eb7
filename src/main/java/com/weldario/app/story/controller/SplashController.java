/*
 * Runs the launch screen. It starts loading the notebook list and seeds demo notes for a device
 * user on a new app version. It then either shows a four-page guide or fades in a background image
 * before moving on. pageSkip is the only place that leaves the splash: it picks login or the main
 * action from the user state, attaches any loaded notebooks and version data and finishes this
 * activity. isFirstStart both tests and records the stored version, so a later call in the same
 * run returns false.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.adapter.SplashGuideAdapter;
import com.weldario.app.story.fragment.GuideFourFragment;
import com.weldario.app.story.fragment.GuideOneFragment;
import com.weldario.app.story.fragment.GuideThreeFragment;
import com.weldario.app.story.fragment.GuideTwoFragment;
import com.weldario.app.unit.compoment.Storage;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.mail.UserMailConfig;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.VersionInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.MailManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplashController extends BaseController{

    /**
     * Message code for a notebook list delivered through the main handler; the handler appends it
     * to list and decides when to leave.
     */
    private static final int GET_NOTEBOOKLIST_OK = 101123;
    private SplashActivity activity;
    /**
     * Notebooks collected from the async load and from handler messages; pageSkip forwards them
     * only when the list is non-empty.
     */
    private ArrayList<BaseDataInfo> list;
    /**
     * Checked by the handler to choose between leaving at once and leaving after a two-second
     * wait.
     */
    private boolean animEnd = false;
    private SplashGuideAdapter adapter;
    //版本
    private static final int NO_NEW_VERSION = 85;
    private static final int HAVE_NEW_VERSION = 86;
    /**
     * Set from a HAVE_NEW_VERSION message; when present, pageSkip adds its url and info to the
     * intent.
     */
    private VersionInfo mVersion = null;

    /**
     * Kept so onDestroy can recycle the decoded background image.
     */
    private Bitmap splash_bg_bitmap = null;

    public SplashController(BaseFragmentActivity act) {
        super(act);
    }

    @Override
    protected void initData() {
        activity = (SplashActivity) currFragAct;
        list = new ArrayList<>();

        // Results are appended to list whenever the callback fires; on failure nothing is added,
        // so pageSkip sends no notebooks.
        NotebookManager.asyncGetNotebookListNew("", new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                list.addAll((ArrayList<BaseDataInfo>) msg[0]);
            }

            @Override
            public void onFailed(Object... msg) {
            }
        });

        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        boolean isDidUser = UserManager.getInstance().isDidUser();
        // This call stores the current version, so its result must be captured here before
        // anything else calls isFirstStart.
        boolean isFirstStart = isFirstStart();

        if (isFirstStart && isDidUser) {
            //如果是第一次启动，并且是设备用户， 需要将demo数据拷贝到本地
            CommUtils.copyFiles2Assets(activity, "demo", FileAccessor.getInstance(userInfo.userid).categoryNotePath.getAbsolutePath(), false);

            // Indexing starts only after the copy above has returned, so the eml files already
            // exist when it reads them.
            AsyncTaskUtils.execute(new Runnable() {
                @Override
                public void run() {
                    //将demo的eml缓存到sqlite db
                    ArrayList<String> dataList = new ArrayList<>();
                    dataList.add("1001_1487400960000");
                    dataList.add("1001_1495274858080");
                    dataList.add("1001_1496211983260");

                    // Each of the three fixed demo ids maps to a file named id plus .eml in the
                    // note directory.
                    for (String dataId : dataList) {
                        // A fresh mail config is built for each file from the same user's mail
                        // info.
                        UserMailConfig userMailConfig = new UserMailConfig(userInfo.getMailUserInfo());
                        File mailFile = new File(FileAccessor.getInstance(userInfo.userid).categoryNotePath, dataId.concat(".eml"));
                        MailManager.mapMailToSQL(userInfo, mailFile, userMailConfig);
                    }
                }
            });
        }

        DataManager.updateDataForNewVersion();
    }

    @Override
    protected void initView() {
        // activity is assigned in initData, and every line below reads it, so initData must run
        // first.
        initData();
        activity.boot_pic = (ImageView) activity.findViewById(R.id.boot_pic);
        activity.logo_app_store = (ImageView) activity.findViewById(R.id.logo_app_store);
        activity.btn_skip = (ImageView) activity.findViewById(R.id.skip);
        activity.boot_pic.setVisibility(View.VISIBLE);

        activity.splash_view_pager = (ViewPager) activity.findViewById(R.id.splash_view_pager);
        // Without the pageGuided flag the guide pager is shown; otherwise the fade animation runs
        // and its end leads to pageSkip.
        if (!CommUtils.getPreferenceBoolean("pageGuided",false)) {
            activity.boot_pic.setVisibility(View.GONE);
            activity.splash_view_pager.setVisibility(View.VISIBLE);
            initGuideFragment();
        } else {
            activity.boot_pic.setVisibility(View.VISIBLE);
            activity.splash_view_pager.setVisibility(View.GONE);
            doAnimation(activity);
        }

    }

    @Override
    protected void initEventListener() {
        activity.btn_skip.setOnClickListener(this);
    }

    @Override
    public void onViewClick(View v) {
        // Skipping leaves the splash straight away, without waiting for the animation or the
        // notebook list.
        pageSkip();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles only a bitmap that was decoded and is still live, then clears the reference so
        // a second destroy does nothing.
        if (splash_bg_bitmap != null && !splash_bg_bitmap.isRecycled()) {
            splash_bg_bitmap.recycle();
            splash_bg_bitmap = null;
            System.gc();
        }

        activity.boot_pic = null;
    }

    private void doAnimation(BaseFragmentActivity act) {
        // 加载启动背景图
        try{
            InputStream inImg;
            inImg = act.getAssets().open("img/img_splash_bg.jpg");
            if (inImg != null) {
                splash_bg_bitmap = BitmapFactory.decodeStream(inImg);
                activity.boot_pic.setImageBitmap(splash_bg_bitmap);
                inImg.close();
            }
        }catch(IOException e){
            // An IOException from open is only logged, and the animation below still runs, so the
            // screen moves on even without the image.
            e.printStackTrace();
        }
        int time;
        // A first start of this version fades for 2000 ms, any other start for 300 ms.
        if (isFirstStart()) {
            time = 2000;
            CommLog.e("splash", "第一次启动");
        } else {
            CommLog.e("splash", "不是第一次启动");
            time = 300;
        }

        View alphaView = act.findViewById(R.id.ll_splash_container);

        // Fades the container from 30 percent to full opacity.
        AlphaAnimation animation = new AlphaAnimation(0.3f , 1.0f);
        animation.setDuration(time);
        // Keeps the end state of the fade applied after it finishes.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 启动时获取token
                UserManager.getInstance().getToken(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On the non-guide path, the end of the fade is what leaves the splash.
                pageSkip();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        alphaView.startAnimation(animation);
    }

    /**
     * 判断应用程序是否第一次启动（当前版本），是则保存当前版本号
     *
     * @return
     */
    private boolean isFirstStart() {
        boolean isFirstStart = false;

        String savedVersion = CommUtils.getVersion();
        String versionName = CommUtils.getPreference("newMarkVersion");
        // A missing saved value also counts as a first start, since equals with null is false; for
        // example saved 2.1 and running 2.2 gives true and stores 2.2, so the next call returns
        // false.
        isFirstStart = !savedVersion.equals(versionName);
        if (isFirstStart) {
            CommUtils.savePreference("newMarkVersion", savedVersion);
        }

        return isFirstStart;
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);

        switch (msg.what) {
            case HAVE_NEW_VERSION:
                // Only stored here; it reaches the next screen through pageSkip.
                mVersion = (VersionInfo) msg.obj;
                break;
            case GET_NOTEBOOKLIST_OK:
                list.addAll((ArrayList<BaseDataInfo>) msg.obj);
                if (isFirstStart()) {
                    CommLog.e("splash", "是第一次跳转");
                    String newVersion = CommUtils.getVersion();
                    CommUtils.savePreference("newMarkVersion", newVersion);
                    // On a first start, the exit waits two seconds unless the animation has
                    // already ended.
                    if (animEnd) {
                        pageSkip();
                    } else {
                        // 第一次启动时，延时2秒再跳转
                        AsyncTaskUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                SystemClock.sleep(2000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageSkip();
                                    }
                                });
                            }
                        });
                    }
                } else {
                    pageSkip();
                }
                break;
        }
    }

    /**
     * Builds the next-screen intent from the user state. An account that needs updating goes to
     * login with normal set; a device user or one with a non-empty email goes to the MAIN action;
     * anyone else goes to MAIN with normal set. Any exception while building replaces the intent
     * with a bare MAIN one in the default category, so the splash still leaves.
     */
    public void pageSkip() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        Intent intent = new Intent();
        // Limits the implicit MAIN action to this app's own package.
        intent.setPackage(activity.getPackageName());

        try {
            if (UserManager.isNeedUpdateUserInfo()) {
                // 如果账户被踢出升级了，进入登录页面
                MobclickAgent.onEvent(CommUtils.getContext(), "帐户被踢出升级");
                intent.setClass(activity, StoryLoginActivity.class);
                intent.putExtra("normal", true);
            } else if (UserManager.getInstance().isDidUser()) {
                intent.setAction("com.weldario.app.story.MAIN");
            } else if (userInfo != null && userInfo.email != null && !userInfo.email.equals("")) {
                // userInfo是可能为null的
                intent.setAction("com.weldario.app.story.MAIN");
            } else {
                intent.setAction("com.weldario.app.story.MAIN");
                intent.putExtra("normal", true);
            }

            // The list is also kept in Storage.list, so it stays available outside the intent
            // extra.
            if (list != null && list.size() > 0) {
                intent.putExtra("notebookList", list);
                Storage.list = list;
            }
            if (mVersion != null) {
                intent.putExtra("newVersionUrl", mVersion.url);
                intent.putExtra("versionInfo", mVersion.info);
            }

        } catch (Exception e) {
            e.printStackTrace();
            intent = new Intent();
            intent.setAction("com.weldario.app.story.MAIN");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        activity.startActivity(intent);
        activity.finish();
        System.gc();
    }

    private void initGuideFragment() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new GuideOneFragment());
        fragments.add(new GuideTwoFragment());
        fragments.add(new GuideThreeFragment());
        GuideFourFragment goMain = new GuideFourFragment();
        // The last guide page gets this controller so it can leave the splash.
        goMain.addObj(this);
        fragments.add(goMain);

        adapter = new SplashGuideAdapter(activity.getSupportFragmentManager());
        adapter.setFragment(fragments);
        activity.splash_view_pager.setAdapter(adapter);
        // The guide always starts on its first page.
        activity.splash_view_pager.setCurrentItem(0);
    }
}
