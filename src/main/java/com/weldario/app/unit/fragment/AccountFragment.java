/*
 * Drives the account screen hosted by AccountActivity. It inflates the layout and caches its rows,
 * labels and dividers in fields, then hands the view to an AccountFragmentController and, if one
 * can be loaded by reflection from the app's own package, a second controller. displayUserName
 * fills the header and the feedback badge from UserManager, ProfileManager and HintManager, and
 * runs after view setup, on each resume and after logOut. checkNewVersion queries DataManager on a
 * worker thread and posts the outcome as a handler message, which processMainHandleMessage turns
 * into a toast or an update dialog. The loading and update dialogs share the single mDialog field.
 */
package com.weldario.app.unit.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.compoment.ApkDownloadManager;
import com.weldario.app.unit.compoment.ExportNoteUtils;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.connection.DataCheckConnectionNote;
import com.weldario.app.unit.controller.AccountFragmentController;
import com.weldario.app.unit.util.BiscuitsToast;
import com.weldario.app.unit.util.ValidatorUtil;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.VersionInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.HintManager;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.GlideImageLoader;
import com.weldario.multiphoto.imageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Part of AccountActivity
 * 
 */
public class AccountFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Message codes that checkNewVersion sends and processMainHandleMessage matches against
	 * msg.what. The two values must stay distinct so the switch can tell the outcomes apart.
	 */
	private static final int NO_NEW_VERSION = 83;
	private static final int HAVE_NEW_VERSION = 84;
	/**
	 * These view fields are public, so any holder of this fragment can reach them, including the
	 * controllers built with it in onViewCreated. They stay null until initView runs.
	 */
	public ImageView iv_back;
	public CircleImageView iv_login;
	public TextView user_identity_name, user_intro, tv_app_settings, tv_logout,
			tv_collection_assistant, tv_recycle_bin, def_settings, night_mode,
			tv_version_check, tv_feedback, tv_about_us, tv_feedback_num,
			tv_helper, tv_activities, tv_opinions, notebook_password,
			notebook_def_settings, tv_main_style, tv_about_diary,
			tv_share_diary, password_tips, gesture_password,
			download_manager, plugin_manager, export_manager, wechat_public;
	public LinearLayout ll_about_us, rl_recycle_bin, rl_settings, ll_logout,
			ll_profile, left_menu_part_one, ll_helper, ll_activities,
			ll_feedback, ll_opinions, ll_collection_assistant,
			ll_gesture_password, ll_editor_def_settings, ll_night_mode,
			ll_download_manager, ll_plugin_manager, ll_export_manager,
			ll_version_check, ll_account_base, ll_notebook_password,
			ll_notebook_def_settings, ll_main_style, ll_about_diary,
			ll_share_diary,
            wechat_public_entrance;
	public RelativeLayout  rl_feedback_red_point;
	public CheckBox cb_night_mode;
	public View divider_top_logout, editor_settings_divider,
			divider_download_manager, divider_plugin_manager,
			divider_export_manager, divider_hand_gesture, fat_divider_version_check,
			divider_wechat_public_entrance;
	private AccountActivity activity;
	/**
	 * Holds whichever dialog was shown last, either the loading dialog or the update dialog.
	 * dismissLoadingDialog closes whatever this field currently refers to.
	 */
	private MaterialDialog mDialog;
	public ScrollView mScrollView;
	public View divider_settings, divider_coll, divider_helper,
			fat_divider_recycle_bin, fat_divider_night_mode,
			divider_activities, divider_opinions, divider_notebook_password,
			divider_notebook_settings, divider_main_style, divider_about_diary,
			divider_share, divider_feedback;
	/**
	 * Built in onCreate from the host activity, so it exists before any view or controller is
	 * created.
	 */
	public ExportNoteUtils exportNoteUtils;
	private DataCheckConnectionNote dataConnection;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The fragment must be attached to an AccountActivity, otherwise this cast throws
        // ClassCastException. The typed reference is later passed to the controllers, to toasts
        // and to the dialogs.
        activity = (AccountActivity) getActivity();
        exportNoteUtils = new ExportNoteUtils(activity);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_account, container, false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initView must run first. The controllers receive the same view and this fragment, and
		// displayUserName below dereferences the cached fields.
		initView(view);
        baseController = new AccountFragmentController(activity, this, view);
		
		// add subclass's controller
        String className = activity.getPackageName();
        if (!className.equals("")) {
            try {
                Class classObject = Class
                        .forName(className
                                + ".controller.AccountFragmentController");
                Constructor constructor = classObject.getConstructor(AccountActivity.class, AccountFragment.class, View.class);
                Object accountFragmentController = constructor.newInstance(activity, this, view);
                otherControllers.add((BaseController)accountFragmentController);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		// Fills the header only after the controllers exist, because every field it touches was
		// set in initView.
		displayUserName();
	}

	private void initView(View view) {
		iv_login = (CircleImageView) view.findViewById(R.id.iv_login);
		user_identity_name = (TextView) view
				.findViewById(R.id.user_identity_name);
		user_intro = (TextView) view.findViewById(R.id.user_intro);

		rl_recycle_bin = (LinearLayout) view.findViewById(R.id.rl_recycle_bin);

		rl_settings = (LinearLayout) view.findViewById(R.id.rl_settings);

		ll_profile = (LinearLayout) view.findViewById(R.id.ll_profile);

		ll_helper = (LinearLayout) view.findViewById(R.id.ll_helper);
		ll_activities = (LinearLayout) view.findViewById(R.id.ll_activities);
		ll_feedback = (LinearLayout) view.findViewById(R.id.ll_feedback);
		ll_opinions = (LinearLayout) view.findViewById(R.id.ll_opinions);
		ll_collection_assistant = (LinearLayout) view
				.findViewById(R.id.rl_collection_assistant);
		ll_about_us = (LinearLayout) view.findViewById(R.id.ll_about_us);
		ll_gesture_password = (LinearLayout) view.findViewById(R.id.ll_gesture_password);
		divider_hand_gesture = view.findViewById(R.id.divider_hand_gesture);
		
		
		rl_feedback_red_point = (RelativeLayout) view.findViewById(R.id.rl_feedback_red_point);
		tv_feedback_num = (TextView) view.findViewById(R.id.tv_feddback_num);
		
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		left_menu_part_one = (LinearLayout) view
				.findViewById(R.id.left_menu_part_one);

		ll_editor_def_settings = (LinearLayout) view
				.findViewById(R.id.ll_editor_def_settings);
		editor_settings_divider = view
				.findViewById(R.id.editor_settings_divider);

		ll_night_mode = (LinearLayout) view.findViewById(R.id.ll_night_mode);

		cb_night_mode = (CheckBox) view.findViewById(R.id.cb_night_mode);
		// Sets the checkbox from the stored night-mode state, so it shows the current mode when
		// the screen opens.
		if (NightModeToggle.getState()) {
			cb_night_mode.setChecked(true);
		} else {
			cb_night_mode.setChecked(false);
		}
		
		ll_download_manager = (LinearLayout) view
				.findViewById(R.id.ll_download_manager);
		
		ll_plugin_manager = (LinearLayout) view
				.findViewById(R.id.ll_plugin_manager);
		
		ll_export_manager = (LinearLayout) view
				.findViewById(R.id.ll_export_manager);
		
		ll_version_check = (LinearLayout) view
				.findViewById(R.id.ll_version_check);
		
		divider_top_logout = view.findViewById(R.id.divider_top_logout);

		ll_logout = (LinearLayout) view.findViewById(R.id.ll_logout);
		tv_logout = (TextView) view.findViewById(R.id.tv_logout);
		ll_account_base = (LinearLayout) view.findViewById(R.id.ll_account_base);
		
		divider_settings = view.findViewById(R.id.divider_settings);
		divider_coll = view.findViewById(R.id.divider_coll);
		divider_download_manager = view.findViewById(R.id.divider_download_manager);
		divider_plugin_manager = view.findViewById(R.id.divider_plugin_manager);
		divider_export_manager = view.findViewById(R.id.divider_export_manager);
		divider_feedback = view.findViewById(R.id.divider_feedback);
		divider_helper = view.findViewById(R.id.divider_helper);
		divider_activities = view.findViewById(R.id.divider_activities);
		divider_opinions = view.findViewById(R.id.divider_opinions);
		fat_divider_recycle_bin = view.findViewById(R.id.fat_divider_recycle_bin); 
		fat_divider_night_mode = view.findViewById(R.id.fat_divider_night_mode);
		fat_divider_version_check = view.findViewById(R.id.fat_divider_version_check);
		divider_notebook_password = view.findViewById(R.id.divider_notebook_password);
		tv_app_settings = (TextView) view.findViewById(R.id.tv_app_settings);
		tv_collection_assistant = (TextView) view
				.findViewById(R.id.tv_collection_assistant);
		tv_recycle_bin = (TextView) view.findViewById(R.id.tv_recycle_bin);
		gesture_password = (TextView) view.findViewById(R.id.gesture_password);
		
		def_settings = (TextView) view.findViewById(R.id.def_settings);

		night_mode = (TextView) view.findViewById(R.id.night_mode);
		
		download_manager = (TextView) view.findViewById(R.id.download_manager);
		plugin_manager = (TextView) view.findViewById(R.id.plugin_manager);
		export_manager = (TextView) view.findViewById(R.id.export_manager);
		tv_version_check = (TextView) view.findViewById(R.id.tv_version_check);
		tv_feedback = (TextView) view.findViewById(R.id.tv_feedback);

		tv_helper = (TextView) view.findViewById(R.id.tv_helper);
		tv_activities = (TextView) view.findViewById(R.id.tv_activities);
		tv_opinions = (TextView) view.findViewById(R.id.tv_opinions);
		tv_about_us = (TextView) view.findViewById(R.id.tv_about_us);
		
		ll_notebook_password = (LinearLayout) view
				.findViewById(R.id.ll_notebook_password);
		notebook_password = (TextView) view
				.findViewById(R.id.notebook_password);
		
		ll_notebook_def_settings = (LinearLayout) view
				.findViewById(R.id.ll_notebook_def_settings);
		notebook_def_settings = (TextView) view
				.findViewById(R.id.notebook_def_settings);
		divider_notebook_settings = view.findViewById(R.id.divider_notebook_settings);
		
		ll_main_style = (LinearLayout) view.findViewById(R.id.ll_main_style);
		tv_main_style = (TextView) view.findViewById(R.id.tv_main_style);
		divider_main_style = view.findViewById(R.id.divider_main_style);

		ll_about_diary = (LinearLayout) view.findViewById(R.id.ll_about_diary);
		tv_about_diary = (TextView) view.findViewById(R.id.tv_about_diary); 
		divider_about_diary = view.findViewById(R.id.divider_about_diary);
		
		ll_share_diary = (LinearLayout) view.findViewById(R.id.ll_share_diary); 
		tv_share_diary = (TextView) view.findViewById(R.id.tv_share_diary); 
		divider_share = view.findViewById(R.id.divider_share);
		
		password_tips = (TextView) view.findViewById(R.id.password_tips);
		
		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		
		divider_wechat_public_entrance = view.findViewById(R.id.divider_wechat_public_entrance);
		wechat_public = (TextView) view.findViewById(R.id.wechat_public);
		wechat_public_entrance = (LinearLayout) view.findViewById(R.id.wechat_public_entrance);
	}

	@Override
	public void onSelected() {

	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void refresh() {

	}

	public void logOut() {
		// Switches the current user to the device id. displayUserName treats a user whose id
		// equals the device id as not logged in, which is why the header resets once this method
		// finishes.
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
		BiscuitsToast.makeText(activity,
				activity.getResources().getString(R.string.logout_success));

		// Raises the YinjiApplication reload flags so that other screens rebuild their data for
		// the new user.
		YinjiApplication.should_load_note_book_again = true;
		YinjiApplication.should_load_story_again = true;
		YinjiApplication.should_load_collect_book_again = true;
		YinjiApplication.should_load_short_cut_again = true;
		YinjiApplication.should_change_background = true;
		YinjiApplication.should_load_story_again = true;
		// Redraws the header immediately, hiding the profile and logout rows.
		displayUserName();
	}

	public void displayUserName() {
		int unreadCount = HintManager.getFeedBackUnreadCount();
		// Shows the red badge only for a positive count. For example, 3 unread items make the
		// badge visible with the text "3", while 0 hides it entirely.
		if (unreadCount > 0) {
			rl_feedback_red_point.setVisibility(View.VISIBLE);
			tv_feedback_num.setText(unreadCount + "");
		} else {
			rl_feedback_red_point.setVisibility(View.GONE);
		}

		UserInfo user = UserManager.getInstance().getUserInfo();
		// A null user and a user whose id equals the device id are handled the same way, as logged
		// out. Both get the default name, intro and avatar, and the logout row is hidden.
		if (user == null || user.userid.equals(CommUtils.getDeviceId())) {
			ll_profile.setVisibility(View.GONE);
			user_identity_name.setText(getResources().getString(
					R.string.no_log_username));
			user_intro.setText(getResources().getString(R.string.no_log_intro));
			iv_login.setImageResource(R.mipmap.pic_icon_user_default);
			divider_top_logout.setVisibility(View.GONE);
			ll_logout.setVisibility(View.GONE);
		} else {
			ll_profile.setVisibility(View.VISIBLE);
			
			/**
			 * 首先显示登录用户的本地用户数据
			 */
			ProfileInfo profile = ProfileManager.getProfile();
			// Picks the display name in priority order: the account nickname if it is non-empty,
			// then the local profile nickname, then the login name. profile.nickName is compared
			// without a null check, so this code expects ProfileManager to supply a non-null
			// value.
			if (user.nickname != null && !user.nickname.equals("")) {
				user_identity_name.setText(user.nickname);
			} else if (!profile.nickName.equals("")) {
				user_identity_name.setText(profile.nickName);
			} else {
				user_identity_name.setText(user.loginname);
			}
			
			// Uses the profile intro when it is non-empty, otherwise a placeholder prompt that
			// invites the user to set one.
			if(!profile.intro.equals("")) {
				user_intro.setText(profile.intro);
			} else {
				user_intro.setText("点击设置签名");
			}
			
			if (profile.headImg != null) {
				File file = new File(profile.headImg);
				if (file.isFile()) {
					GlideImageLoader.displayImage("file://" + profile.headImg, iv_login);
				} else if (ValidatorUtil.isUrl(profile.headImg)) {
					GlideImageLoader.displayImage(profile.headImg, iv_login);
				}else {
					iv_login.setImageResource(R.mipmap.pic_icon_user_default);
				}
			} else {
				iv_login.setImageResource(R.mipmap.pic_icon_user_default);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the badge count, name and avatar from the managers each time the fragment
		// returns to the foreground.
		displayUserName();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * 更改主题
	 */
	public void updateTheme() {
		// A single TypedValue is reused throughout. Each resolveAttribute call overwrites tv.data,
		// so each group of setters has to follow its own resolve call. Moving a setter into
		// another group would give that view the wrong colour.
		TypedValue tv = new TypedValue();
		Resources.Theme theme = activity.getTheme();
		theme.resolveAttribute(R.attr.other_page_bg_color, tv, true);
		ll_account_base.setBackgroundColor(tv.data);
		theme.resolveAttribute(R.attr.dividers_color, tv, true);
		divider_hand_gesture.setBackgroundColor(tv.data);
		editor_settings_divider.setBackgroundColor(tv.data);
		divider_settings.setBackgroundColor(tv.data);
		divider_coll.setBackgroundColor(tv.data);
		divider_download_manager.setBackgroundColor(tv.data);
		divider_plugin_manager.setBackgroundColor(tv.data);
		divider_export_manager.setBackgroundColor(tv.data);
		divider_feedback.setBackgroundColor(tv.data);
		divider_helper.setBackgroundColor(tv.data);
		divider_activities.setBackgroundColor(tv.data);
		divider_opinions.setBackgroundColor(tv.data);
		divider_notebook_settings.setBackgroundColor(tv.data);
		divider_share.setBackgroundColor(tv.data);
		divider_main_style.setBackgroundColor(tv.data);
		divider_about_diary.setBackgroundColor(tv.data);
        divider_wechat_public_entrance.setBackgroundColor(tv.data);

		// The thicker dividers and the divider above logout use the fat divider colour, not the
		// normal divider colour.
		theme.resolveAttribute(R.attr.fat_dividers_color, tv, true);
		fat_divider_recycle_bin.setBackgroundColor(tv.data);
		fat_divider_night_mode.setBackgroundColor(tv.data);
		fat_divider_version_check.setBackgroundColor(tv.data);
		divider_top_logout.setBackgroundColor(tv.data);
		divider_notebook_password.setBackgroundColor(tv.data);

		// Every label gets the common text colour resolved from the current theme.
		theme.resolveAttribute(R.attr.commons_text_color, tv, true);
		tv_app_settings.setTextColor(tv.data);
		tv_collection_assistant.setTextColor(tv.data);
		tv_recycle_bin.setTextColor(tv.data);
		gesture_password.setTextColor(tv.data);
		def_settings.setTextColor(tv.data);
		night_mode.setTextColor(tv.data);
		download_manager.setTextColor(tv.data);
		plugin_manager.setTextColor(tv.data);
		export_manager.setTextColor(tv.data);
		tv_version_check.setTextColor(tv.data);
		
		tv_feedback.setTextColor(tv.data);
		tv_helper.setTextColor(tv.data);
		tv_activities.setTextColor(tv.data);
		tv_opinions.setTextColor(tv.data);
		tv_about_us.setTextColor(tv.data);
		
		tv_share_diary.setTextColor(tv.data);
		
		notebook_password.setTextColor(tv.data);
		notebook_def_settings.setTextColor(tv.data);
		tv_main_style.setTextColor(tv.data);
		tv_about_diary.setTextColor(tv.data);
		
		wechat_public.setTextColor(tv.data);
	}

	/**
	 * 获取用户手势密码的开启状态
	 */
	private boolean getGestureState() {
		// Reports gesture protection only for users that UserManager.isDidUser rejects, and only
		// when a non-empty gesture is stored. Otherwise the result stays false.
		boolean gestureState = false;
		String user = CommUtils.getPreference("userid");
		boolean isDidUser = UserManager.isDidUser(user);
		if (!isDidUser) {
			String gesture = UserManager.getGesture();
			if (gesture != null && !gesture.equals("")) {
				gestureState = true;
			}
		}
		return gestureState;
	}
	
	@Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        
        switch(msg.what) {
        case HAVE_NEW_VERSION:
        	// The loading dialog must be dismissed before showUpdateDialog replaces mDialog. If
        	// the order were reversed, dismissLoadingDialog would close the new update dialog
        	// instead.
        	dismissLoadingDialog();
        	/*
        	 * 有新版本
        	 */
        	showUpdateDialog((VersionInfo) msg.obj);	
        	break;
        case NO_NEW_VERSION:
        	dismissLoadingDialog();
        	/*
        	 * 没有新版本
        	 */
        	activity.toast(msg.obj + "");
        	break;
        }
    }

	/**
	 * 检查新版本
	 */
	public void checkNewVersion() {
		// Runs the network check off the UI thread. Its results come back only as handler
		// messages, and processMainHandleMessage handles them.
		new Thread() {
			public void run() {
				try {
					VersionInfo version = DataManager.checkUpdate();
					// A missing or empty download URL means no update, so the server's info text
					// is shown instead. Any non-empty URL sends the whole VersionInfo on to the
					// update dialog.
					if (version.url == null || version.url.isEmpty()) {
						sendMainHandlerMessage(NO_NEW_VERSION, version.info);
					} else {
						sendMainHandlerMessage(HAVE_NEW_VERSION, version);
					}
				} catch (IOException e) {
					sendMainHandlerMessage(NO_NEW_VERSION, "当前版本是最新版");
					return;
				}

			}
		}.start();
	}
	
	public void showLoadingDialog() {
		// Shows an indeterminate progress dialog and keeps it in mDialog, so the version-check
		// result can close it through dismissLoadingDialog.
		mDialog = new MaterialDialog.Builder(activity)
                .title("请稍后")
                .content("正在处理....")
                .progress(true, 0).show();
	}
	
	/**
	 * 显示更新信息
	 */
	private void showUpdateDialog(final VersionInfo version) {
        // Replaces mDialog with the update prompt. The positive button downloads version.url
        // through ApkDownloadManager and points the user to the notification bar for progress. The
        // negative button just closes the dialog.
        mDialog = new MaterialDialog.Builder(activity)
        		.title("发现新版本")
                .content(version.info)
                .positiveText("更新")
                .negativeText("算了")
                .callback(new MaterialDialog.ButtonCallback() {
                	@Override
                    public void onPositive(MaterialDialog dialog) {
                		super.onPositive(dialog);
                		new ApkDownloadManager(activity).downLoadApk(version.url);
                		activity.toast("请在通知栏查看更新进度");
                    }
                }).show();
	}
	
	private void dismissLoadingDialog() {
		// Dismisses only a dialog that is still showing, then clears the field. A second call, or
		// a call when no dialog was shown, does nothing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
