/*
 * Routes every tap on the account page to its destination. It opens profile, login, settings and
 * feature screens, toggles night mode, opens the app-market page, and shows the clipboard notice
 * and the share dialogs. initView casts the base activity and fragment into typed fields that
 * initEventListener and onClick rely on. initEventListener registers this controller as the click
 * listener for the fragment's rows, so every tap lands in onClick, which dispatches on the view
 * id. The share dialog's buttons also call back into onClick, which forwards them to
 * shareLinkPlatFrom. myDialog is shared between showShareDialog, dismissSharemyDialog and
 * onResume.
 */
package com.weldario.app.unit.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.AboutUsActivity;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.CollectionAssistantActivity;
import com.weldario.app.unit.activity.DownloadManagementActivity;
import com.weldario.app.unit.activity.FeedBackActivity;
import com.weldario.app.unit.activity.GestureManageActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.activity.MainStyleSetupActivity;
import com.weldario.app.unit.activity.NotebookPasswordActivity;
import com.weldario.app.unit.activity.PluginManagerActivity;
import com.weldario.app.unit.activity.RecycleBinActivity;
import com.weldario.app.unit.activity.SetDefaultNotebookActivity;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.app.unit.activity.SettingsActivity;
import com.weldario.app.unit.activity.UserInfoActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.AccountFragment;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.app.unit.util.ShareContentUtils.ShareType;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.LocalLogManager;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.webeditor.activity.DefaultSetActivity;
import com.umeng.analytics.MobclickAgent;

public class AccountFragmentController extends BaseController {

    /**
     * Typed view of currFragAct, set in initView; onClick uses it to start activities and to read
     * and write mCurrentTheme.
     */
    private AccountActivity activity;
    /**
     * Typed view of currFrag, set in initView; initEventListener and onClick dereference it, so
     * they depend on initView having run first.
     */
    private AccountFragment mFragment;

    public AccountFragmentController(BaseFragmentActivity act, BaseFragment frag, View currFragView) {
        super(act, frag, currFragView);
    }

    @Override
    protected void initView() {
        // These casts throw ClassCastException if the controller is attached to any host other
        // than AccountActivity and AccountFragment.
        activity = (AccountActivity) currFragAct;
        mFragment = (AccountFragment) currFrag;
        // The about-diary row and its divider are hidden here, but the row still gets a click
        // listener below and shares its branch with about-us in onClick.
        mFragment.ll_about_diary.setVisibility(View.GONE);
        mFragment.divider_about_diary.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the share dialog when the page comes back to the foreground, for example after
        // returning from a share target.
        dismissSharemyDialog();
    }

    @Override
    protected void initEventListener() {
        // Every row uses this controller as its listener, so each tap arrives in onClick and is
        // told apart only by its view id.
        mFragment.rl_recycle_bin.setOnClickListener(this);
        mFragment.rl_settings.setOnClickListener(this);
        mFragment.ll_profile.setOnClickListener(this);
        mFragment.iv_back.setOnClickListener(this);
        mFragment.ll_feedback.setOnClickListener(this);
        mFragment.ll_helper.setOnClickListener(this);
        mFragment.ll_activities.setOnClickListener(this);
        mFragment.left_menu_part_one.setOnClickListener(this);
        mFragment.ll_opinions.setOnClickListener(this);
        mFragment.ll_collection_assistant.setOnClickListener(this);
        mFragment.ll_about_us.setOnClickListener(this);
        mFragment.ll_editor_def_settings.setOnClickListener(this);
        mFragment.ll_night_mode.setOnClickListener(this);
        mFragment.ll_download_manager.setOnClickListener(this);
        mFragment.ll_plugin_manager.setOnClickListener(this);
        mFragment.ll_export_manager.setOnClickListener(this);
        mFragment.ll_version_check.setOnClickListener(this);
        mFragment.tv_logout.setOnClickListener(this);
        mFragment.cb_night_mode.setOnClickListener(this);
        mFragment.ll_gesture_password.setOnClickListener(this);
        mFragment.ll_notebook_password.setOnClickListener(this);
        mFragment.ll_notebook_def_settings.setOnClickListener(this);
        mFragment.ll_main_style.setOnClickListener(this);
        mFragment.ll_about_diary.setOnClickListener(this);
        mFragment.ll_share_diary.setOnClickListener(this);
        mFragment.wechat_public_entrance.setOnClickListener(this);
        // The scroll listener only writes a line to standard output and changes no state.
        mFragment.mScrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        System.out.println("scroll view scroll change");

                    }
                });
        mFragment.mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("scroll view scroll touch");
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {

        // The branches compare ids with if/else rather than a switch, and the first matching id
        // wins. An id with no branch is silently ignored.
        int clickId = v.getId();

        if (clickId == R.id.left_menu_part_one || clickId == R.id.ll_profile) {
            // UserManager.isDidUser decides between the login/register screen and the user-info
            // screen, based on the stored "userid" preference.
            boolean isDevUser = UserManager.isDidUser(CommUtils.getPreference("userid"));
            Intent intent;
            if (isDevUser) {
                intent = new Intent(activity, LoginRegisterActivity.class);
            } else {
                intent = new Intent(activity, UserInfoActivity.class);
            }
            activity.startActivity(intent);
            // The new screen slides in from the right while the current one stays still.
            activity.overridePendingTransition(R.anim.anim_tra_f_right_t_left_show, R.anim.anim_not_change);
        } else if (clickId == R.id.rl_recycle_bin) {
            Intent intentGoRecycleBin = new Intent(activity, RecycleBinActivity.class);
            activity.startActivity(intentGoRecycleBin);
        } else if (clickId == R.id.rl_settings) {
            Intent intentGoSettings = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intentGoSettings);
        } else if (clickId == R.id.iv_back) {
            activity.onBackPressed();
        } else if (clickId == R.id.ll_helper) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("dataUrl", "https://m.app.example/special/native/");
            activity.startActivity(intent);
        } else if (clickId == R.id.ll_activities) {// 点击活动入口
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("dataUrl", "https://m.app.example/special/native/event");
            activity.startActivity(intent);
        } else if (clickId == R.id.ll_feedback) {//点击意见反馈入口
            Intent FeedbackIntent = new Intent(activity, FeedBackActivity.class);
            activity.startActivity(FeedbackIntent);
        } else if (clickId == R.id.ll_opinions) {// 打开应用市场详情页
            // A market: URI with the app's own package name opens its store details page. If no
            // installed app handles that scheme, ActivityNotFoundException is caught and only
            // logged to standard output.
            try {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // The flag starts the store app in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                System.out.println("Couldn't launch the market !");
            }
        } else if (clickId == R.id.rl_collection_assistant) {
            // 验证是否登陆
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // The same guard appears in several branches. A null user, or a user whose userid
            // equals the device id, gets a toast instead of the feature screen.
            if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
                ToastUtil.makeText(activity, activity.getResources().getString(R.string.assistant_no_login_notices));
            } else {
                Intent gotoAssistant = new Intent(activity, CollectionAssistantActivity.class);
                activity.startActivity(gotoAssistant);
            }

        } else if (clickId == R.id.ll_about_us || clickId == R.id.ll_about_diary) {// 关于
            Intent intent = new Intent(activity, AboutUsActivity.class);
            activity.startActivity(intent);
        } else if (clickId == R.id.ll_editor_def_settings) {// 编辑器默认设置入口
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
                ToastUtil.makeText(activity, R.string.used_it_after_login);
            } else {
                Intent defSet = new Intent(activity, DefaultSetActivity.class);
                // The current theme resource is passed along so the editor defaults screen can use
                // the same day or night style.
                defSet.putExtra("theme", activity.mCurrentTheme);
                activity.startActivity(defSet);
            }
        } else if (clickId == R.id.cb_night_mode) {// 点击切换夜间模式
            // The toggle reads the current NightModeToggle state and flips it. Each branch keeps
            // five things in step: the toggle, the activity theme, mCurrentTheme, the checkbox and
            // the global nightMode string. For example, tapping while in night mode switches off,
            // applies DayTheme and stores "day".
            if (NightModeToggle.getState()) {/* state equals true */
                NightModeToggle.switchOff();
                activity.setTheme(R.style.DayTheme);
                activity.mCurrentTheme = R.style.DayTheme;
                activity.changeToDay();
                mFragment.cb_night_mode.setChecked(false);
                YinjiApplication.nightMode = "day";
            } else {/* state equals false */
                NightModeToggle.switchOn();
                activity.setTheme(R.style.NightTheme);
                activity.mCurrentTheme = R.style.NightTheme;
                activity.changeToNight();
                mFragment.cb_night_mode.setChecked(true);
                YinjiApplication.nightMode = "night";
            }
            // Set in both branches so other parts of the app can see that the mode changed; the
            // animation and the fragment's theme refresh run after the new theme is recorded.
            YinjiApplication.isModeChanged = true;
            activity.nightSwitchAnim();
            mFragment.updateTheme();
        } else if (clickId == R.id.ll_download_manager) {//点击下载管理入口
            Intent creamCake = new Intent(activity, DownloadManagementActivity.class);
            activity.startActivity(creamCake);
        } else if (clickId == R.id.ll_plugin_manager) {
            Intent intent = new Intent(activity, PluginManagerActivity.class);
            activity.startActivity(intent);
        } else if (clickId == R.id.ll_export_manager) {//点击批量导出入口
            // An analytics event is recorded before the export dialog opens.
            MobclickAgent.onEvent(activity, "点击批量导出按钮");
            mFragment.exportNoteUtils.showExportDialog();
        } else if (clickId == R.id.ll_version_check) {//点击版本检测入口
            // The loading dialog is shown only when a network is available, right before
            // checkNewVersion runs; otherwise a toast is shown and no check is made.
            if (CommUtils.isNetAvailable(activity)) {
                mFragment.showLoadingDialog();
                mFragment.checkNewVersion();
            } else {
                activity.toast(R.string.net_unavailable);
            }
        } else if (clickId == R.id.tv_logout) {//点击退出登录按钮

            // Logging out is handled entirely by the fragment.
            mFragment.logOut();

        } else if (clickId == R.id.ll_gesture_password) {//手势密码
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
                ToastUtil.makeText(activity, R.string.used_it_after_login);
            } else {
                Intent intent = new Intent(activity, GestureManageActivity.class);
                activity.startActivity(intent);
            }
        } else if (clickId == R.id.ll_notebook_password) {//设置笔记本密码
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
                ToastUtil.makeText(activity, R.string.used_it_after_login);
            } else {
                // If a notebook password already exists, the checking screen opens with type 3 and
                // channel "fromAccount". Otherwise the screen for creating one opens.
                if (NotebookManager.isPasswordSet()) {
                    Intent checkIntent = new Intent(activity, SetNotebookPasswordActivity.class);
                    checkIntent.putExtra("type", 3);
                    checkIntent.putExtra("channel", "fromAccount");
                    activity.startActivity(checkIntent);
                } else {
                    Intent intent = new Intent(activity, NotebookPasswordActivity.class);
                    activity.startActivity(intent);
                }
            }
        } else if (clickId == R.id.ll_notebook_def_settings) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
                ToastUtil.makeText(activity, R.string.used_it_after_login);
            } else {
                Intent intent = new Intent(activity, SetDefaultNotebookActivity.class);
                activity.startActivity(intent);
            }
        } else if (clickId == R.id.ll_main_style) {
            Intent intent = new Intent(activity, MainStyleSetupActivity.class);
            activity.startActivity(intent);
        } else if (clickId == R.id.wechat_public_entrance) {

            // A fixed plain-text value goes onto the system clipboard first, and the notice dialog
            // is shown afterwards.
            ClipboardManager cm = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = ClipData.newPlainText("label", "example_account");
            cm.setPrimaryClip(cd);

            // The builder is used only to create the dialog. The custom layout replaces its
            // content, and tv_cancel is the only way to close it, because setCancelable(false)
            // blocks back and outside taps.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final AlertDialog dialog = builder.create();
            View view = View.inflate(activity, R.layout.dialog_wechat_public_notice, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_cancel);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is captured as a final local, so each tap closes only the dialog
                    // created in this call.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                }
            });
            dialog.setCancelable(false);
            dialog.show();
            // The custom view is set on the dialog's window after show(), replacing the content
            // the AlertDialog built for itself.
            dialog.getWindow().setContentView(view);
        } else if (clickId == R.id.ll_share_diary) {
            // The share dialog's buttons carry the ids tv_QQ, tv_weixin and tv_friend, so their
            // taps come back here and fall into the three branches below.
            showShareDialog();

        } else if (clickId == R.id.tv_QQ) {
            shareLinkPlatFrom(ShareType.QQ);
        } else if (clickId == R.id.tv_weixin) {
            shareLinkPlatFrom(ShareType.WEIX);
        } else if (clickId == R.id.tv_friend) {
            shareLinkPlatFrom(ShareType.FRIEND);
        }
    }

    /**
     * 分享链接到平台
     */
    private void shareLinkPlatFrom(ShareType shareType) {
        // Every share sends the same fixed title, description and download-page link, built fresh
        // on each call.
        BaseDataInfo dataInfo = new NoteDataInfo();
        dataInfo.dataDescribe = "记录生活的最贴心APP,一定要推荐给你！";
        dataInfo.dataTitle = "推荐一款好用的生活记录软件";
        dataInfo.shareUrl = "https://m.app.example/htmlfile/sdk_downpage/index.html";
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // WEIX and FRIEND go through ShareContent with the "from_diary" source, and QQ goes
        // through shareContentToQQ. Any other type does nothing.
        switch (shareType) {
            case WEIX:
                ShareContentUtils.ShareContent(activity, ShareType.WEIX, dataInfo, "from_diary");
                // A share log entry is written only when a user is present; a null user skips
                // logging but the share still goes ahead.
                if (userInfo != null) LocalLogManager.getInstance().doLogShareMail(userInfo.loginname, dataInfo.dataId, "LinkToWeixin");
                break;
            case FRIEND:
                ShareContentUtils.ShareContent(activity, ShareType.FRIEND, dataInfo, "from_diary");
                if (userInfo != null) LocalLogManager.getInstance().doLogShareMail(userInfo.loginname, dataInfo.dataId, "LinkToWeixin");
                break;
            case QQ:
                ShareContentUtils.shareContentToQQ(activity, dataInfo);
                if (userInfo != null) LocalLogManager.getInstance().doLogShareMail(userInfo.loginname, dataInfo.dataId, "LinkToTimeline");
                break;
            default:
                break;
        }

    }

    private void showShareDialog() {

        // Each call builds a new Dialog and assigns it to myDialog, so dismissSharemyDialog acts
        // only on the most recent one.
        myDialog = new Dialog(activity, R.style.sharedialog);
        View dialog_save_story_share = LayoutInflater.from(activity).inflate(R.layout.dialog_friend_share, null);
        ImageView iv_close = (ImageView) dialog_save_story_share.findViewById(R.id.iv_close);
        TextView tv_weixin = (TextView) dialog_save_story_share.findViewById(R.id.tv_weixin);
        TextView tv_friend = (TextView) dialog_save_story_share.findViewById(R.id.tv_friend);
        TextView tv_qq = (TextView) dialog_save_story_share.findViewById(R.id.tv_QQ);
        iv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSharemyDialog();

            }
        });
        // These three buttons report to this controller's onClick rather than to anonymous
        // listeners.
        tv_weixin.setOnClickListener(this);
        tv_friend.setOnClickListener(this);
        tv_qq.setOnClickListener(this);
        myDialog.setContentView(dialog_save_story_share);
        myDialog.getWindow().setGravity(Gravity.CENTER);

        // After show(), back presses and outside taps are both disabled, so the close icon or a
        // share button is the only way out.
        myDialog.show();
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);

        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // The dialog window is set to the full display width and height, using the window
        // attributes after show().
        WindowManager.LayoutParams lp = myDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        lp.height = display.getHeight();
        myDialog.getWindow().setAttributes(lp);
    }

    /**
     * Holds the share dialog created by showShareDialog; it is null before the first share and
     * again after a dismiss.
     */
    private Dialog myDialog;

    private void dismissSharemyDialog() {
        if (myDialog != null) {

            // The field is cleared only when the dialog was showing. A dialog that exists but is
            // hidden keeps its reference.
            if (myDialog.isShowing()) {
                myDialog.dismiss();
                myDialog = null;
            }
        }
    }
}
