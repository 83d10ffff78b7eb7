/*
 * Robolectric tests that drive the account flows through the app's own activities, fragments,
 * dialogs and intents, against the GreenMail and backend servers that TestServers starts once per
 * JVM. The tests cover password login, failing QQ and WeChat sign-in, registration and reset
 * through the mail pages' script bridge, password reset by SMS code, password change, phone
 * binding, account deletion, profile editing and logout. Each test starts from the device user,
 * which setUp makes current in the shared UserManager singleton. Background work is waited for by
 * polling: await idles the main looper until a check gives non-null, and awaitStarted takes the
 * next intent the app started. Accounts get random names, because the servers keep every account
 * made earlier in the same JVM.
 */
package com.weldario.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.ResetPasswordActivity;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.fragment.StoryLoginFragment;
import com.weldario.app.story.fragment.StoryOtherLoginFragment;
import com.weldario.app.story.fragment.UsePhoneResetFragment;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.BindingPhoneActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.activity.ReFindPasswordActivity;
import com.weldario.app.unit.activity.SettingsActivity;
import com.weldario.app.unit.activity.UserInfoActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.fragment.LoginFragment;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.crop.CropImageActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The account jobs, run through the app's own screens and intents against the backend
 * replacement and GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	static {
		// Runs when the class is initialized, so the servers are up and their system properties
		// set before setUp or any test reaches the app; start returns at once if another class
		// already started them.
		TestServers.start();
	}

	private static final Random RANDOM = new Random();
	/**
	 * The plain password of every new account; only its md5 through CommUtils.md5 is ever sent.
	 */
	private static final String PWD = "secret1";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh install: the device user is current.
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
	}

	/**
	 * An account made on the server, as the mail registration page makes it (a mobile number as
	 * name binds that mobile), with its mailbox.
	 */
	private static UserInfo newAccount(String name) throws Exception {
		// The account is made directly through NetManager.register, which returns false and fills
		// errorMsg on failure; the email it fills in is then used as the GreenMail address and
		// login, with the hashed password.
		UserInfo user = new UserInfo();
		user.loginname = name;
		user.password = CommUtils.md5(PWD);
		assertTrue(user.errorMsg, NetManager.register(user));
		TestServers.mail.setUser(user.email, user.email, user.password);
		return user;
	}

	private static String randomName() {
		// Names run from "acc0" to "acc1073741823", since 1 << 30 bounds nextInt.
		return "acc" + RANDOM.nextInt(1 << 30);
	}

	private static String randomMobile() {
		// The number is zero-padded to eight digits, so it always has 11 digits: nextInt giving
		// 4567 yields "13900004567".
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** A new account, logged in as the login screens do it. */
	private static UserInfo logIn() throws Exception {
		UserInfo login = new UserInfo();
		login.loginname = newAccount(randomName()).loginname;
		login.password = CommUtils.md5(PWD);
		// result.get waits up to 20 s for the callback, fails the test on onFailed, and returns
		// the first value, here the logged-in UserInfo.
		Result result = new Result();
		UserManager.login(login, result);
		UserInfo user = result.get();
		// The login call alone doesn't switch the current user; swapUser makes the account
		// current, as the login screens do after a login.
		UserManager.getInstance().swapUser(user.userid, false);
		return user;
	}

	/** A password login on the server, as a test's own check. */
	private static UserInfo serverLogin(String name, String pwd) throws Exception {
		UserInfo user = new UserInfo();
		user.loginname = name;
		user.password = CommUtils.md5(pwd);
		Result result = new Result();
		NetManager.login(user, result);
		// Only await, not get: a refused login is a normal result here, and callers read errorMsg
		// or nickname from the UserInfo that the call fills in ("" means the login succeeded).
		result.await();
		return user;
	}

	/** Idles the main looper until check gives non-null, for up to 20 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		T value;
		// Idling before the first check runs work the click already posted, so a result that is
		// already there needs no sleep.
		ShadowLooper.idleMainLooper();
		while ((value = check.call()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Background threads need real time to finish; the sleep gives them it, and the next
			// idle delivers whatever they posted to the main thread.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return value;
	}

	private static void awaitText(final TextView view, final String text) throws Exception {
		// Boolean.TRUE is only a non-null marker that ends the wait once the text matches.
		await(() -> text.equals(view.getText().toString()) ? Boolean.TRUE : null);
	}

	private Intent awaitStarted(final Class<?> target) throws Exception {
		// getNextStartedActivity removes intents in the order they were started and gives null
		// until there is one, so await polls for it.
		Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
		// With a null target, any intent is taken; the home intent is checked by assertGoesHome
		// instead, which resolves it rather than reading its component.
		if (target != null) {
			assertEquals(target.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	/** The MAIN intent that the login screens send leads to the home screen. */
	private void assertGoesHome(Intent intent) {
		// Resolving through the package manager finds the activity even when the intent names only
		// an action and category; building MainActivity with it then checks that the home screen
		// starts from it.
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible, so its
		// views and listeners are live.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private AccountActivity openAccount() {
		return start(AccountActivity.class, null);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Calls a bridge method as the page's script does: only one marked for scripts. */
	private static void call(Object bridge, String name) throws Exception {
		Method method = bridge.getClass().getMethod(name);
		// A page's script can only reach methods marked with JavascriptInterface, so an unmarked
		// method fails the test here.
		assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
		// Lets the call through even when the bridge's class itself isn't public.
		method.setAccessible(true);
		method.invoke(bridge);
	}

	/** The text fields of a dialog, in order. */
	private static EditText[] editTexts(Dialog dialog) {
		List<EditText> list = new ArrayList<EditText>();
		collect(dialog.getWindow().getDecorView(), list);
		return list.toArray(new EditText[0]);
	}

	private static void collect(View view, List<EditText> list) {
		// The walk is depth-first in child order, so the fields come in layout order;
		// accountSettings relies on old, new and confirm being entries 0, 1 and 2.
		if (view instanceof EditText) {
			list.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), list);
			}
		}
	}

	/**
	 * An empty name is refused before any request; a wrong password shows the server's message and
	 * leaves the device user current; the right one makes the account current, finishes the login
	 * screen and goes home.
	 */
	@Test
	public void logInWithAccountAndPassword() throws Exception {
		UserInfo user = newAccount(randomName());
		openAccount().findViewById(R.id.left_menu_part_one).performClick();
		StoryLoginActivity login = start(StoryLoginActivity.class, awaitStarted(StoryLoginActivity.class));
		login.mLoginFragment.rl_other_way.performClick();
		// The click switches fragments; idling commits the transaction so mOtherWayFragment's
		// views exist.
		ShadowLooper.idleMainLooper();
		StoryOtherLoginFragment page = login.mOtherWayFragment;

		page.tv_login.performClick();
		assertEquals(login.getString(R.string.username_can_not_be_null), page.tv_msg_notices.getText().toString());

		page.et_username.setText(user.loginname);
		page.et_pwd.setText("wrong12");
		page.tv_login.performClick();
		awaitText(page.tv_msg_notices, "密码错误");
		assertTrue(UserManager.getInstance().isDidUser());

		page.et_pwd.setText(PWD);
		page.tv_login.performClick();
		Intent main = awaitStarted(null);
		assertEquals(user.userid, UserManager.getInstance().getUserInfo().userid);
		assertTrue(login.isFinishing());
		assertGoesHome(main);
	}

	/**
	 * Neither sign-in may log anybody in or start a screen, with or without QQ installed.
	 */
	@Test
	public void qqAndWeChatSignInStandInsLogNobodyIn() throws Exception {
		StoryLoginFragment story = start(StoryLoginActivity.class, null).mLoginFragment;
		story.login_wx.performClick();
		assertEquals(app.getString(R.string.wx_not_install), toast());
		story.login_qq.performClick();
		assertEquals(app.getString(R.string.OAuth_qq_is_not_install), toast());

		// With QQ on the device, its sign-in reports a failure.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// Installing a package with QQ's name makes the app see QQ as present, so its sign-in goes
		// past the not-installed check and fails later with an error toast.
		shadowOf(app.getPackageManager()).installPackage(qq);
		story.login_qq.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(toast(), toast().startsWith("onError"));

		LoginRegisterActivity unit = start(LoginRegisterActivity.class, null);
		LoginFragment page = (LoginFragment) unit.getSupportFragmentManager().getFragments().get(0);
		// The unit login screen hides the WeChat row altogether.
		assertEquals(View.GONE, page.rl_login_wx.getVisibility());
		page.login_qq.performClick();
		assertEquals("QQ登录失败", toast());

		assertTrue(UserManager.getInstance().isDidUser());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void registerByTheMailPageThenLogIn() throws Exception {
		LoginRegisterActivity activity = start(LoginRegisterActivity.class, null);
		activity.findViewById(R.id.tv_tab_register).performClick();
		ShadowLooper.idleMainLooper();
		WebView web = activity.findViewById(R.id.webview_container);
		assertEquals("https://m.mailreg.example/sdk_email/email_reg/index.php", shadowOf(web).getLastLoadedUrl());

		// The page's part: its terms link, then the account it made and its link back to login.
		String url = shadowOf(web).getLastLoadedUrl();
		// The test calls the client's onPageFinished itself, as loading the page would; the bridge
		// is then read from the name the page's script uses.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
		call(bridge, "goTearmsOfService");
		ShadowLooper.idleMainLooper();
		assertEquals("https://m.mailreg.example/useragreement/index.html",
				awaitStarted(WebViewActivity.class).getStringExtra("dataUrl"));
		// The account the page would have made is made on the server here, before the page's
		// script calls back to login.
		UserInfo user = newAccount(randomName());
		// After this call the first fragment is LoginFragment, whose fields take the new account's
		// name.
		call(bridge, "clickOnAndroidCallLogin");
		ShadowLooper.idleMainLooper();

		LoginFragment page = (LoginFragment) activity.getSupportFragmentManager().getFragments().get(0);
		page.et_username.setText(user.loginname);
		page.et_pwd.setText(PWD);
		page.tv_login.performClick();
		Intent main = awaitStarted(null);
		assertEquals(user.userid, UserManager.getInstance().getUserInfo().userid);
		assertGoesHome(main);
	}

	@Test
	public void resetForgottenPasswordBySmsCode() throws Exception {
		String mobile = randomMobile();
		// An account named by a mobile number has that mobile bound, which the phone reset needs.
		newAccount(mobile);

		// The story screens: forgot password on the login page, then the phone way.
		StoryLoginActivity login = start(StoryLoginActivity.class, null);
		login.mLoginFragment.rl_other_way.performClick();
		ShadowLooper.idleMainLooper();
		login.mOtherWayFragment.tv_forget_password.performClick();
		ResetPasswordActivity reset = start(ResetPasswordActivity.class, awaitStarted(ResetPasswordActivity.class));
		reset.findViewById(R.id.rl_reset_by_phone).performClick();
		ShadowLooper.idleMainLooper();
		UsePhoneResetFragment phone = reset.mUsePhoneResetFragment;
		phone.et_phone_number.setText(mobile);
		phone.verify_code_view.performClick();
		// The backend records the last SMS code per mobile; polling waits until the send request
		// has reached it.
		String code = await(() -> TestServers.backend.getLastSmsCode(mobile));
		// Changing only the first digit gives a code certain to differ: "482913" becomes "182913",
		// "193" becomes "293".
		String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
		phone.et_pass_code.setText(wrong);
		phone.et_password.setText("newpwd1");
		phone.submit.performClick();
		awaitText(phone.tv_msg_notices, "验证码错误");

		phone.et_pass_code.setText(code);
		phone.submit.performClick();
		Intent main = awaitStarted(null);
		assertTrue(reset.isFinishing());
		// A successful reset logs the account in, so the current user carries the bound mobile.
		assertEquals(mobile, UserManager.getInstance().getUserInfo().phoneNumber);
		assertGoesHome(main);

		// The unit screens: forgot password on LoginFragment, the phone way of its dialog.
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
		// The unit screens reach reset through a dialog that offers the phone way as one choice.
		LoginRegisterActivity unit = start(LoginRegisterActivity.class, null);
		unit.findViewById(R.id.tv_forget_pwd).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone_re_find).performClick();
		ReFindPasswordActivity refind = start(ReFindPasswordActivity.class, awaitStarted(ReFindPasswordActivity.class));
		((EditText) refind.findViewById(R.id.et_re_find_phone_number)).setText(mobile);
		refind.findViewById(R.id.rl_re_find_send_code).performClick();
		TextView notices = refind.findViewById(R.id.tv_msg_notices);
		// The notice appears once the send succeeded, so the code is in the backend before it is
		// read.
		await(() -> notices.getText().toString().startsWith("已向手机") ? Boolean.TRUE : null);
		((EditText) refind.findViewById(R.id.et_re_find_code)).setText(TestServers.backend.getLastSmsCode(mobile));
		((EditText) refind.findViewById(R.id.et_re_set_pwd)).setText("newpwd2");
		refind.findViewById(R.id.tv_submit).performClick();
		assertGoesHome(awaitStarted(null));
		assertEquals(mobile, UserManager.getInstance().getUserInfo().phoneNumber);
		// An empty errorMsg shows the new password works on the server itself.
		assertEquals("", serverLogin(mobile, "newpwd2").errorMsg);

		// A number that is one account's login name and bound to another: the reset sets the
		// other's password, and the login after it is refused with the server's message.
		String name = randomMobile();
		bindPhone(newAccount(name), randomMobile());
		bindPhone(newAccount(randomName()), name);
		UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
		reset = start(ResetPasswordActivity.class, null);
		reset.findViewById(R.id.rl_reset_by_phone).performClick();
		ShadowLooper.idleMainLooper();
		phone = reset.mUsePhoneResetFragment;
		phone.et_phone_number.setText(name);
		phone.verify_code_view.performClick();
		phone.et_pass_code.setText(await(() -> TestServers.backend.getLastSmsCode(name)));
		phone.et_password.setText("newpwd3");
		phone.submit.performClick();
		awaitText(phone.tv_msg_notices, "密码错误");
		// The openState extra opens the phone way directly, without the dialog of the login
		// screen.
		refind = start(ReFindPasswordActivity.class,
				new Intent(app, ReFindPasswordActivity.class).putExtra("openState", "phoneReFind"));
		((EditText) refind.findViewById(R.id.et_re_find_phone_number)).setText(name);
		refind.findViewById(R.id.rl_re_find_send_code).performClick();
		TextView refused = refind.findViewById(R.id.tv_msg_notices);
		await(() -> refused.getText().toString().startsWith("已向手机") ? Boolean.TRUE : null);
		((EditText) refind.findViewById(R.id.et_re_find_code)).setText(TestServers.backend.getLastSmsCode(name));
		((EditText) refind.findViewById(R.id.et_re_set_pwd)).setText("newpwd4");
		refind.findViewById(R.id.tv_submit).performClick();
		awaitText(refused, "密码错误");
		// Both refused logins leave the device user current.
		assertTrue(UserManager.getInstance().isDidUser());
	}

	private static void deleteAccount(SettingsActivity settings) {
		// Deletion takes two panels; idling lets the first click switch the bottom panel before
		// tv_operate is clicked again.
		settings.delete_user.performClick();
		settings.layout_bottom_action.findViewById(R.id.tv_operate).performClick();
		ShadowLooper.idleMainLooper();
		settings.layout_bottom_action.findViewById(R.id.tv_operate).performClick();
	}

	/** The account's password changed on the server, as another device changes it. */
	private static void otherDevicePassword(UserInfo user, String old, String changed) throws Exception {
		UserInfo other = new UserInfo();
		// The password change is looked up by username, with md5 of both passwords; it returns
		// false and fills errorMsg on failure.
		other.username = user.username;
		other.password = CommUtils.md5(old);
		other.newPassword = CommUtils.md5(changed);
		assertTrue(other.errorMsg, NetManager.modifyPassword(other));
	}

	/** Binds the mobile to the account with the code the server sends, as the binding screen does. */
	private static void bindPhone(UserInfo user, String mobile) throws Exception {
		assertTrue(user.errorMsg, NetManager.sendBindPhoneNumber(user, mobile));
		// The code read is the one the send just recorded for this mobile.
		assertTrue(user.errorMsg, NetManager.bindPhoneNumber(user, mobile, TestServers.backend.getLastSmsCode(mobile)));
	}

	@Test
	public void resetForgottenPasswordByTheMailPage() throws Exception {
		ResetPasswordActivity reset = start(ResetPasswordActivity.class, null);
		reset.findViewById(R.id.rl_reset_by_email).performClick();
		ShadowLooper.idleMainLooper();
		WebView web = reset.findViewById(R.id.webview_container);
		String page = "https://m.reset.example/sdk_email/email_resetpwd/index.php";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		Intent intent = new Intent(app, ReFindPasswordActivity.class).putExtra("openState", "emailReFind");
		ReFindPasswordActivity refind = start(ReFindPasswordActivity.class, intent);
		WebView unitWeb = (WebView) ((ViewGroup) refind.findViewById(R.id.fl_re_find_container)).getChildAt(0);
		// Both reset screens load the same mail page; the unit screen's WebView is the first child
		// of its container.
		assertEquals(page, shadowOf(unitWeb).getLastLoadedUrl());
	}

	@Test
	public void accountSettings() throws Exception {
		UserInfo user = logIn();
		openAccount().findViewById(R.id.rl_settings).performClick();
		ActivityController<SettingsActivity> screen =
				Robolectric.buildActivity(SettingsActivity.class, awaitStarted(SettingsActivity.class)).setup();
		SettingsActivity settings = screen.get();
		assertEquals(user.loginname, settings.tv_user_account.getText().toString());

		// Change the password.
		settings.rl_user_pwd_info.performClick();
		// The dialog's three fields take the old password, the new one and its repeat, in that
		// order.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText[] fields = editTexts(dialog);
		fields[0].setText(PWD);
		fields[1].setText("changed1");
		fields[2].setText("changed1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> "密码修改成功".equals(toast()) ? Boolean.TRUE : null);
		assertEquals("", serverLogin(user.loginname, "changed1").errorMsg);

		// Bind a phone, then set the login password.
		String mobile = randomMobile();
		settings.rl_user_phone.performClick();
		BindingPhoneActivity binding = start(BindingPhoneActivity.class, awaitStarted(BindingPhoneActivity.class));
		((EditText) binding.findViewById(R.id.et_bind_phone)).setText(mobile);
		binding.findViewById(R.id.tv_bind_send_code).performClick();
		String code = await(() -> TestServers.backend.getLastSmsCode(mobile));
		TextView notices = binding.findViewById(R.id.tv_bind_notices);
		await(() -> notices.getText().toString().startsWith("已向手机") ? Boolean.TRUE : null);
		((EditText) binding.findViewById(R.id.et_bind_code)).setText(code);
		binding.findViewById(R.id.tv_bind_submit).performClick();
		// The set-password views only exist after binding succeeded, so polling findViewById waits
		// for that step.
		EditText pwd = await(() -> (EditText) binding.findViewById(R.id.et_set_pwd));
		pwd.setText("changed2");
		((EditText) binding.findViewById(R.id.et_set_pwd_confirm)).setText("changed2");
		binding.findViewById(R.id.tv_set_pwd_submit).performClick();
		await(() -> binding.isFinishing() ? Boolean.TRUE : null);
		// Pausing and resuming lets the settings screen reload the user, which fills in the masked
		// bound number.
		screen.pause().resume();
		assertEquals(BindingPhoneActivity.coverPhoneNumber(mobile), settings.tv_user_phone2.getText().toString());
		assertEquals("", serverLogin(mobile, "changed2").errorMsg);

		// The bound phone shows on the binding screen.
		settings.rl_user_phone.performClick();
		BindingPhoneActivity bound = start(BindingPhoneActivity.class, awaitStarted(BindingPhoneActivity.class));
		assertEquals("当前绑定的手机号是：" + BindingPhoneActivity.coverPhoneNumber(mobile),
				((TextView) bound.findViewById(R.id.tv_notices_bound)).getText().toString());

		// Delete the account: two panels. Refused with the server's reason while another device
		// has changed the password; then back to the login screen.
		otherDevicePassword(user, "changed2", "changed3");
		// The app still holds the old password hash, so the server refuses the deletion and the
		// account stays current; after the password is changed back, the deletion goes through.
		deleteAccount(settings);
		await(() -> "密码错误".equals(toast()) ? Boolean.TRUE : null);
		assertEquals(user.userid, UserManager.getInstance().getUserInfo().userid);
		otherDevicePassword(user, "changed3", "changed2");
		deleteAccount(settings);
		awaitStarted(StoryLoginActivity.class);
		assertTrue(settings.isFinishing());
		assertTrue(UserManager.getInstance().isDidUser());
		// The server itself no longer knows the account.
		assertEquals("用户不存在", serverLogin(user.loginname, "changed2").errorMsg);
	}

	@Test
	public void editTheProfile() throws Exception {
		UserInfo user = logIn();
		openAccount().findViewById(R.id.ll_profile).performClick();
		UserInfoActivity info = start(UserInfoActivity.class, awaitStarted(UserInfoActivity.class));
		TextView name = await(() -> (TextView) info.findViewById(R.id.tv_user_name));
		// The name fills in asynchronously; clicks before that would act on a half-loaded screen.
		await(() -> name.getText().length() > 0 ? Boolean.TRUE : null);

		// The avatar: a picture from the gallery, cropped square.
		File picture = new File(app.getCacheDir(), "photo.png");
		// A 400 by 300 picture, so the crop step has a non-square image to square.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		info.findViewById(R.id.iv_user_image).performClick();
		Intent pick = awaitStarted(null);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// receiveResult hands the gallery's answer to the screen as its activity result, which
		// starts the cropper.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = awaitStarted(CropImageActivity.class);
		CropImageActivity cropper = start(CropImageActivity.class, crop);
		cropper.findViewById(R.id.crop_image_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// The destination path in the crop intent becomes the profile's avatar.
		String avatar = crop.getStringExtra("image-dest-file");
		assertEquals(avatar, ProfileManager.getProfile().headImg);

		// The nickname, sent to the server.
		info.findViewById(R.id.rl_user_name).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editTexts(dialog)[0].setText("小明");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A server login returns the nickname, so polling it waits until the change has reached
		// the server.
		await(() -> "小明".equals(serverLogin(user.loginname, PWD).nickname) ? Boolean.TRUE : null);

		// Sex and constellation, saved on leaving.
		info.findViewById(R.id.rl_user_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.genderman).performClick();
		info.findViewById(R.id.rl_user_constellation).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_picleo).performClick();
		// leaving the screen briefly keeps them: the reload on return saves them first
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
		// The reload on resume saves the pending sex and constellation before reading the profile
		// back.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
		await(() -> app.getString(R.string.gender_male).equals(ProfileManager.getProfile().gender) ? Boolean.TRUE : null);
		info.findViewById(R.id.iv_back).performClick();
		assertTrue(info.isFinishing());
		ProfileInfo profile = ProfileManager.getProfile();
		assertEquals(app.getString(R.string.gender_male), profile.gender);
		assertEquals(app.getString(R.string.constellation_leo), profile.star);
		assertEquals(avatar, profile.headImg);
		assertEquals("小明", UserManager.getInstance().getUserInfo().nickname);

		// The sync the app asked for, handed to the data service as the system would, uploads it.
		Intent sync = null;
		// The loop drains every started service intent and keeps the last one with the sync
		// action.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			sync = "com.weldario.mark.app.data.manual_sync".equals(i.getAction()) ? i : sync;
		}
		// Services aren't started by the test runner, so the sync intent is delivered to
		// onStartCommand by hand.
		Robolectric.buildService(DataService.class).create().get().onStartCommand(sync, 0, 1);
		// A folder version above 0 on the mail server shows the profile was uploaded.
		await(() -> NetManager.getMailFolder(user, profile.dataId).version > 0 ? Boolean.TRUE : null);
	}

	@Test
	public void logOut() throws Exception {
		logIn();
		AccountActivity account = openAccount();
		View logout = account.findViewById(R.id.ll_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		account.findViewById(R.id.tv_logout).performClick();
		ShadowLooper.idleMainLooper();
		// Logging out makes the device user current again and hides the logout row.
		assertTrue(UserManager.getInstance().isDidUser());
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals(app.getString(R.string.logout_success), toast());
	}
}
