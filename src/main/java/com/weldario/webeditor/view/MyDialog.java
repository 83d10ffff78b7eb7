package com.weldario.webeditor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A small dialog that shows a layout of the caller's (a question with "yes"/"no" texts and the
 * like); the caller finds its views with findViewById after showDialog.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
	}

	/**
	 * Shows layoutResId centred on the screen, moved by x and y pixels, at 85% of the screen's
	 * width; the layout's own background is what shows. requestWindowFeature must come before.
	 */
	public void showDialog(int layoutResId, int x, int y) {
		// Content before the window changes. requestWindowFeature fails once content is set, so it
		// must come before showDialog.
		setContentView(layoutResId);
		Window window = getWindow();
		if (window != null) {
			// A transparent window background, so only the layout's own background shows.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.CENTER;
			// With CENTER gravity, x and y shift the dialog away from the centre.
			params.x = x;
			params.y = y;
			// For example, a 1080-pixel screen gives 918.
			params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
		}
		show();
	}
}
