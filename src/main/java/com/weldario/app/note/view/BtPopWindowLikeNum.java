package com.weldario.app.note.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The small menu shown over selected text in a collected article: "批注" (comment) and either
 * "高亮" (highlight, for a fresh selection) or "取消高亮" (remove highlight, for text that is
 * already marked). The page side is handled by MarkSupport.
 */
public class BtPopWindowLikeNum extends PopupWindow {

	public interface OnClickItemListener {
		void markText();

		void lightText();

		void noLightText();
	}

	private final LinearLayout content;
	private final TextView tvLight;
	private final TextView tvNoLight;
	private OnClickItemListener listener;
	private boolean lightTextIsExit = true;

	public BtPopWindowLikeNum(Activity activity) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable bg = new GradientDrawable();
		// Dark grey at about 90% opacity, since 0xE6 is 230 of 255.
		bg.setColor(Color.parseColor("#E6333333"));
		// A 4 dp radius is 12 px at density 3.
		bg.setCornerRadius(4 * density);
		content.setBackground(bg);

		TextView tvMark = addItem(activity, "批注", density);
		tvLight = addItem(activity, "高亮", density);
		// Both highlight items always exist. showMenu makes exactly one of them visible.
		tvNoLight = addItem(activity, "取消高亮", density);
		tvMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before a listener is set do nothing.
				if (listener != null) {
					listener.markText();
				}
			}
		});
		tvLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.lightText();
				}
			}
		});
		tvNoLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.noLightText();
				}
			}
		});

		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The transparent window background lets only the rounded content background show.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not focusable, so the page under it keeps its selection and touches.
		setFocusable(false);
		// Taps outside the menu don't dismiss it. MarkSupport hides it when the page reports that
		// the selection is gone.
		setOutsideTouchable(false);
	}

	private TextView addItem(Activity activity, String text, float density) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setGravity(Gravity.CENTER);
		// The padding is 14 dp across and 8 dp down. At density 2 that is 28 px and 16 px.
		int h = (int) (14 * density);
		int v = (int) (8 * density);
		tv.setPadding(h, v, h, v);
		content.addView(tv);
		return tv;
	}

	public void setOnClickItemListener(OnClickItemListener listener) {
		this.listener = listener;
	}

	/**
	 * true while the menu offers "高亮", that is for a fresh selection; false when it is shown
	 * for text that already carries a mark.
	 */
	public boolean getLightTextIsExit() {
		return lightTextIsExit;
	}

	/** Height the menu takes on screen, in pixels. */
	int getMenuHeight() {
		// The content is measured without limits, so its size is known before the menu is first
		// shown.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return content.getMeasuredHeight();
	}

	/** Width the menu takes on screen, in pixels. */
	int getMenuWidth() {
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return content.getMeasuredWidth();
	}

	/**
	 * Shows the menu with its top-left corner at the screen point (x, y). freshSelection picks
	 * "高亮" (true) or "取消高亮" (false).
	 */
	void showMenu(View parent, boolean freshSelection, int x, int y) {
		lightTextIsExit = freshSelection;
		tvLight.setVisibility(freshSelection ? View.VISIBLE : View.GONE);
		tvNoLight.setVisibility(freshSelection ? View.GONE : View.VISIBLE);
		// An open menu is moved instead of shown a second time. -1 keeps the current width and
		// height.
		if (isShowing()) {
			update(x, y, -1, -1);
		} else {
			showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		}
	}
}
