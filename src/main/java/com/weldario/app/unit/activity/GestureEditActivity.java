package com.weldario.app.unit.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.GestureEditController;
import com.weldario.mark.common.base.BaseActivity;

/**
 * Draws, changes or clears the gesture lock; GestureEditController does the work. The intent
 * extra "gestureOperateType" picks the mode: 2 sets a new pattern (the default), 1 checks the
 * pattern and turns the lock off, 3 checks the old pattern and then sets a new one.
 */
public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

	public static final String EXTRA_OPERATE_TYPE = "gestureOperateType";

	public int mGestureOperateType = 2;
	public ViewGroup mGestureContainer;
	public TextView mTextTip;
	public TextView mTextReset;
	public TextView tv_title;
	public LockIndicator mLockIndicator;
	private TextView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gesture_edit);
		// A missing extra falls back to 2, setting a new pattern.
		mGestureOperateType = getIntent().getIntExtra(EXTRA_OPERATE_TYPE, 2);
		initView();
		// The controller reads the mode and the views above in its constructor.
		baseController = new GestureEditController(this);
	}

	private void initView() {
		iv_back = (TextView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mTextReset = (TextView) findViewById(R.id.text_reset);
		mGestureContainer = (ViewGroup) findViewById(R.id.gesture_container);
		mLockIndicator = new LockIndicator(this);
		((FrameLayout) findViewById(R.id.lock_indicator)).addView(mLockIndicator);

		tv_title.setText("设置手势密码");
		// Only mode 2 gets this line; the other modes keep whatever text the layout gives
		// mTextReset.
		if (mGestureOperateType == 2) {
			mTextReset.setText("设置手势密码，防止他人查看你的笔记");
		}
		iv_back.setOnClickListener(this);
		mTextReset.setOnClickListener(this);
		// Becomes clickable once a first pattern has been drawn.
		mTextReset.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		onViewClick(v);
	}

	/**
	 * Small 3x3 grid above the drawing area that shows the pattern drawn first. setPath takes the
	 * gesture code, one digit per point (0..8, row by row as GestureDrawline numbers them).
	 */
	public static class LockIndicator extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String path = "";

		public LockIndicator(Context context) {
			super(context);
			// The stroke is one dp wide.
			paint.setStrokeWidth(getResources().getDisplayMetrics().density);
			// A 36 dp square; at density 3.0 that is 108 px.
			int size = (int) (36 * getResources().getDisplayMetrics().density);
			setLayoutParams(new FrameLayout.LayoutParams(size, size, android.view.Gravity.CENTER));
		}

		public void setPath(String path) {
			// Null is stored as "", so onDraw always has a string to search.
			this.path = path == null ? "" : path;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Cells come from the shorter side: at 108 px each cell is 36 and each dot's radius
			// 12.
			float cell = Math.min(getWidth(), getHeight()) / 3f;
			float radius = cell / 3f;
			for (int i = 0; i < 9; i++) {
				float cx = cell * (i % 3) + cell / 2;
				float cy = cell * (i / 3) + cell / 2;
				// A point is filled when its digit appears anywhere in the path, so order and
				// repeats do not change the drawing; an empty path leaves all nine outlined.
				boolean selected = path.indexOf((char) ('0' + i)) >= 0;
				paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
				paint.setColor(selected ? Color.parseColor("#4A90E2") : Color.parseColor("#BBBBBB"));
				canvas.drawCircle(cx, cy, radius, paint);
			}
		}
	}
}
