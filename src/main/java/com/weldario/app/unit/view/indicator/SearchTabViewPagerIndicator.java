/*
 * A row of tab labels over a ViewPager. setViewPager builds one TextView per adapter page and
 * registers a page listener. Scrolling moves a bar drawn after the children, from the stored
 * position and offset. Selecting a page recolours the labels through setPosition.
 */
package com.weldario.app.unit.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of equal tabs titled by the pager adapter's page titles, with a bar under the current tab
 * that follows the pager while it scrolls. Tapping a tab shows its page.
 */
public class SearchTabViewPagerIndicator extends LinearLayout {
	private static final int COLOR_NORMAL = Color.parseColor("#999999");
	private static final int COLOR_SELECTED = Color.parseColor("#36C6C8");

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private int mPosition;
	private float mOffset;

	/**
	 * Scroll callbacks only move the bar; label colours change on page selection.
	 */
	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mPosition = position;
			mOffset = positionOffset;
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			setPosition(position);
		}
	};

	public SearchTabViewPagerIndicator(Context context) {
		this(context, null);
	}

	public SearchTabViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		mPaint.setColor(COLOR_SELECTED);
	}

	/** Builds one tab per page from the pager's adapter and follows the pager from now on. */
	public void setViewPager(ViewPager viewPager) {
		// Detaches from an earlier pager so its scrolling no longer moves this bar.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		mViewPager = viewPager;
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// A pager without an adapter yields no tabs, and then dispatchDraw draws no bar.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(15);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(page);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		viewPager.addOnPageChangeListener(mPageListener);
		// Colours the labels for the page shown when the pager is attached.
		setPosition(viewPager.getCurrentItem());
	}

	/** Marks the tab of the given page as current. */
	public void setPosition(int position) {
		mPosition = position;
		mOffset = 0;
		// Every child is one of the TextViews setViewPager adds. A position outside the tabs
		// leaves all of them grey.
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		// With width 600 and 3 tabs, tabWidth is 200. At position 1 with offset 0.5, left is 1.5 ×
		// 200 + 50 = 350, so the bar spans 350 to 450: half a tab wide, centred.
		float tabWidth = getWidth() / (float) getChildCount();
		// The bar is 2 dp high along the bottom edge.
		float barHeight = 2 * getResources().getDisplayMetrics().density;
		float left = (mPosition + mOffset) * tabWidth + tabWidth / 4;
		canvas.drawRect(left, getHeight() - barHeight, left + tabWidth / 2, getHeight(), mPaint);
	}
}
