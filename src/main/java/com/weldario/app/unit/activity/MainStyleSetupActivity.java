/*
 * Lets the user pick one of two notebook grid layouts and stores the choice as an int preference.
 * The screen shows a check mark on the active choice. Only a real change writes the preference and
 * raises the changed flag.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;

/**
 * Picks how the notebook grid is laid out, kept in the "main_style" preference: 4 shows two
 * notebooks a row, 9 three a row. A change also sets "main_style_changed_coll" so the notebook
 * list applies it when it next resumes.
 */
public class MainStyleSetupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These values are stored as they are in "main_style". Their meaning is fixed by whoever reads
	 * that preference.
	 */
	private static final int STYLE_TWO_COLUMNS = 4;
	private static final int STYLE_THREE_COLUMNS = 9;

	private TextView tv_style_big_check;
	private TextView tv_style_small_check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_style_setup);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.notebook_view);
		tv_style_big_check = (TextView) findViewById(R.id.tv_style_big_check);
		tv_style_small_check = (TextView) findViewById(R.id.tv_style_small_check);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.ll_style_big).setOnClickListener(this);
		findViewById(R.id.ll_style_small).setOnClickListener(this);
		// If the preference was never saved, two columns is shown as the current choice.
		showStyle(CommUtils.getPreferenceInt("main_style", STYLE_TWO_COLUMNS));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.ll_style_big) {
			saveStyle(STYLE_TWO_COLUMNS);
		} else if (id == R.id.ll_style_small) {
			saveStyle(STYLE_THREE_COLUMNS);
		}
	}

	/**
	 * Tapping the style that is already active writes nothing, so "main_style_changed_coll" is not
	 * set and the list does not relayout for nothing. The check marks are still redrawn either
	 * way.
	 */
	private void saveStyle(int style) {
		if (CommUtils.getPreferenceInt("main_style", STYLE_TWO_COLUMNS) != style) {
			CommUtils.savePreference("main_style", style);
			CommUtils.savePreference("main_style_changed_coll", true);
		}
		showStyle(style);
	}

	private void showStyle(int style) {
		// Any value other than 4 shows the three-column mark, including an unexpected stored
		// value.
		boolean twoColumns = style == STYLE_TWO_COLUMNS;
		tv_style_big_check.setVisibility(twoColumns ? View.VISIBLE : View.INVISIBLE);
		tv_style_small_check.setVisibility(twoColumns ? View.INVISIBLE : View.VISIBLE);
	}
}
