package com.weldario.app.note.view.springindicator.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change animation runs for a set duration (fixScrollSpeed), and whose
 * swiping can be turned off (setScanScroll(false)) while the page must stay put.
 */
public class ScrollerViewPager extends ViewPager {

	private static final int DEFAULT_DURATION = 600;

	private boolean scanScroll = true;

	public ScrollerViewPager(Context context) {
		super(context);
	}

	public ScrollerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Page changes animate over the default duration. */
	public void fixScrollSpeed() {
		fixScrollSpeed(DEFAULT_DURATION);
	}

	/** Page changes animate over duration milliseconds. */
	public void fixScrollSpeed(int duration) {
		try {
			// These are private fields of ViewPager. If they can't be found, the exception is
			// caught and the default speed stays.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			// ViewPager's own static interpolator is kept, so only the duration changes.
			scroller.set(this, new FixedSpeedScroller(getContext(), (Interpolator) interpolator.get(null), duration));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** false: the pages can't be swiped; true: normal paging. */
	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With swiping off, touches are neither intercepted nor consumed. setCurrentItem still
		// changes the page.
		return scanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scanScroll && super.onTouchEvent(ev);
	}

	private static class FixedSpeedScroller extends Scroller {
		private final int duration;

		FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
			super(context, interpolator);
			this.duration = duration;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
			super.startScroll(startX, startY, dx, dy, duration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, duration);
		}
	}
}
