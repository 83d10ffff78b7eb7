/*
 * Builds one equal-width title per adapter page and keeps the current one coloured. It draws the
 * spring from the position and offset that the pager last reported. setViewPager wires the pager's
 * page events to both the tab colours and the spring. An adapter data-set change rebuilds the tabs
 * through the observer.
 */
package com.weldario.app.note.view.springindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Tab strip for a ViewPager: one title per page (the adapter's page titles), and behind the
 * titles a "spring" mark, two joined circles that stretch from the current tab to the next one
 * while the pages scroll. Tapping a title shows its page. A listener given to
 * setOnPageChangeListener gets the pager's page events.
 */
public class SpringIndicator extends FrameLayout {

	/**
	 * ARGB colour strings for the unselected titles, the selected title and the spring fill.
	 */
	private static final int TEXT_COLOR = Color.parseColor("#CCFFFFFF");
	private static final int SELECTED_TEXT_COLOR = Color.parseColor("#4A4A4A");
	private static final int INDICATOR_COLOR = Color.parseColor("#F2FFFFFF");

	/**
	 * springView is added before tabContainer, so the spring is drawn behind the titles.
	 */
	private final LinearLayout tabContainer;
	private final SpringView springView;
	private final ArrayList<TextView> tabs = new ArrayList<>();

	private ViewPager viewPager;
	/**
	 * This listener is read at each event, so it may be set before or after setViewPager.
	 */
	private ViewPager.OnPageChangeListener delegateListener;

	/**
	 * The page index and fraction from the last onPageScrolled, read by SpringView.onDraw to place
	 * the two circles.
	 */
	private int scrollPosition;
	private float scrollOffset;

	/**
	 * Rebuilds the tabs whenever the adapter calls notifyDataSetChanged.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			createTabs();
		}
	};

	public SpringIndicator(Context context) {
		this(context, null);
	}

	public SpringIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		springView = new SpringView(context);
		addView(springView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegateListener = listener;
	}

	/**
	 * Each call adds one more page listener to the pager. The observer is registered only when the
	 * pager already has an adapter at this time.
	 */
	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scrollPosition = position;
				scrollOffset = positionOffset;
				springView.invalidate();
				if (delegateListener != null) {
					delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				setSelectedTab(position);
				if (delegateListener != null) {
					delegateListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegateListener != null) {
					delegateListener.onPageScrollStateChanged(state);
				}
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		if (adapter != null) {
			adapter.registerDataSetObserver(adapterObserver);
		}
		// Builds the tabs at once, so titles show before any page event arrives.
		createTabs();
	}

	private void createTabs() {
		// Clears old titles first, so a rebuild never leaves stale or duplicate tabs.
		tabContainer.removeAllViews();
		tabs.clear();
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			// A page with no title gets an empty tab that still takes its share of the width.
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab the same share of the strip.
			tabContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tabs.add(tab);
		}
		// Puts the spring at rest on the current page with offset 0, since a rebuild gets no
		// scroll event.
		scrollPosition = viewPager == null ? 0 : viewPager.getCurrentItem();
		scrollOffset = 0;
		setSelectedTab(scrollPosition);
		springView.invalidate();
	}

	private void setSelectedTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTextColor(i == position ? SELECTED_TEXT_COLOR : TEXT_COLOR);
		}
	}

	/** Draws the spring mark under the titles. */
	private class SpringView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();

		SpringView(Context context) {
			super(context);
			paint.setColor(INDICATOR_COLOR);
			paint.setStyle(Paint.Style.FILL);
		}

		private float tabCenter(int i) {
			// The index is clamped to the valid tab range. On the last page, scrollPosition + 1
			// maps to that same tab, so from equals to.
			TextView tab = tabs.get(Math.max(0, Math.min(i, tabs.size() - 1)));
			return tab.getLeft() + tab.getWidth() / 2f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Before layout, the tabs have width 0 and there is nowhere to draw.
			if (tabs.isEmpty() || tabs.get(0).getWidth() == 0) {
				return;
			}
			float density = getResources().getDisplayMetrics().density;
			// Example at density 2, with a 96px height and 180px tabs: min(48 - 8, 90) gives 40px,
			// and minRadius below gives 20px.
			float maxRadius = Math.min(getHeight() / 2f - 4 * density, tabs.get(0).getWidth() / 2f);
			if (maxRadius <= 0) {
				return;
			}
			float minRadius = maxRadius * 0.5f;
			float cy = getHeight() / 2f;
			float from = tabCenter(scrollPosition);
			float to = tabCenter(scrollPosition + 1);
			float f = scrollOffset;

			// The head leads and grows, the foot follows and shrinks; at rest they overlap.
			float headFrac = Math.min(1f, f / 0.6f);
			float footFrac = Math.max(0f, (f - 0.4f) / 0.6f);
			float headX = from + (to - from) * headFrac;
			float footX = from + (to - from) * footFrac;
			float headR = maxRadius - (maxRadius - minRadius) * (1 - f);
			float footR = maxRadius - (maxRadius - minRadius) * f;

			canvas.drawCircle(footX, cy, footR, paint);
			canvas.drawCircle(headX, cy, headR, paint);
			// The bridge is drawn only when the circles are more than 1px apart.
			if (Math.abs(headX - footX) > 1) {
				float midX = (headX + footX) / 2f;
				path.reset();
				// The outline runs from the foot's top, curves through the centre line to the
				// head's top, drops to the head's bottom, and curves back to the foot's bottom.
				// This pinches the bridge at the middle.
				path.moveTo(footX, cy - footR);
				path.quadTo(midX, cy, headX, cy - headR);
				path.lineTo(headX, cy + headR);
				path.quadTo(midX, cy, footX, cy + footR);
				path.close();
				canvas.drawPath(path, paint);
			}
		}
	}
}
