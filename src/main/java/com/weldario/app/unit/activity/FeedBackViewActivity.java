package com.weldario.app.unit.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.FeedBackViewFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;

/**
 * Shows one feedback entry; hosts FeedBackViewFragment, which reads the extras "dataInfo" (the
 * entry) and "tag" ("feedback" or "system") from this activity's intent.
 */
public class FeedBackViewActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates in night or day style.
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_feed_back_view);

		FeedBackViewFragment fragment = new FeedBackViewFragment();
		// The bundle stays empty; the fragment takes the entry and tag from the activity's intent.
		fragment.setArguments(new Bundle());
		FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
		frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
		frgOperate.add(R.id.ll_frag_container, fragment);
		frgOperate.commit();
	}
}
