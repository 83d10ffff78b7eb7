/*
 * Shows one mark full screen in a DiaryViewer, with top and bottom controls that appear and hide
 * on touch. onCreate reads the markinfo extra, builds the views and all animations, measures the
 * bottom bar, attaches a MarkViewController and starts with the controls hidden. Showing scales
 * the back and edit icons in and returns the bottom bar to its place. Hiding scales the icons out
 * and pushes the bar down by its measured height at half opacity. MyOnTouch toggles the controls
 * on a short tap and shows or hides them on a drag; selectShare separately grows or shrinks the
 * share panel while fading a dim background in or out.
 */
package com.weldario.app.note.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.controller.MarkViewController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.MarkDataInfo;

public class MarkViewActivity extends BaseActivity {

	public DiaryViewer mContainer;
	public LinearLayout layout_diary_share;
	public boolean isShowTopAndBottom;// 顶部与底部是否显示
	public AnimationDrawable animationDrawable;
	public ImageView animationIV;
	private ImageView iv_back;
	public ImageView mark_edit;// 便签编辑或返回
	public TextView go_to_pengyouquan, go_to_weixin, go_to_sina, go_to_qq, go_to_qqzone, tv_share_cancel;// 五种分享环境
	public boolean isOpenShare = false;
	private int bottomLayoutShareHeight;
	private ValueAnimator animator;
	private int mSysCurrentTheme;
	private RelativeLayout rl_view_bottom;// 分享获取下载底部栏
	public View view_bg;
	public ImageView iv_mark_view_share, iv_mark_view_delete;// 底部时间显示立即分享与删除
	private ValueAnimator alpaAnimator;
	private ValueAnimator alpaAnimator2;

	/**
	 * Y of the previous touch event; drag decisions use the step since this event, not the
	 * distance since the press.
	 */
	private int sy = -1;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NightModeToggle.getState()) {
			mSysCurrentTheme = R.style.NightTheme;
		}else {
			mSysCurrentTheme = R.style.DayTheme;
		}
		setTheme(mSysCurrentTheme);
		setContentView(R.layout.act_mark_view);
		markDataInfo = (MarkDataInfo) getIntent().getSerializableExtra("markinfo");
		initView();
		initAnimation();
		// Both animation setups come before showTopAndBottom(false), which starts animationHide
		// and translates by bottomHeight, so those must already be set.
		scaleShowHideTop();
		bottomHeight = CommUtils.getMeasureHeight(rl_view_bottom);
		baseController = new MarkViewController(this);
		showTopAndBottom(false);
	}

	private void initView() {
		mContainer = (DiaryViewer) findViewById(R.id.mark_view_container);
		animationIV = (ImageView) findViewById(R.id.animationIV);
		animationDrawable = (AnimationDrawable) animationIV.getDrawable();
		// The frame animation starts right after lookup; the view's drawable must be an
		// AnimationDrawable or the cast fails.
		animationDrawable.start();
		rl_view_bottom = (RelativeLayout) findViewById(R.id.rl_view_bottom);
		layout_diary_share = (LinearLayout) findViewById(R.id.layout_diary_share);
		view_bg = (View) findViewById(R.id.view_bg);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		mark_edit = (ImageView) findViewById(R.id.mark_edit);

		go_to_weixin = (TextView) findViewById(R.id.go_to_weixin);
		go_to_pengyouquan = (TextView) findViewById(R.id.go_to_pengyouquan);
		go_to_sina = (TextView) findViewById(R.id.go_to_sina);
		go_to_qq = (TextView) findViewById(R.id.go_to_qq);
		go_to_qqzone = (TextView) findViewById(R.id.go_to_qqzone);
		tv_share_cancel = (TextView) findViewById(R.id.tv_share_cancel);

		findViewById(R.id.ll_pic_operate).setVisibility(View.GONE);// 隐藏图片编辑背景图控件
		iv_mark_view_share = (ImageView) findViewById(R.id.iv_mark_view_share);
		iv_mark_view_delete = (ImageView) findViewById(R.id.iv_mark_view_delete);

		mContainer.setOnTouchListener(new MyOnTouch());
	}

	/**
	 * 底部分享页面动画
	 */
	public void selectShare(boolean isOpen) {
		// The panel height is measured again on every call. Opening animates from 0 to that height
		// and closing back to 0, each over 300 ms, while the dim fades in parallel.
		bottomLayoutShareHeight = CommUtils.getMeasureHeight(layout_diary_share);
		isOpenShare = isOpen;
		if (isOpen) {
			animator = ValueAnimator.ofInt(0, bottomLayoutShareHeight);
			alpaAnimator.start();
		} else {
			animator = ValueAnimator.ofInt(bottomLayoutShareHeight, 0);
			alpaAnimator2.start();
		}
		// Each frame writes the animated value into the panel's layout height and requests a
		// layout, so the panel visibly grows or shrinks.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animator.getAnimatedValue();
				layout_diary_share.getLayoutParams().height = value;
				layout_diary_share.requestLayout();
			}
		});
		animator.setDuration(300);
		animator.start();
	}

	public void initAnimation() {
		// Dims view_bg from transparent to 0.8 alpha; making it visible at the start lets the fade
		// be seen.
		alpaAnimator = ValueAnimator.ofFloat(0f, 0.8f);
		alpaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) alpaAnimator.getAnimatedValue();
				view_bg.setAlpha(value);
				view_bg.requestLayout();
			}
		});
		alpaAnimator.setDuration(300);
		alpaAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				view_bg.setVisibility(View.VISIBLE);
			}
		});

		// Reverse fade; setting GONE at the end keeps the transparent background from covering the
		// screen.
		alpaAnimator2 = ValueAnimator.ofFloat(0.8f, 0f);
		alpaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) alpaAnimator2.getAnimatedValue();
				view_bg.setAlpha(value);
				view_bg.requestLayout();
			}
		});
		alpaAnimator2.setDuration(300);
		alpaAnimator2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view_bg.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 封装方法，实现显示与隐藏的顶部与底部，对应顶部不同的控件，显示隐藏动画有所不同
	 */
	public void showTopAndBottom(boolean isShow) {
		isShowTopAndBottom = isShow;
		// 顶部显示的控件
		hideImage(iv_back, isShow);// 顶部返回按钮
		hideImage(mark_edit, isShow);// 多媒体编辑

		// Scale animations with fill-after change only the drawing, not the hit area, so
		// clickability is switched too and hidden icons take no taps.
		iv_back.setClickable(isShow);
		mark_edit.setClickable(isShow);

		// 底部显示的动画
		rl_view_bottom.clearAnimation();
		if (isShow) {
			rl_view_bottom.animate().translationX(0).translationY(0);
			rl_view_bottom.animate().alpha((float) 1);
		} else {
			// Hidden, the bar moves down by its own measured height at half opacity; shown, it
			// returns to its layout position at full opacity.
			rl_view_bottom.animate().translationX(0).translationY(bottomHeight);
			rl_view_bottom.animate().alpha((float) 0.5);
		}
	}

	/**
	 * 隐藏动画
	 */
	private void hideImage(ImageView imageView, boolean show) {
		imageView.clearAnimation();
		if (show) {
			imageView.startAnimation(animationShow);
		} else {
			imageView.startAnimation(animationHide);
		}
	}

	ScaleAnimation animationShow;// 顶部控件显示动画
	ScaleAnimation animationHide;// 顶部控件隐藏动画

	public void scaleShowHideTop() {
		// 顶部显示动画
		animationShow = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationShow.setDuration(300);
		animationShow.setFillAfter(true);
		animationShow.setInterpolator(new OvershootInterpolator());
		// 顶部隐藏动画
		animationHide = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationHide.setDuration(300);
		animationHide.setFillAfter(true);
	}

	/**
	 * 手势
	 */
	private int starty = -1;
	private long startTime;
	private long endTime;

	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				CommLog.e("aaa", "按下了");
				sy = (int) event.getY();
				starty = (int) event.getY();
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				int mUpY = (int) event.getY();
				endTime = System.currentTimeMillis();
				// A tap is a release within 140 ms that moved under 10 px, e.g. 100 ms and 6 px
				// toggles the controls, while 200 ms or 15 px does nothing here.
				if ((endTime - startTime) < 140 && Math.abs(starty - mUpY) < 10) {// 执行点击事件
					CommLog.e("aaa", "放开了");
					if (!isShowTopAndBottom) {
						showTopAndBottom(true);
					}else {
						showTopAndBottom(false);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// Each move is compared with the previous event: with sy at 100, y 125 gives 25
				// and shows the controls, y 75 gives -25 and hides them; steps within 20 px only
				// advance sy.
				if (y - sy > 20) {// 向上
					if (!isShowTopAndBottom) {
						showTopAndBottom(true);
					}
				} else if ((y - sy) < -20) {// 向下
					if (isShowTopAndBottom) {
						showTopAndBottom(false);
					}
				}
				sy = y;
				break;
			}
			// Returning false lets the DiaryViewer's own touch handling run as well.
			return false;
		}
	}

	public MarkDataInfo markDataInfo;// 底部显示数据
	/**
	 * Measured once in onCreate; the distance the bottom bar moves down when hidden.
	 */
	private int bottomHeight;
}
