package com.weldario.app.note.controller;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.mark.common.utils.CommUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The bars and panels of the note viewer: the top and bottom bars, which hide while the note is
 * read, and the panels that slide up from the bottom over a dimmed background (view_bg, whose tap
 * the controller handles): share, more about the note, more about a collect, the create time
 * picker and the template chooser (layout_edit_template). The other panels and the bars are
 * found as the smallest view holding their own buttons.
 */
public class NoteViewFragmentInitAnimator {

	/**
	 * Milliseconds, used for every slide, bar move and fade in this class.
	 */
	private static final int DURATION = 250;

	public boolean isOpenChangeTemplate = false;
	public boolean isOpenMore = false;
	public boolean isOpenCollectMore = false;
	public boolean isOpenShare = false;
	public boolean isOpenPickerTime = false;

	/** The template chooser; holds iv_show_more_template, template_type_viewpager and ll_template_indicator. */
	public View layout_edit_template;
	/** Height of the top bar in page (css) pixels; the note page leaves that much room at its top. */
	public int topHeight;

	private final NoteViewFragmentActivity mAct;
	private View view_bg;
	private View sharePanel, morePanel, collectPanel, timePanel;
	private List<View> topViews, bottomViews;
	/** Whether each panel should be showing; a closing animation hides its panel only if not. */
	private final HashMap<View, Boolean> wanted = new HashMap<>();

	public NoteViewFragmentInitAnimator(NoteViewFragmentActivity act, NoteViewFragmentController controller) {
		mAct = act;
		view_bg = act.findViewById(R.id.view_bg);
		if (view_bg != null) {
			view_bg.setOnClickListener(controller);
		}
		// panelOf gives null when a button is missing or the buttons share only the screen. Every
		// method here accepts a null panel.
		sharePanel = panelOf(act.go_to_weixin, act.tv_share_cancel);
		morePanel = panelOf(act.info_delete, act.tv_cancel);
		collectPanel = panelOf(act.info_collect_delete, act.tv_collect_cancel);
		// when one of the two lies inside the other, the outer one is the panel of both
		if (contains(morePanel, collectPanel)) {
			collectPanel = morePanel;
		} else if (contains(collectPanel, morePanel)) {
			morePanel = collectPanel;
		}
		timePanel = panelOf(act.iv_pick_exit, act.ll_picker_time);
		layout_edit_template = act.findViewById(R.id.layout_edit_template);

		View title = act.findViewById(R.id.diary_title);
		View topBar = barOf(act.iv_back, title);
		// With no single bar found, each view moves on its own; views() drops the nulls among
		// them.
		topViews = topBar != null ? Arrays.asList(topBar) : views(act.iv_back, title, act.diary_edit);
		View bottomBar = barOf(act.iv_note_view_add_tag, act.iv_note_view_more);
		bottomViews = bottomBar != null ? Arrays.asList(bottomBar)
				: views(act.iv_note_view_add_tag, act.iv_note_view_add_notebook, act.iv_note_view_share, act.iv_note_view_more);
		if (topBar != null) {
			float density = act.getResources().getDisplayMetrics().density;
			// Pixels become css pixels; a 144 px bar at density 3 gives 48. A density of 0 counts
			// as 1.
			topHeight = Math.round(CommUtils.getMeasureHeight(topBar) / (density > 0 ? density : 1));
		}
		// Every panel and the dimmed background start hidden.
		hide();
	}

	/**
	 * Back closes whatever is open.
	 * @return false when something was closed (the key is used up), true when nothing was open
	 */
	public boolean keycodeBack() {
		// Every open panel closes on one press, not one panel per press.
		boolean closed = false;
		if (isOpenChangeTemplate) {
			showChangeTemplates(false);
			closed = true;
		}
		if (isOpenMore) {
			selectMoreInformation(false, false);
			closed = true;
		}
		if (isOpenCollectMore) {
			selectMoreCollectInformation(false);
			closed = true;
		}
		if (isOpenShare) {
			selectShare(false);
			closed = true;
		}
		if (isOpenPickerTime) {
			showChangeTime(false);
			closed = true;
		}
		return !closed;
	}

	/** Closes every panel at once, without animation. */
	public void hide() {
		isOpenChangeTemplate = isOpenMore = isOpenCollectMore = isOpenShare = isOpenPickerTime = false;
		for (View panel : views(sharePanel, morePanel, collectPanel, timePanel, layout_edit_template)) {
			// wanted is set to false, so a closing animation still running ends with its panel
			// GONE.
			wanted.put(panel, false);
			panel.clearAnimation();
			panel.setVisibility(View.GONE);
		}
		if (view_bg != null) {
			view_bg.clearAnimation();
			view_bg.setVisibility(View.GONE);
		}
	}

	/** Slides the top bar up and the bottom bar down out of sight (false), or back (true). */
	public void showTopAndBottom(boolean isShow) {
		NoteViewFragmentActivity.isShowTopAndBottom = isShow;
		for (View v : topViews) {
			// Before layout a view's height is 0, so the bar is measured. The top bar moves up by
			// its height and the bottom bar moves down by its height.
			int h = v.getHeight() > 0 ? v.getHeight() : CommUtils.getMeasureHeight(v);
			v.animate().translationY(isShow ? 0 : -h).setDuration(DURATION).start();
			v.setClickable(isShow);
		}
		for (View v : bottomViews) {
			int h = v.getHeight() > 0 ? v.getHeight() : CommUtils.getMeasureHeight(v);
			v.animate().translationY(isShow ? 0 : h).setDuration(DURATION).start();
		}
		if (mAct.iv_change_template != null) {
			mAct.iv_change_template.animate().alpha(isShow ? 1f : 0f).setDuration(DURATION).start();
			mAct.iv_change_template.setClickable(isShow);
		}
	}

	public void selectShare(boolean isOpen) {
		isOpenShare = isOpen;
		slide(sharePanel, isOpen, false);
	}

	/**
	 * @param keepBackground the background stays dimmed because another panel takes this one's
	 *                       place (the create time picker)
	 */
	public void selectMoreInformation(boolean isOpen, boolean keepBackground) {
		isOpenMore = isOpen;
		// morePanel and collectPanel are one view here, so the right rows are shown before it
		// slides in.
		if (isOpen && morePanel == collectPanel) {
			showRows(true);
		}
		slide(morePanel, isOpen, keepBackground);
	}

	public void selectMoreCollectInformation(boolean isOpen) {
		isOpenCollectMore = isOpen;
		if (isOpen && morePanel == collectPanel) {
			showRows(false);
		}
		slide(collectPanel, isOpen, false);
	}

	public void showChangeTime(boolean isOpen) {
		isOpenPickerTime = isOpen;
		slide(timePanel, isOpen, false);
	}

	public void showChangeTemplates(boolean isOpen) {
		isOpenChangeTemplate = isOpen;
		slide(layout_edit_template, isOpen, false);
	}

	private boolean anyOpen() {
		return isOpenChangeTemplate || isOpenMore || isOpenCollectMore || isOpenShare || isOpenPickerTime;
	}

	private void slide(final View panel, boolean open, boolean keepBackground) {
		if (panel != null) {
			// A visible panel whose wanted flag is false is already closing, so it counts as not
			// showing and can be opened again.
			boolean showing = panel.getVisibility() == View.VISIBLE && !Boolean.FALSE.equals(wanted.get(panel));
			// wanted is set before any animation starts. A close that ends after the panel was
			// reopened then leaves it visible.
			wanted.put(panel, open);
			if (open && !showing) {
				panel.setVisibility(View.VISIBLE);
				// The panel slides in from one of its own heights below its place; the closing
				// animation reverses this.
				Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				in.setDuration(DURATION);
				panel.startAnimation(in);
			} else if (!open && showing) {
				Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				out.setDuration(DURATION);
				out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (!Boolean.TRUE.equals(wanted.get(panel))) {
							panel.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				panel.startAnimation(out);
			}
		}
		// The dimming is worked out again after every change, from all the open flags. The callers
		// set their flag before calling slide.
		dimBackground(anyOpen() || keepBackground);
	}

	private void dimBackground(boolean dim) {
		if (view_bg == null) {
			return;
		}
		boolean dimmed = view_bg.getVisibility() == View.VISIBLE;
		if (dim && !dimmed) {
			view_bg.setVisibility(View.VISIBLE);
			AlphaAnimation in = new AlphaAnimation(0f, 1f);
			in.setDuration(DURATION);
			view_bg.startAnimation(in);
		} else if (!dim && dimmed) {
			// The dimming disappears at once, without a fade.
			view_bg.clearAnimation();
			view_bg.setVisibility(View.GONE);
		}
	}

	/** One panel holds both sets of rows: shows the note rows (true) or the collect rows (false). */
	private void showRows(boolean note) {
		int noteRows = note ? View.VISIBLE : View.GONE;
		int collectRows = note ? View.GONE : View.VISIBLE;
		for (View v : views(mAct.info_send_short_cut, mAct.info_copy_note, mAct.info_copy_text, mAct.info_note_time,
				mAct.info_note_edit_time, mAct.info_text_count, mAct.info_delete, mAct.tv_cancel)) {
			v.setVisibility(noteRows);
		}
		for (View v : views(mAct.info_edit_collect_title, mAct.info_collect_delete, mAct.tv_collect_cancel)) {
			v.setVisibility(collectRows);
		}
		// on a collect page the activity decides on the marks row
		if (note && mAct.info_mark_num != null) {
			mAct.info_mark_num.setVisibility(View.GONE);
		}
	}

	/**
	 * The smallest view holding both a and b, unless that is the whole screen.
	 */
	private View panelOf(View a, View b) {
		if (a == null || b == null) {
			return null;
		}
		ArrayList<ViewParent> chain = new ArrayList<>();
		// All ancestors of a, in order. The first ancestor of b found among them is the nearest
		// view holding both.
		for (ViewParent p = a.getParent(); p != null; p = p.getParent()) {
			chain.add(p);
		}
		for (ViewParent p = b.getParent(); p != null; p = p.getParent()) {
			if (chain.contains(p)) {
				return isScreen(p) ? null : (View) p;
			}
		}
		return null;
	}

	/** A bar: the smallest view holding both a and b, if it holds nothing of the note pager. */
	private View barOf(View a, View b) {
		View bar = panelOf(a, b);
		// A common ancestor that holds the note pager is the whole page, not a bar.
		return contains(bar, mAct.findViewById(R.id.ll_fragment_note_viewpager)) ? null : bar;
	}

	/** Whether inner lies inside outer. */
	private static boolean contains(View outer, View inner) {
		// A view does not contain itself, so two panels that are the same view are left unchanged.
		if (outer == null || inner == null || outer == inner) {
			return false;
		}
		for (ViewParent p = inner.getParent(); p != null; p = p.getParent()) {
			if (p == outer) {
				return true;
			}
		}
		return false;
	}

	/** The content frame or the layout's root view. */
	private boolean isScreen(ViewParent p) {
		View content = mAct.findViewById(android.R.id.content);
		// The screen is the content frame, its direct child (the layout root), or a parent that is
		// not a View.
		return p == content || p.getParent() == content || !(p instanceof View);
	}

	private static List<View> views(View... candidates) {
		ArrayList<View> list = new ArrayList<>();
		for (View v : candidates) {
			// Nulls and repeats are dropped and the order is kept, so callers can pass optional
			// views.
			if (v != null && !list.contains(v)) {
				list.add(v);
			}
		}
		return list;
	}
}
