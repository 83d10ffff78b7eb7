/*
 * Runs the sign-in screen as two tabs that share one container. showFragment swaps the login and
 * registration fragments and recolours the tab labels. mCurrentFragment records which page is
 * visible. That field decides where the back key goes first. It also decides whether resume events
 * and activity results reach the login page's controller.
 */
package com.weldario.app.unit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.weldario.app.unit.R;
import com.weldario.app.unit.fragment.LoginFragment;
import com.weldario.app.unit.fragment.RegisterMailFragment;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;

/**
 * 登录 / 注册：一个容器在登录页（LoginFragment）与邮箱注册页（RegisterMailFragment）之间切换。
 */
public class LoginRegisterActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * The label of the active tab is drawn dark and the other one light.
	 */
	private TextView tv_tab_login, tv_tab_register;

	private LoginFragment mLoginFragment;
	private RegisterMailFragment mRegisterFragment;
	private Fragment mCurrentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_register);
		findViewById(R.id.tv_login_register_back).setOnClickListener(this);
		tv_tab_login = (TextView) findViewById(R.id.tv_tab_login);
		tv_tab_register = (TextView) findViewById(R.id.tv_tab_register);
		tv_tab_login.setOnClickListener(this);
		tv_tab_register.setOnClickListener(this);
		// The login page is always the first page shown when the activity is created.
		goLoginFrg();
	}

	/** Shows the login page. */
	public void goLoginFrg() {
		if (mLoginFragment == null) {
			mLoginFragment = new LoginFragment();
		}
		showFragment(mLoginFragment);
	}

	/** Shows the registration page. */
	public void goRegisterFrg() {
		if (mRegisterFragment == null) {
			mRegisterFragment = new RegisterMailFragment();
		}
		showFragment(mRegisterFragment);
	}

	/**
	 * The guard stops a tap on the tab that is already active from committing a new replace.
	 * Because replace is used, the hidden fragment loses its view but stays cached in its field,
	 * so switching back reuses the same instance.
	 */
	private void showFragment(Fragment fragment) {
		if (fragment == mCurrentFragment) {
			return;
		}
		mCurrentFragment = fragment;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.replace(R.id.fl_login_register_container, fragment);
		ft.commit();
		// The tab colours follow the page: on login, the login label gets 0xFF333333 and the
		// register label gets 0xFF999999; on registration the colours swap.
		boolean login = fragment == mLoginFragment;
		tv_tab_login.setTextColor(login ? 0xFF333333 : 0xFF999999);
		tv_tab_register.setTextColor(login ? 0xFF999999 : 0xFF333333);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_login_register_back) {
			onBackPressed();
		} else if (id == R.id.tv_tab_login) {
			goLoginFrg();
		} else if (id == R.id.tv_tab_register) {
			goRegisterFrg();
		}
	}

	/**
	 * The registration page gets the key first only while it is the visible page. It takes the key
	 * only if its own onKeyDown returns true. Otherwise the normal handling applies, such as
	 * finishing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The registration page steps back through its web history first.
		if (mCurrentFragment == mRegisterFragment && mRegisterFragment != null
				&& mRegisterFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The login page's controller waits for third-party sign-ins: their results and the return
	 * from the WeChat app reach the activity, which hands them on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BaseController controller = loginController();
		if (controller != null) {
			controller.onResume();
		}
	}

	/**
	 * For example, a fragment request arriving as 0x00020007 reaches the controller as 0x00020007
	 * & 0xffff = 7. A request of 7 started by the activity itself passes through unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BaseController controller = loginController();
		if (controller != null) {
			// A request started by a fragment carries the fragment's index in its upper bits.
			controller.onActivityResult(requestCode & 0xffff, resultCode, data);
		}
	}

	/**
	 * This returns null while the registration page is showing or before the login fragment
	 * exists. In those cases resume events and results are dropped. The controller can still be
	 * null if the fragment has not set its baseController yet, so callers check for it.
	 */
	private BaseController loginController() {
		return mCurrentFragment == mLoginFragment && mLoginFragment != null ? mLoginFragment.baseController : null;
	}
}
