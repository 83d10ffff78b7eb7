package com.weldario.webeditor.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard of an activity opens or closes, and how tall it is. It watches
 * the layouts of the window's decor view: the part of the window the keyboard covers is the
 * bottom of the window's visible frame compared with the lowest bottom seen (the frame with the
 * keyboard closed); more than a fifth of the window means the keyboard is open.
 */
public class SoftKeyBoardListener {

	public interface OnSoftKeyBoardChangeListener {
		/** The keyboard's height in pixels, when it is first seen open or its height changes; before keyBoardState. */
		void initKeyboardHeight(int height);

		/** Called when the keyboard opens or closes. */
		void keyBoardState(SoftKeyboardState state);
	}

	private final View rootView;
	private final OnSoftKeyBoardChangeListener listener;
	private final Rect frame = new Rect();
	/**
	 * The largest visible-frame bottom seen so far, taken as the bottom with the keyboard closed.
	 * The first measured layout therefore counts as closed.
	 */
	private int closedBottom;
	private boolean open;
	private int reportedHeight;

	private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		this.rootView = activity.getWindow().getDecorView();
		this.listener = listener;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				check();
			}
		});
	}

	/**
	 * Starts telling listener about the keyboard of activity, for as long as its window lives.
	 */
	public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		new SoftKeyBoardListener(activity, listener);
	}

	private void check() {
		rootView.getWindowVisibleDisplayFrame(frame);
		int rootHeight = rootView.getHeight();
		// Nothing measured yet.
		if (rootHeight <= 0 || frame.bottom <= 0) {
			return;
		}
		closedBottom = Math.max(closedBottom, frame.bottom);
		int covered = closedBottom - frame.bottom;
		// Example: a 1920-pixel window whose frame bottom drops from 1920 to 1100 has 820 covered,
		// above 384, so the keyboard is open.
		boolean nowOpen = covered > rootHeight / 5;
		// The height is sent before keyBoardState, so it is known when the opening is told; the
		// same height is not sent twice.
		if (nowOpen && covered != reportedHeight) {
			reportedHeight = covered;
			listener.initKeyboardHeight(covered);
		}
		if (nowOpen != open) {
			open = nowOpen;
			listener.keyBoardState(nowOpen ? SoftKeyboardState.STATE_OPEN : SoftKeyboardState.STATE_HIDE);
		}
	}
}
