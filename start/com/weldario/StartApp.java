package com.weldario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weldario.app.story.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host: the servers on 127.0.0.1, the Application and the launcher activity
 * from the manifest, then a first start through the app's own screens and intents, as a user
 * goes. Prints each screen's visible texts and writes its picture to target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static {
		TestServers.start();
	}

	private final File screens = new File("target/screens");
	private int shot;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		// The launcher intent comes from the manifest, so this is the activity a tap on the app
		// icon would start.
		Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		screen(activity, "guide 1");
		ViewPager guides = activity.findViewById(R.id.splash_view_pager);
		// Pages count from 0, so the loop stops on the last one; it ends only if every swipe turns
		// the page.
		while (guides.getCurrentItem() < guides.getAdapter().getCount() - 1) {
			swipeLeft(guides);
			// Adding 1 names pages from 1: after the first swipe the shot is "guide 2".
			screen(activity, "guide " + (guides.getCurrentItem() + 1));
		}
		click(activity, "立即体验");
		// The click must have started an activity; if none was started this is null and open
		// fails.
		activity = open(shadowOf(app).getNextStartedActivity());
		screen(activity, "main 短文");
		click(activity, "日志");
		screen(activity, "main 日志");
	}

	/** Builds the activity that the intent resolves to, as the system would. */
	private static Activity open(Intent intent) throws Exception {
		// Throws a NullPointerException when no activity in the manifest takes the intent.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		System.out.println("Start " + name + " (" + intent + ")");
		// setup() takes the activity through create, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		settle();
		return activity;
	}

	/** Lets the app's background work (local servers, database) end and its results show. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of 100 ms looper time plus 100 ms real sleep, about 2 s of each, so other
		// threads can finish and post back.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	/** A finger drag from right to left across the pager. */
	private static void swipeLeft(View view) {
		long down = SystemClock.uptimeMillis();
		// From 90% to 10% of the width at half height: on a 1080 px pager, 972 to 108.
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// Ten moves of 8% each, 10 ms of looper clock apart, so the pager sees a fling speed and
		// not a jump.
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
		// Lets the page's settle animation run to its end before the next shot.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void click(Activity activity, String text) throws InterruptedException {
		// The first match in drawing order wins; a duplicate text later in the tree is never
		// clicked.
		for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
			if (text.contentEquals(view.getText())) {
				view.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no " + text + " on screen");
	}

	/** Prints the visible texts of the screen and writes its picture. */
	private void screen(Activity activity, String title) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The host draws no frames by itself; a first frame lets scrolls end and layouts settle.
		root.draw(new Canvas(bitmap));
		ShadowLooper.idleMainLooper();
		// Clears the first frame so only the settled one is saved.
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + title);
		for (TextView view : texts(root, new ArrayList<TextView>())) {
			if (view.getText().length() > 0) {
				System.out.println("   " + view.getText());
			}
		}
		screens.mkdirs();
		// Numbered from 1 in shot order, such as 1-Activity-guide-1.png; spaces in the title
		// become dashes.
		File file = new File(screens, String.format("%d-%s-%s.png", ++shot, activity.getClass().getSimpleName(),
				title.replace(' ', '-')));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   -> " + file);
	}

	/** The shown TextViews under view, in drawing order. */
	private static List<TextView> texts(View view, List<TextView> found) {
		// A TextView counts only if some part of it is on screen, not merely when its visibility
		// is set.
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			found.add((TextView) view);
		}
		// Children are walked even when the group itself is off screen.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
