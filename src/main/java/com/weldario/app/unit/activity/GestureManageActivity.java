/*
 * Presents the gesture lock as one of two states, either unset or set, and offers only the actions
 * that fit the current state. The stored gesture is read again on every resume. Editing happens in
 * GestureEditActivity, so returning from it refreshes these rows without extra wiring.
 */
package com.weldario.app.unit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.model.manager.UserManager;

/**
 * Gesture password settings: set a gesture when none is stored, otherwise change it or turn it
 * off. Each action opens GestureEditActivity in the matching mode; the rows follow the stored
 * gesture each time the screen comes back.
 */
public class GestureManageActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_gesture_state;
	private View ll_gesture_set;
	private View ll_gesture_modify;
	private View ll_gesture_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gesture_manage);
		((TextView) findViewById(R.id.tv_title)).setText("手势密码");
		tv_gesture_state = (TextView) findViewById(R.id.tv_gesture_state);
		ll_gesture_set = findViewById(R.id.ll_gesture_set);
		ll_gesture_modify = findViewById(R.id.ll_gesture_modify);
		ll_gesture_close = findViewById(R.id.ll_gesture_close);
		findViewById(R.id.iv_back).setOnClickListener(this);
		ll_gesture_set.setOnClickListener(this);
		ll_gesture_modify.setOnClickListener(this);
		ll_gesture_close.setOnClickListener(this);
	}

	/**
	 * This runs in onResume and not in onCreate, because GestureEditActivity may store or clear
	 * the gesture while this screen is in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String gesture = UserManager.getGesture();
		// A null gesture and an empty gesture both count as no lock. This state shows only the set
		// row. Any stored value hides that row and shows the modify and close rows.
		boolean isSet = gesture != null && !gesture.isEmpty();
		tv_gesture_state.setText(isSet ? "手势密码已开启" : "手势密码未开启");
		ll_gesture_set.setVisibility(isSet ? View.GONE : View.VISIBLE);
		ll_gesture_modify.setVisibility(isSet ? View.VISIBLE : View.GONE);
		ll_gesture_close.setVisibility(isSet ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.ll_gesture_set) {
			// The mode codes match GestureEditActivity: 2 sets a new pattern, 3 checks the old
			// pattern before setting a new one, and 1 checks the pattern and turns the lock off.
			openEdit(2);
		} else if (id == R.id.ll_gesture_modify) {
			openEdit(3);
		} else if (id == R.id.ll_gesture_close) {
			openEdit(1);
		}
	}

	/**
	 * The mode travels as the EXTRA_OPERATE_TYPE extra. The result is picked up by onResume when
	 * the user comes back, not by a result callback.
	 */
	private void openEdit(int type) {
		Intent intent = new Intent(this, GestureEditActivity.class);
		intent.putExtra(GestureEditActivity.EXTRA_OPERATE_TYPE, type);
		startActivity(intent);
	}
}
