/*
 * Drives the app from its launcher entry under Robolectric. startAndSkip opens the splash screen
 * through the package's launch intent, checks that the guide pager shows, taps skip and returns
 * the intent of the next screen. One test follows that intent into the main screen and checks its
 * home fragment's two pages, tab titles and guided flag. The other test first registers and logs
 * in an account on the test servers but stores only its user id, then expects the splash to send
 * it to the login screen.
 */
package com.weldario.app.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weldario.Result;
import com.weldario.TestServers;
import com.weldario.app.note.fragment.MemoFragment;
import com.weldario.app.story.activity.MainActivity;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.fragment.HomeFragment;
import com.weldario.app.story.fragment.StoryFragment;
import com.weldario.app.story.fragment.StoryLoginFragment;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;

/** The start from the launcher, through the splash screen, as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static {
		// Runs once when the class loads, so the test servers answer before any test's register or
		// login call.
		TestServers.start();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the launcher activity, where the guides show, and taps their skip button. */
	private Intent startAndSkip() {
		// This is the intent the launcher would send, so the test enters at whatever activity the
		// manifest marks as launcher; the next assertion checks that this is the splash screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertEquals(launch.getComponent(), splash.getComponentName());
		assertEquals(View.VISIBLE, splash.splash_view_pager.getVisibility());
		splash.findViewById(R.id.skip).performClick();
		assertTrue(splash.isFinishing());
		// The splash starts its successor, not the test; Robolectric records that start on the
		// application, and the recorded intent is returned here.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aFirstStartReachesTheMainScreenWithItsTwoTabs() {
		Intent next = startAndSkip();
		// The intent is resolved through the package manager, which finds the target whether or
		// not the intent names its class.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs the work posted to the main looper during setup, so the home fragment and its pager
		// children are attached before they are read.
		ShadowLooper.idleMainLooper();

		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_base_fragment);
		ViewPager pager = home.getView().findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(home.getChildFragmentManager().getFragments().get(0) instanceof StoryFragment);
		assertTrue(home.getChildFragmentManager().getFragments().get(1) instanceof MemoFragment);
		// The tab titles sit in the indicator's second child, one TextView per page, in page
		// order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.indicator)).getChildAt(1);
		assertEquals("短文", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("日志", ((TextView) tabs.getChildAt(1)).getText().toString());
		// The skip tap is what must leave this flag stored in the preferences.
		assertTrue(CommUtils.getPreferenceBoolean("pageGuided"));
	}

	@Test
	public void anAccountWhoseDataIsGoneLogsInAgain() throws Exception {
		// The account of an earlier run is current; its data is not on this device.
		UserInfo account = new UserInfo();
		// A random suffix keeps the name from clashing with accounts registered by earlier runs on
		// the same server.
		account.loginname = "start" + new Random().nextInt(1 << 30);
		account.password = CommUtils.md5("secret1");
		assertTrue(account.errorMsg, NetManager.register(account));
		Result login = new Result();
		NetManager.login(account, login);
		// Only the user id is stored, with no local user data, which is the state the splash must
		// detect.
		CommUtils.savePreference("userid", login.<UserInfo>get().userid);

		Intent next = startAndSkip();
		assertEquals(StoryLoginActivity.class.getName(), next.getComponent().getClassName());
		// The extra reads as false when it is absent, so this passes only if the splash put it in
		// as true.
		assertTrue(next.getBooleanExtra("normal", false));
		assertTrue(UserManager.isNeedUpdateUserInfo());
		assertTrue(UserManager.getInstance().isDidUser());
		StoryLoginActivity screen = Robolectric.buildActivity(StoryLoginActivity.class, next).setup().get();
		assertTrue(screen.mCurrentFragment instanceof StoryLoginFragment);
	}
}
