/*
 * Hosts the account fragment in a screen themed for day or night, and handles back navigation and
 * a fade used during night mode switches. nightSwitchAnim snapshots the whole layout, lays the
 * snapshot over the content and fades it out over one second. Going back also reopens the main
 * screen when the gesture-password flow has flagged a mode change.
 */
package com.weldario.app.unit.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.fragment.AccountFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.BitmapUtils;

public class AccountActivity extends BaseFragmentActivity implements View.OnClickListener{

    private AccountFragment mAccountFragment;
    /**
     * Public record of the theme resource this instance was created with.
     */
    public int mCurrentTheme;
    private LinearLayout account_base;//夜间模式背景切换使用
    private ImageView ivScreenShot; //夜间模式切换时 截图展示
    private Bitmap screenBit; //子Fragment界面截图
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
            mCurrentTheme = R.style.NightTheme;
        } else {
            setTheme(R.style.DayTheme);
            mCurrentTheme = R.style.DayTheme;
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_unit);
		initView();
	}

	private void initView() {
        account_base = (LinearLayout) findViewById(R.id.account_base);
        ivScreenShot = (ImageView) findViewById(R.id.iv_screen_shot);

        mAccountFragment = new AccountFragment();
        Bundle bundle = new Bundle();
        mAccountFragment.setArguments(bundle);
        FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
        frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Added, not replaced, into ll_frag_container with empty arguments.
        frgOperate.add(R.id.ll_frag_container, mAccountFragment);
        frgOperate.commit();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 equals KeyEvent.KEYCODE_BACK. The key is routed to onBackPressed so the main-screen
		// redirect and closing transition run, and it is reported as handled.
		final int KeyBackCode = 4;
		boolean result;
		if(keyCode == KeyBackCode){
			onBackPressed();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is cleared before the main screen starts, so a later back press does not launch
		// it again.
		if (YinjiApplication.isModeChanged) {//如果开启手势密码且日夜间模式切换过，则回到主页面
			YinjiApplication.isModeChanged = false;
			Intent intent = new Intent();
			intent.setAction(YinjiApplication.getmMainAction());
			// Limiting the intent to this package means only this app's activity for the main
			// action can resolve.
			intent.setPackage(getPackageName());
			startActivity(intent);
		}
        // Called after finishing, so this closing transition is used instead of the default one.
        overridePendingTransition(R.anim.anim_not_change, R.anim.anim_tra_f_right_t_left_hide);
	}

    /**
     * 夜间模式切换
     */
    public void nightSwitchAnim() {
        if(screenBit != null && screenBit.isRecycled()){
            screenBit.recycle();
        }
        // Captures the current look of account_base and shows it in ivScreenShot above the
        // content.
        screenBit = BitmapUtils.getViewBitmap(account_base);
        ivScreenShot.setImageBitmap(screenBit);
        ivScreenShot.setVisibility(View.VISIBLE);
        startAnimation();
    }

    private void startAnimation() {
        // Fades the overlay from opaque to transparent in 1000 ms. fillAfter keeps it transparent,
        // and the end listener sets it to GONE so it no longer covers the screen.
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(1000);
        aa.setFillAfter(true);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivScreenShot.setVisibility(View.GONE);
            }
        });
        ivScreenShot.startAnimation(aa);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(screenBit != null && screenBit.isRecycled()){
            screenBit = null;
        }
    }
}
