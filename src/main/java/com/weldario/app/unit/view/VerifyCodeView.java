/*
 * setStatus drives every label and enabled state through show. mWaiting and mReady let status 1
 * and 2 arrive during the countdown without cutting it short. When the countdown ends, the last
 * mReady decides whether the resend label is enabled. Status 3 replaces the label even while
 * counting down.
 */
package com.weldario.app.unit.view;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * "Get code" button of the SMS forms. Status 1: no valid number yet (disabled); 2: ready;
 * 3: sending; 4: sent, counts down 60 seconds and then becomes ready to send again.
 */
public class VerifyCodeView extends TextView {
	private static final int COLOR_ENABLED = Color.parseColor("#F16868");
	private static final int COLOR_DISABLED = Color.parseColor("#BBBBBB");
	private static final long WAIT_MILLIS = 60 * 1000L;

	private CountDownTimer mTimer;
	private boolean mWaiting;
	/** Whether the number entered is valid (status 2 seen after the last status 1). */
	private boolean mReady;

	public VerifyCodeView(Context context) {
		this(context, null);
	}

	public VerifyCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		show("获取验证码", false);
	}

	public void setStatus(int status) {
		switch (status) {
			case 1:
				mReady = false;
				// While counting down, only mReady is recorded and the countdown label stays.
				if (!mWaiting) {
					show("获取验证码", false);
				}
				break;
			case 2:
				mReady = true;
				if (!mWaiting) {
					show("获取验证码", true);
				}
				break;
			case 3:
				show("发送中...", false);
				break;
			case 4:
				startCountDown();
				break;
			default:
				break;
		}
	}

	private void startCountDown() {
		// A repeated status 4 starts the 60 seconds over instead of running two timers at once.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mWaiting = true;
		mTimer = new CountDownTimer(WAIT_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up, so 59,400 ms left shows 60 rather than 59.
				show((millisUntilFinished + 999) / 1000 + "秒后重发", false);
			}

			@Override
			public void onFinish() {
				mWaiting = false;
				show("重新获取", mReady);
			}
		};
		// Sets the label right away, so the wait is shown before the timer's first tick.
		show(WAIT_MILLIS / 1000 + "秒后重发", false);
		mTimer.start();
	}

	private void show(String text, boolean enabled) {
		setText(text);
		setClickable(enabled);
		setEnabled(enabled);
		setTextColor(enabled ? COLOR_ENABLED : COLOR_DISABLED);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// This stops ticks to a view that is off screen. Clearing mWaiting lets a later status 1
		// or 2 set the label again.
		if (mTimer != null) {
			mTimer.cancel();
			mWaiting = false;
		}
	}
}
