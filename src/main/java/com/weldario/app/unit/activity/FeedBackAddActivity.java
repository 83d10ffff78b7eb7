package com.weldario.app.unit.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.FeedBackAddFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;

/**
 * Writes a new feedback entry; hosts FeedBackAddFragment, whose editor reads mCurrentTheme.
 */
public class FeedBackAddActivity extends BaseFragmentActivity {

	/**
	 * DayTheme unless night mode is on; it is fixed in onCreate before the fragment's editor reads
	 * it.
	 */
	public int mCurrentTheme = R.style.DayTheme;
	private FeedBackAddFragment feedBackAddFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NightModeToggle.getState()) {
			mCurrentTheme = R.style.NightTheme;
		} else {
			mCurrentTheme = R.style.DayTheme;
		}
		// The theme is set before setContentView so the layout inflates with the chosen style.
		setTheme(mCurrentTheme);
		setContentView(R.layout.act_feed_back_add);

		// After a recreation the fragment manager has already restored the fragment, so it is
		// looked up rather than added a second time.
		if (savedInstanceState != null) {
			feedBackAddFragment = (FeedBackAddFragment) getSupportFragmentManager().findFragmentById(R.id.ll_frag_container);
		}
		if (feedBackAddFragment == null) {
			feedBackAddFragment = new FeedBackAddFragment();
			feedBackAddFragment.setArguments(new Bundle());
			FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
			frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
			frgOperate.add(R.id.ll_frag_container, feedBackAddFragment);
			frgOperate.commit();
		}
	}

	/**
	 * The editor starts its pickers from this activity, so their results are handed on to the
	 * fragment (results of the fragment's own requests reach it through super).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests started by the activity have no upper bits set; a fragment's own requests carry
		// its index there, e.g. 0x00010005, and are skipped here.
		if (feedBackAddFragment != null && (requestCode & 0xffff0000) == 0) {
			feedBackAddFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		// The fragment registers a receiver on this activity while the voice plugin downloads.
		if (feedBackAddFragment != null) {
			feedBackAddFragment.unRegisterReceiver();
		}
		super.onDestroy();
	}
}
