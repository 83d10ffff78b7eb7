package com.weldario.webeditor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weldario.mark.model.entity.TemplateConfigInfo;
import com.weldario.mark.model.manager.TemplateManager;

import java.util.List;

/**
 * The row of category tabs above the template pages of the template panel. A tab's title is a
 * category key; it shows the category's name from the server's template list when known. Tapping
 * a tab turns the pager to its page, and turning the pager marks the tab.
 */
public class ViewPagerTemplateIndicator extends LinearLayout {

	private static final int COLOR_SELECTED = 0xff3c4d57;
	private static final int COLOR_NORMAL = 0xff9e9e9e;

	/** The page that holds the template in use; the indicator opens on it when it exists. */
	public static int currtAdapter = 0;
	/** The page shown last. */
	public static int oldCurrtAdapter = 0;

	private ViewPager viewPager;

	public ViewPagerTemplateIndicator(Context context) {
		this(context, null);
	}

	public ViewPagerTemplateIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * One tab per title, in order.
	 */
	public void setTabItemTitles(List<String> titles) {
		// Old tabs go first, so a second call replaces the row. null leaves it empty.
		removeAllViews();
		if (titles == null) {
			return;
		}
		// 12 dp in pixels, e.g. 36 at density 3; half of that goes above and below.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < titles.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(categoryName(titles.get(i)));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setTextColor(COLOR_NORMAL);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding / 2, padding, padding / 2);
			// Each tab's listener keeps its own page.
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager != null) {
						viewPager.setCurrentItem(page);
					}
				}
			});
			// A child's index equals its page; markTab and the click listener rely on it.
			addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Binds the pager: its page changes mark the tabs. It opens on currtAdapter when that page
	 * exists, else on pos.
	 */
	public void setViewPager(ViewPager viewPager, int pos) {
		this.viewPager = viewPager;
		// setCurrentItem fires onPageSelected only when the page changes, so setViewPager also
		// calls markTab directly.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				oldCurrtAdapter = position;
				markTab(position);
			}
		});
		int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		// currtAdapter is used only when it is a real page. With no adapter count is 0, and pos is
		// used.
		int start = currtAdapter >= 0 && currtAdapter < count ? currtAdapter : pos;
		oldCurrtAdapter = start;
		viewPager.setCurrentItem(start, false);
		markTab(start);
	}

	private void markTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			// A position with no tab leaves every tab unmarked.
			boolean selected = i == position;
			tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * The first config whose type equals key and whose name isn't empty, else key itself. It is
	 * read only in setTabItemTitles, so names loaded later show on the next call.
	 */
	private static String categoryName(String key) {
		for (TemplateConfigInfo config : TemplateManager.getTemplateConfig()) {
			if (config.type != null && config.type.equals(key) && config.name != null && !config.name.isEmpty()) {
				return config.name;
			}
		}
		return key;
	}
}
