package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.GestureVerifyController;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.multiphoto.imageview.CircleImageView;

import java.lang.reflect.Constructor;

/**
 * Gesture lock screen shown over the app until the stored pattern is drawn. The base
 * GestureVerifyController runs first; a flavour's own <package>.controller.GestureVerifyController
 * is added on top and takes over the drawing area. With the extra "isCancel" set, a correct
 * pattern also clears the gesture.
 */
public class GestureVerifyActivity extends BaseActivity {

	public boolean isCancel;
	public CircleImageView iv_login;
	public ViewGroup mGestureContainer;
	public TextView mTextTip;
	public TextView text_user_name;
	public TextView tv_re_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gesture_verify);
		// A missing extra means false, so the gesture is kept after a correct pattern.
		isCancel = getIntent().getBooleanExtra("isCancel", false);
		iv_login = (CircleImageView) findViewById(R.id.iv_login);
		mGestureContainer = (ViewGroup) findViewById(R.id.gesture_container);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		text_user_name = (TextView) findViewById(R.id.text_user_name);
		tv_re_login = (TextView) findViewById(R.id.tv_re_login);

		baseController = new GestureVerifyController(this);
		try {
			// The class is looked up under the running package name; when it is missing, the
			// exception is printed and only the base controller runs.
			Class<?> acc = Class.forName(getPackageName().concat(".controller.GestureVerifyController"));
			// A flavour controller needs a public constructor taking exactly a
			// GestureVerifyActivity.
			Constructor<?> con = acc.getConstructor(GestureVerifyActivity.class);
			// A class that is not a BaseController throws ClassCastException, which is caught as
			// well.
			otherControllers.add((BaseController) con.newInstance(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back does not lift the lock: the app goes to the background with this screen still on top.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
}
