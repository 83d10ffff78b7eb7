/*
 * Hosts the tag list screen and wires it to controllers. onCreate applies the night or day theme,
 * records where the screen was opened from, finds the views, and shows an encrypted-content notice
 * when a notebook password is set. It then sets an InfoTagController as baseController. By
 * reflection it also tries to build a controller class named from the package name and add it to
 * otherControllers; any failure there is only printed. The back icon and the back key both close
 * the screen with a fade.
 */
package com.weldario.app.note.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.controller.InfoTagController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.QuickIndexBar;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.model.manager.NotebookManager;

import java.lang.reflect.Constructor;

public class InfoTagActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	public ListView list_view_container;
	public QuickIndexBar quick_index_bar;
	public EditText et_add_tag;
	public Button btn_add_tag;
	private ImageView iv_back;
	public LinearLayout ll_error_page, ll_content_container;
	public TextView tv_title;
	public String mFrom = "diary";//来自便签（diary）或者收藏 （collect）
	private View mViewEncryption;
	/**
	 * 加密笔记提示
	 */
	public LinearLayout encrypted_tips_container;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		}else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_info_tag);
		// A missing from extra falls back to diary, so mFrom is never null after this.
		mFrom = getIntent().getStringExtra("from");
		if(mFrom == null){
			mFrom = "diary";
		}
		mContext = this;
		initView();
		// initView runs first, so every view field is assigned by the time the activity is passed
		// to a controller.
		baseController = new InfoTagController(this);
		String packageName = getPackageName();
		if (!packageName.equals("")) {
			Class<?> clazz;
			try {
				clazz = Class.forName(packageName.concat(".controller.InfoTagController"));
				// Needs a public constructor taking exactly InfoTagActivity; a missing class, a
				// missing constructor or a failed cast ends in the catch and leaves
				// otherControllers unchanged.
				Constructor<?> constructor = clazz.getConstructor(new Class[] {InfoTagActivity.class});
				Object obj = constructor.newInstance(new Object[] {InfoTagActivity.this });
				otherControllers.add((BaseController) obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		list_view_container = (ListView) findViewById(R.id.list_view_container);
		quick_index_bar = (QuickIndexBar) findViewById(R.id.quick_index_bar);

		et_add_tag = (EditText) findViewById(R.id.et_add_tag);
		btn_add_tag = (Button) findViewById(R.id.btn_add_tag);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		ll_error_page = (LinearLayout) findViewById(R.id.ll_error_page);
		ll_content_container = (LinearLayout) findViewById(R.id.ll_content_container);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.title_tag);
		// The container must be looked up before checkEncryptNotice, which adds the notice into
		// it.
		encrypted_tips_container = (LinearLayout) findViewById(R.id.encrypted_tips_container);
		checkEncryptNotice();
	}

	// 点击事件
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			onBack();
		}
		// iv_clear gets this listener only when the notice was inflated; clearing removes the
		// notice from its container.
		if(v.getId() == R.id.iv_clear){
			encrypted_tips_container.removeAllViews();
		}
	}

	private void onBack() {
		finish();
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBack();
			// Back is consumed so only onBack's fade-out close runs; every other key goes to the
			// default handler.
			isConsume = true;
			break;
		default:
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	private void checkEncryptNotice() {
		Boolean isShow = NotebookManager.isPasswordSet();
		if(isShow){
			// Inflated without a parent and then added, so removeAllViews on the container can
			// later drop it.
			mViewEncryption = View.inflate(this, R.layout.view_encrypted_content_tips, null);
			ImageView iv_clear = (ImageView)mViewEncryption.findViewById(R.id.iv_clear);
			iv_clear.setOnClickListener(this);
			encrypted_tips_container.addView(mViewEncryption);
		}
	}
}
