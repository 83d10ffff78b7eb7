/*
 * Shows the account settings screen, choosing the day or night theme from NightModeToggle before
 * the layout is inflated. initView binds the rows, labels and dividers to public fields, which the
 * controllers given this activity can reach. onCreate attaches a SettingsController and may add a
 * second controller found by reflection. bottomAnim slides the bottom action panel open or shut by
 * animating its height, while the masking view fades in or out behind it. Tapping the masking view
 * closes the panel again.
 */
package com.weldario.app.unit.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.controller.SettingsController;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;

import java.lang.reflect.Constructor;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{

	public RelativeLayout layout_bottom_action;
	
	public LinearLayout 
	rl_account_info,rl_user_phone,
			rl_user_pwd_info,ll_email,ll_auth_login,ll_auth_login_qq;
	
	public TextView tv_email,tv_user_account,tv_account,
			tv_user_phone,tv_user_phone2,tv_auth_state,tv_auth_state_qq;
	
	public View view_masking,divider_top_logout,divider_account,divider_bind_phone,divider_email,divider_modify_password,divider_wx;
	
	public ImageView delete_user;
	
	private Context mContext;
	private Animation animationIn,animationOut;
	boolean flagMasking = false,flagMail = false,flagPhone = false;
	
	ValueAnimator mAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme has to be set before setContentView, or the inflated views would not pick up
		// its attributes.
		if(NightModeToggle.getState())
    		setTheme(R.style.NightTheme);
		else
			setTheme(R.style.DayTheme);
		
		setContentView(R.layout.act_settings);
		mContext = this;
		
		initView();
		initAnim();
		
		baseController = new SettingsController(this);
		// The class name is built from the runtime package name: for package "a.b" it is
		// "a.b.controller.SettingsController". The class must have a public constructor that takes
		// a SettingsActivity. Any failure, such as no class, no matching constructor or a cast
		// error, is only printed, and otherControllers stays as it was.
		String pkgName = getPackageName();
		if(!pkgName.equals("")){
			try{
				Class<?> clazz = Class.forName(pkgName + ".controller.SettingsController");
				Constructor<?> constructor = clazz.getConstructor(SettingsActivity.class);
				Object instance = constructor.newInstance(this);
				otherControllers.add((BaseController)instance);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each cast must match the element type in act_settings, or startup fails with a
	 * ClassCastException.
	 */
	private void initView(){
		tv_user_account = (TextView) findViewById(R.id.tv_user_account);
		rl_account_info =(LinearLayout) findViewById(R.id.rl_account_info);
		tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
		tv_user_phone2 = (TextView) findViewById(R.id.tv_user_phone2);
		rl_user_phone = (LinearLayout) findViewById(R.id.rl_user_phone);
		rl_user_pwd_info = (LinearLayout) findViewById(R.id.rl_user_pwd_info);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		ll_auth_login = (LinearLayout) findViewById(R.id.ll_auth_login);
		ll_auth_login_qq = (LinearLayout) findViewById(R.id.ll_auth_login_qq);
    	divider_top_logout = findViewById(R.id.divider_top_logout);

		findViewById(R.id.iv_back).setOnClickListener(this);
		
		divider_account = findViewById(R.id.divider_account);
		divider_bind_phone = findViewById(R.id.divider_bind_phone);
		divider_email = findViewById(R.id.divider_email);
		divider_modify_password = findViewById(R.id.divider_modify_password);

		divider_wx = findViewById(R.id.divider_wx);
		
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_auth_state = (TextView) findViewById(R.id.tv_auth_state);
		tv_auth_state_qq = (TextView) findViewById(R.id.tv_auth_state_qq);
		layout_bottom_action = (RelativeLayout) findViewById(R.id.layout_bottom_action);
		view_masking = findViewById(R.id.view_masking);
		delete_user = (ImageView)findViewById(R.id.delete_user);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Both fades last 300 ms, the same as the panel animation. fillAfter keeps the final alpha, so
	 * the mask stays opaque after the fade-in and transparent after the fade-out.
	 */
	private void initAnim(){
		animationIn = new AlphaAnimation(0, 1);
		animationIn.setDuration(300);
		animationIn.setFillAfter(true);
		
		animationOut = new AlphaAnimation(1, 0);
		animationOut.setDuration(300);
		animationOut.setFillAfter(true);
	}
	
	/**
	 * When flag is true the panel height runs from 0 to height, and when false from height back to
	 * 0, over 300 ms. For example, bottomAnim(true, 400) grows the panel through heights 0..400,
	 * and the mask's tap then runs bottomAnim(false, 400) to shrink it. flagMasking records
	 * whether the panel was last opened.
	 */
	public void bottomAnim(final boolean flag,final int height) {
		
		if (flag) {
			flagMasking = true;
			mAnimator = ValueAnimator.ofInt(0, height);

		} else {
			flagMasking = false;
			mAnimator = ValueAnimator.ofInt(height, 0);
		}
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) mAnimator.getAnimatedValue();
				// Setting the height on the existing LayoutParams does not re-measure the view by
				// itself. requestLayout makes each frame's height show.
				layout_bottom_action.getLayoutParams().height = value;
				layout_bottom_action.requestLayout();
				
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// On opening, the mask is made visible and clickable before its fade starts, so it
				// catches taps during the whole slide.
				if (flag) {
					view_masking.setVisibility(View.VISIBLE);
					view_masking.setClickable(true);
					view_masking.startAnimation(animationIn);// 蒙层渐变
					
				} else {
					view_masking.startAnimation(animationOut);

				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// On closing, the mask is hidden and made unclickable only after the slide ends,
				// so the fade-out can play first.
				if (!flag) {
					view_masking.setVisibility(View.GONE);
					view_masking.setClickable(false);
				}
			}
		});
		// The close reuses the height given when the panel opened, so it shrinks from the same
		// size.
		view_masking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomAnim(false, height);
			}
		});

		mAnimator.setDuration(300);
		mAnimator.start();
	}
}
