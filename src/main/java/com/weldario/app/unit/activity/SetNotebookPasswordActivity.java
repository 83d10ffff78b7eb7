/*
 * Shows the screen for entering a notebook password and sets its title from the requested action.
 * onCreate reads the intent extras into public fields, builds the views and then attaches the
 * controllers. The back arrow and the system back key both end in onBackPressed, which hides the
 * keyboard first.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.SetNotebookPasswordController;
import com.weldario.app.unit.view.gridpasswordview.GridPasswordView;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;

import java.lang.reflect.Constructor;

/**
 * Six-digit notebook password entry; SetNotebookPasswordBaseController does the work. Extras:
 * "type" (0 turn the password off, 1 and 2 set it, 3 open, 4 delete, 5 edit a notebook),
 * "channel" ("fromAccount" or "fromMain") and "DataInfo" (the notebook concerned).
 */
public class SetNotebookPasswordActivity extends BaseActivity {

	public GridPasswordView password_view;
	public int mType;
	public String checkChannel;
	public String mFirstPwd;
	public BaseDataInfo mDataInfo;
	public TextView error_notices;
	public TextView notices;
	public EditText et_ghost;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_notebook_password);
		// A missing "type" extra gives 3, which falls into the default case of initView's switch.
		mType = getIntent().getIntExtra("type", 3);
		checkChannel = getIntent().getStringExtra("channel");
		// A missing "channel" extra is stored as an empty string, so the field is never null.
		if (checkChannel == null) {
			checkChannel = "";
		}
		// This is null when the intent carries no "DataInfo".
		mDataInfo = (BaseDataInfo) getIntent().getSerializableExtra("DataInfo");
		// initView must run after mType is read, because its switch picks the title from it.
		initView();

		baseController = new SetNotebookPasswordController(this);
		try {
			// The class is looked up under the application id's package. When that package is
			// com.weldario.app.unit, this is the same class, so nothing is added. Otherwise a
			// class of that name, if one exists, is built with this activity and added to
			// otherControllers. When the class or its constructor is missing, the exception is
			// only printed.
			Class<?> acc = Class.forName(getPackageName().concat(".controller.SetNotebookPasswordController"));
			if (acc != baseController.getClass()) {
				Constructor<?> con = acc.getConstructor(SetNotebookPasswordActivity.class);
				otherControllers.add((BaseController) con.newInstance(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		password_view = (GridPasswordView) findViewById(R.id.password_view);
		notices = (TextView) findViewById(R.id.notices);
		error_notices = (TextView) findViewById(R.id.error_notices);
		et_ghost = (EditText) findViewById(R.id.et_ghost);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Type 3 and any value not listed get the verification title.
		switch (mType) {
			case 0:
				tv_title.setText("关闭笔记本密码");
				break;
			case 1:
				tv_title.setText("设置笔记本密码");
				break;
			case 2:
				tv_title.setText("修改笔记本密码");
				notices.setText("请输入新的笔记本密码");
				break;
			case 4:
				tv_title.setText("删除笔记本");
				break;
			case 5:
				tv_title.setText("编辑笔记本");
				break;
			default:
				tv_title.setText("验证笔记本密码");
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The keyboard opened for et_ghost is hidden before the screen closes.
		CommUtils.hintKbTwo(et_ghost);
		super.onBackPressed();
	}
}
