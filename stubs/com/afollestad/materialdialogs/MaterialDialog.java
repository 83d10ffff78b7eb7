/*
 * Stand-in for MaterialDialog of the material-dialogs library (its 0.8-style Builder), which is
 * not served. It is built on the platform AlertDialog and offers only the Builder calls this app
 * makes: title, content, icon, custom view, indeterminate or horizontal progress, cancelable,
 * cancel listener, positive/negative texts (with a positive text colour) and button callbacks.
 * A button tap calls the ButtonCallback, then the SingleButtonCallback of that button, and then
 * closes the dialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The library's MaterialDialog draws its own layout on a plain Dialog; this stub extends the
 * platform AlertDialog, so its title, message, icon and buttons use the platform's look and
 * layout.
 */
public class MaterialDialog extends AlertDialog {

	private final Builder builder;

	protected MaterialDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
		if (builder.title != null) {
			setTitle(builder.title);
		}
		if (builder.iconRes != 0) {
			setIcon(builder.iconRes);
		}
		if (builder.progress) {
			setView(makeProgressView());
		} else {
			if (builder.content != null) {
				setMessage(builder.content);
			}
			if (builder.customView != null) {
				if (builder.wrapInScrollView) {
					ScrollView scrollView = new ScrollView(builder.context);
					scrollView.addView(builder.customView);
					setView(scrollView);
				} else {
					setView(builder.customView);
				}
			}
		}
		OnClickListener clicks = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onButton(which == BUTTON_POSITIVE ? DialogAction.POSITIVE
						: which == BUTTON_NEGATIVE ? DialogAction.NEGATIVE : DialogAction.NEUTRAL);
			}
		};
		if (builder.positiveText != null) {
			setButton(BUTTON_POSITIVE, builder.positiveText, clicks);
		}
		if (builder.negativeText != null) {
			setButton(BUTTON_NEGATIVE, builder.negativeText, clicks);
		}
		// In this order, because setCanceledOnTouchOutside(true) makes the dialog cancelable.
		setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
		setCancelable(builder.cancelable);
		if (builder.cancelListener != null) {
			setOnCancelListener(builder.cancelListener);
		}
	}

	/** A spinner (or a bar for determinate progress) beside the content text. */
	private View makeProgressView() {
		Context context = builder.context;
		int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		ProgressBar bar;
		if (builder.indeterminate) {
			bar = new ProgressBar(context);
			bar.setIndeterminate(true);
			layout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			bar.setMax(builder.progressMax);
			layout.setOrientation(LinearLayout.VERTICAL);
		}
		layout.addView(bar, new LinearLayout.LayoutParams(builder.indeterminate
				? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (builder.content != null) {
			TextView text = new TextView(context);
			text.setText(builder.content);
			text.setPadding(builder.indeterminate ? pad / 2 : 0, builder.indeterminate ? 0 : pad / 2, 0, 0);
			layout.addView(text);
		}
		return layout;
	}

	/**
	 * The library also calls onNeutral and onAny callbacks for button taps; this stub calls
	 * neither, so a neutral tap runs no callback and a positive or negative tap reaches only the
	 * matching ones.
	 */
	private void onButton(DialogAction which) {
		if (builder.callback != null) {
			if (which == DialogAction.POSITIVE) {
				builder.callback.onPositive(this);
			} else if (which == DialogAction.NEGATIVE) {
				builder.callback.onNegative(this);
			}
		}
		if (which == DialogAction.POSITIVE && builder.onPositive != null) {
			builder.onPositive.onClick(this, which);
		} else if (which == DialogAction.NEGATIVE && builder.onNegative != null) {
			builder.onNegative.onClick(this, which);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (builder.positiveColorSet) {
			Button positive = getButton(BUTTON_POSITIVE);
			if (positive != null) {
				positive.setTextColor(builder.positiveColor);
			}
		}
	}

	/** Button taps on a dialog made with Builder.callback. */
	public abstract static class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}
	}

	/** A tap on one button, set with Builder.onPositive or onNegative. */
	public interface SingleButtonCallback {
		void onClick(MaterialDialog dialog, DialogAction which);
	}

	public static class Builder {
		protected final Context context;
		protected CharSequence title;
		protected CharSequence content;
		protected int iconRes;
		protected CharSequence positiveText;
		protected CharSequence negativeText;
		protected int positiveColor;
		protected boolean positiveColorSet;
		protected View customView;
		protected boolean wrapInScrollView;
		protected boolean progress;
		protected boolean indeterminate;
		protected int progressMax;
		protected boolean cancelable = true;
		protected boolean canceledOnTouchOutside = true;
		protected DialogInterface.OnCancelListener cancelListener;
		protected ButtonCallback callback;
		protected SingleButtonCallback onPositive;
		protected SingleButtonCallback onNegative;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(int titleRes) {
			return title(context.getText(titleRes));
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder content(int contentRes) {
			return content(context.getText(contentRes));
		}

		public Builder content(CharSequence content) {
			this.content = content;
			return this;
		}

		public Builder iconRes(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public Builder positiveText(int textRes) {
			return positiveText(context.getText(textRes));
		}

		public Builder positiveText(CharSequence text) {
			this.positiveText = text;
			return this;
		}

		public Builder negativeText(int textRes) {
			return negativeText(context.getText(textRes));
		}

		public Builder negativeText(CharSequence text) {
			this.negativeText = text;
			return this;
		}

		public Builder positiveColor(int color) {
			this.positiveColor = color;
			this.positiveColorSet = true;
			return this;
		}

		public Builder customView(View view, boolean wrapInScrollView) {
			this.customView = view;
			this.wrapInScrollView = wrapInScrollView;
			return this;
		}

		/** An indeterminate spinner, or a horizontal bar running to max. */
		public Builder progress(boolean indeterminate, int max) {
			this.progress = true;
			this.indeterminate = indeterminate;
			this.progressMax = max;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public Builder cancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder onPositive(SingleButtonCallback callback) {
			this.onPositive = callback;
			return this;
		}

		public Builder onNegative(SingleButtonCallback callback) {
			this.onNegative = callback;
			return this;
		}

		/**
		 * The library's build() also sets up its own views and themes from the Builder; here every
		 * Builder field is read only in the constructor, so changes to the Builder after build()
		 * do not reach the dialog, except the positive colour, which is read again on each start.
		 */
		public MaterialDialog build() {
			return new MaterialDialog(this);
		}

		public MaterialDialog show() {
			MaterialDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}
}
