/*
 * Holds process-wide state in static fields and lazily builds the WeChat, Weibo and QQ clients
 * used for sharing and login. Screens read and write the public static flags (night mode, reload
 * markers, gesture and screenshot switches) to signal one another. The protected setters let a
 * subclass replace the app IDs and the main action. They must run before the first call to the
 * matching getter, because each client is built once from the ID current at that moment and then
 * cached.
 */
package com.weldario.app.unit;

import android.app.Activity;
import android.app.Application;

import com.weldario.mark.common.utils.CommUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weldario.multiphoto.GlideImageLoader;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class YinjiApplication extends Application {

    public static final String SINGLESHOW = "singleShow";

    /**
     * Filled by getInstance on its first call; every later call returns this same object.
     */
    private static YinjiApplication application;

    /**
     * 设置项密码是否出错，UI应做相应调整
     */
    public static boolean should_change_ui_if_notebook_pwd_error = false;

    // 日夜间模式flag
    public static String nightMode = "day";

    // App第一次启动
    public static boolean isFirstIn = true;

    public static boolean isGesture = false;

    // 开启手势密码时 日夜间模式切换过
    public static boolean isModeChanged = false;

    /**
     * Intent action used to reopen the main screen; getmMainAction returns it and setmMainAction
     * replaces it.
     */
    private static String mMainAction = "com.weldario.app.Main";

    /**
     * 需要改变背景的页面
     */
    public static boolean should_change_background;
    // 笔记收集 从新加载reload
    public static boolean should_load_collect_again;
    public static boolean should_load_note_again;
    public static boolean should_load_story_again;
    // 是否重新加载note book collect book
    public static boolean should_load_collect_book_again;
    public static boolean should_load_note_book_again;
    public static boolean should_load_short_cut_again;

    // 第三方登录相关
    private static AuthInfo mWeiboAuthInfo;
    /**
     * These IDs are read only when a client is first built, so changing one later does not affect
     * a client already cached.
     */
    private static String OPEN_WEIBO_APPID = "YOUR_WEIBO_APP_ID";
    private static Tencent mTencent;
    private static String OPEN_TENCENT_APPID = "YOUR_TENCENT_APP_ID";

    private static String OPEN_WX_APPID = "YOUR_WX_APP_ID";
    private static IWXAPI mWXAPI = null;

    private static IWeiboShareAPI mWeiboShareAPI = null;

    public static Activity tempActivity = null;
    /**
     * 是否截屏
     */
    public static boolean isScreenShot = true;

    protected YinjiApplication() {
    }

    public static YinjiApplication getInstance() {
        if (application == null) {
            application = new YinjiApplication();
        }
        return application;
    }

    /**
     * Passes this instance to the utility class and to both image loaders; Universal Image Loader
     * gets its default configuration.
     */
    public void init() {
        //初始化工具类
        CommUtils.initUitls(this);
        //初始化图片加载器
        GlideImageLoader.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    protected static void setOpenWxAppid(String openWxAppid) {
        OPEN_WX_APPID = openWxAppid;
    }

    protected static void setOpenWeiboAppid(String openWeiboAppid) {
        OPEN_WEIBO_APPID = openWeiboAppid;
    }

    protected static void setOpenTencentAppid(String openTencentAppid) {
        OPEN_TENCENT_APPID = openTencentAppid;
    }

    /**
     * On first use this builds the WeChat API from the current OPEN_WX_APPID and registers that ID
     * with it; later calls return the cached object.
     */
    public static IWXAPI getWXapi() {
        if (mWXAPI == null) {
            initWXShareTool(OPEN_WX_APPID);
        }
        return mWXAPI;
    }

    private static void initWXShareTool(String openWxAppid) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mWXAPI = WXAPIFactory.createWXAPI(CommUtils.getContext(), openWxAppid,false);
        // 将应用的appId注册到微信
        mWXAPI.registerApp(openWxAppid);
    }

    /**
     * Can return null: the Weibo share API is created only when CommUtils reports the network as
     * available. An offline first call leaves the field null, and the next call tries again.
     */
    public static IWeiboShareAPI getWBapi() {
        if (mWeiboShareAPI == null) {
            initWeiBoShareTool(OPEN_WEIBO_APPID);
        }
        return mWeiboShareAPI;
    }

    private static void initWeiBoShareTool(String openWeiboAppid) {
        if(CommUtils.isNetAvailable(CommUtils.getContext())) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(CommUtils.getContext(), openWeiboAppid);
            mWeiboShareAPI.registerApp();
        }
    }

    public static Tencent getTencentAPI() {
        if (mTencent == null) {
            initTencentShareTools(OPEN_TENCENT_APPID);
        }
        return mTencent;
    }

    /**
     * Repeats the null check of getTencentAPI, so a direct call never replaces an existing
     * instance.
     */
    private static void initTencentShareTools(String openTencentAppid) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(openTencentAppid,CommUtils.getContext());
        }
    }

    public static AuthInfo geWeiboAuthInfo() {
        if (mWeiboAuthInfo == null) {
            initWeiboAuth(OPEN_WEIBO_APPID);
        }
        return mWeiboAuthInfo;
    }

    /**
     * Built once with a fixed redirect address and permission scope string, then reused.
     */
    private static void initWeiboAuth(String openWeiboAppid) {
        if (mWeiboAuthInfo == null) {
            mWeiboAuthInfo = new AuthInfo(CommUtils.getContext(), openWeiboAppid, "http://www.sina.com",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        }
    }

    public static String getmMainAction() {
        return mMainAction;
    }

    protected void setmMainAction(String mainAction) {
        mMainAction = mainAction;
    }
}
