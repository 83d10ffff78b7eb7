/*
 * Opens the feedback screen with the day or night theme and clears the unread feedback count
 * through HintManager. It then adds FeedBackFragment into the container of the shared account
 * layout, and routes the back key to onBackPressed.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.FeedBackFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.model.manager.HintManager;

public class FeedBackActivity extends BaseFragmentActivity {

    private FeedBackFragment feedBackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
        } else {
            setTheme(R.style.DayTheme);
        }
        // Reuses the account layout, which provides ll_frag_container for the fragment.
        setContentView(R.layout.act_account_unit);
        // Runs on every creation of this screen, including recreation after a configuration
        // change.
        HintManager.cleanFeedBackUnreadNum();
        initView();
    }

    private void initView() {

        feedBackFragment = new FeedBackFragment();
        Bundle bundle = new Bundle();
        feedBackFragment.setArguments(bundle);
        FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
        frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
        frgOperate.add(R.id.ll_frag_container, feedBackFragment);
        frgOperate.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int KeyBackCode = 4;
        boolean result;
        // 4 equals KeyEvent.KEYCODE_BACK. The key is consumed here and passed to onBackPressed.
        if (keyCode == KeyBackCode) {
            onBackPressed();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
