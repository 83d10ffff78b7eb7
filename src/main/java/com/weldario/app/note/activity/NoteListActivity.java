/*
 * Hosts a note list that switches between a two-column staggered grid and a plain list, plus a
 * bottom panel for picking a theme to start a new note. onCreate sets the theme, inflates the
 * views and builds the controllers. Long-press callbacks from the adapters enter a multi-select
 * mode that hides normal actions and pauses load-more, and the back key, onResume or the back
 * label leave it. Theme entry points check local theme files and network, then either open the
 * editor, download the theme, or look the theme up on a background thread and report through
 * main-handler message codes.
 */
package com.weldario.app.note.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.adapter.CollectListViewAdapter;
import com.weldario.app.note.adapter.MainNoteListViewAdapter;
import com.weldario.app.note.adapter.MainRecycleViewAdapter;
import com.weldario.app.note.controller.NoteListController;
import com.weldario.app.note.listener.OnRecyclerViewScrollListener;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.DownLoadThemeView;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.TemplateWorker;
import com.weldario.multiphoto.GlideImageLoader;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class NoteListActivity extends BaseActivity {

	/**
	 * Simple class name, kept as a log tag.
	 */
	private final static String TAG = NoteListActivity.class.getSimpleName();

	public StaggeredGridLayoutManager layoutManager;
	public MainRecycleViewAdapter mainRecycleViewAdapter;
	public MainNoteListViewAdapter mainNoteListViewAdapter;
	public OnRecyclerViewScrollListener onRecyclerViewScrollListener;

	public RecyclerView main_recycler_view;
	public TextView tv_main_title;
	public CheckBox main_change_list;
	public SwipeRefreshLayout swipeRefreshLayout;
	public ListView main_listview;
	public ImageView multiple_actions;
	public ImageView iv_template;
	public ImageView iv_main_all_delete;
	public ImageView iv_main_all_tag;
	public ImageView iv_main_all_book;
	public ImageView iv_main_all_shortcut;
	public TextView tv_note_sync_tip;
	public LinearLayout tv_no_data_tip;
	public TextView tv_tip_content;
	public TextView tv_tip_type_name;
	public TextView tv_select_count;
	public LinearLayout ll_tag_and_delete;
	public LinearLayout layout_main_theme;
	public View view_main_theme_bg;
	public ImageView iv_theme_more;
	public TextView tv_theme_story;
	public TextView tv_theme_diary;
	public TextView tv_theme_to_do_list;
	public TextView tv_theme_card;
	public TextView tv_theme_number;
	public ImageView iv_bubble;
	public LinearLayout footer_list_more;
	public RelativeLayout rl_select_bar;

	public TextView tv_load_more;
	public ProgressBar pb_load_progress;

	/**
	 * True while multi-select is active; showSelectModel sets it and exitSelectModel clears it,
	 * and onKeyDown and onResume read it.
	 */
	public boolean isSelectModel = false;
	/**
	 * The isFrom flags choose which context extras loadThemeSuccess adds to the editor intent;
	 * this class never sets them to true itself.
	 */
	public boolean isFromTime = false;
	public boolean isFromTag = false;
	public boolean isFromNotebook = false;
	/**
	 * -1 means the intent carried no calendar time; the value only reaches the editor when
	 * isFromTime is true.
	 */
	public long mTimeFromCalendar = -1L;

	/** 从标签进入时，传递的标签名 */
	public String mTagName;
	/** 从笔记本进入时，传递的笔记本信息 */
	public BaseDataInfo mDataInfo;

	public View mLoadMoreView;

	/**
	 * Full height of the theme panel, measured once in initView; selectThemeLayout animates the
	 * panel height between 0 and this value.
	 */
	public int bottomThemeLayoutHeight = 0;
	private ValueAnimator animator;
	private Animation animationIn;
	private Animation animationOut;
	/**
	 * Tracks the theme panel's intended state, set as soon as an animation starts rather than when
	 * it ends, so onPause and onKeyDown see the target state even mid-animation.
	 */
	public boolean bgIsShow = false;// 控制显示
	/**
	 * Count shown in the selection bar; showSelectModel resets it to 1 for the item that was
	 * long-pressed.
	 */
	public int selectCount = 0;

	/**
	 * Message codes posted to the main handler with the resolved ThemeInfo (or null on failure)
	 * once a background theme lookup finishes.
	 */
	public static final int GET_THEME_JS_SUCCESS = 10110;
	public static final int GET_THEME_LIST_SUCCESS = 10111;
	public static final int GET_THEME_NATIVE_LIST_FAIL = 10112;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the inflated views pick up the night or
		// day style.
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		}else{
			setTheme(R.style.DayTheme);
		}
		// Cleared on creation so that onResume does not immediately send a reload message for the
		// list built here.
		YinjiApplication.should_load_note_again = false;
		setContentView(R.layout.act_note_list);
		mTimeFromCalendar = getIntent().getLongExtra("timeMillisFromCalendar", -1);
		mTagName = getIntent().getStringExtra("tag");
		mDataInfo = (BaseDataInfo) getIntent().getSerializableExtra("DataInfo");

		// initView must run first because the later init steps use the view fields it assigns;
		// initAddMoreView also needs main_listview to exist.
		initView();

		initRecycleView();

		initListView();

		initAddMoreView();

		initAnim();

		baseController = new NoteListController(this);

		// 查找其他controller
		String className = getPackageName();
		// Looks for a class named after the running package with a constructor taking this
		// activity; if it loads, it is added to otherControllers, and any failure (class missing,
		// wrong constructor, bad cast) is printed and the screen carries on with the base
		// controller alone.
		if (!className.equals("")) {
			try {
				Class cls = Class.forName(className + ".controller.NoteListController");
				Constructor con = cls.getConstructor(NoteListActivity.class);
				Object obj = con.newInstance(this);
				otherControllers.add((BaseController) obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitRecyleSelectModel();
			}
		});

		main_recycler_view = (RecyclerView) findViewById(R.id.main_recycler_view);
		tv_main_title = (TextView) findViewById(R.id.tv_main_title);
		main_change_list = (CheckBox) findViewById(R.id.main_change_list);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		main_listview = (ListView) findViewById(R.id.main_listview);
		multiple_actions = (ImageView) findViewById(R.id.multiple_actions);
		iv_template = (ImageView) findViewById(R.id.iv_template);
		tv_note_sync_tip = (TextView) findViewById(R.id.tv_note_sync_tip);
		tv_no_data_tip = (LinearLayout) findViewById(R.id.tv_no_data_tip);
		tv_tip_content = (TextView) findViewById(R.id.tv_tip_content);
		tv_tip_type_name = (TextView) findViewById(R.id.tv_tip_type_name);
		tv_select_count = (TextView) findViewById(R.id.tv_select_count);
		rl_select_bar = (RelativeLayout) findViewById(R.id.rl_select_bar);
		iv_main_all_delete = (ImageView) findViewById(R.id.iv_main_all_delete);
		iv_main_all_tag = (ImageView) findViewById(R.id.iv_main_all_tag);
		iv_main_all_book = (ImageView) findViewById(R.id.iv_main_all_book);
		iv_main_all_shortcut = (ImageView) findViewById(R.id.iv_main_all_shortcut);
		ll_tag_and_delete = (LinearLayout) findViewById(R.id.ll_tag_and_delete);
		layout_main_theme = (LinearLayout) findViewById(R.id.layout_main_theme);
		// Measured here, right after lookup, so selectThemeLayout has a target height before the
		// panel is ever opened.
		bottomThemeLayoutHeight = CommUtils.getMeasureHeight(layout_main_theme);
		view_main_theme_bg = findViewById(R.id.view_main_theme_bg);
		iv_theme_more = (ImageView) findViewById(R.id.iv_theme_more);
		tv_theme_story = (TextView) findViewById(R.id.tv_theme_story);
		tv_theme_diary = (TextView) findViewById(R.id.tv_theme_diary);
		tv_theme_to_do_list = (TextView) findViewById(R.id.tv_theme_to_do_list);
		tv_theme_card = (TextView) findViewById(R.id.tv_theme_card);
		tv_theme_number = (TextView) findViewById(R.id.tv_theme_number);
		iv_bubble = (ImageView) findViewById(R.id.iv_bubble);
	}

	private void initAnim() {
		// Fades for the theme overlay, 300 ms each; fill-after keeps the overlay at its final
		// alpha once the fade ends.
		animationIn = new AlphaAnimation(0f, 1f);
		animationIn.setDuration(300);
		animationIn.setFillAfter(true);
		animationOut = new AlphaAnimation(1f, 0f);
		animationOut.setDuration(300);
		animationOut.setFillAfter(true);
	}

	/**
	 * 显示或隐藏主题选择界面
	 */
	public void selectThemeLayout(final boolean flag) {
		// Each call builds a new animator for the chosen direction; for example, with a measured
		// height of 400, opening steps the panel height from 0 to 400 over 300 ms and closing
		// steps it from 400 to 0.
		if (flag) {
			bgIsShow = true;
			animator = ValueAnimator.ofInt(0, bottomThemeLayoutHeight);
		} else {
			bgIsShow = false;
			animator = ValueAnimator.ofInt(bottomThemeLayoutHeight, 0);
		}

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {

				int value = (Integer) animator.getAnimatedValue();
				// The new height is written into the existing layout params, so requestLayout is
				// needed for the change to show on screen.
				layout_main_theme.getLayoutParams().height = value;
				layout_main_theme.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// On open the overlay is made visible and clickable before it fades in; on close
				// it only fades out here.
				if (flag) {
					view_main_theme_bg.setVisibility(View.VISIBLE);
					view_main_theme_bg.setClickable(true);
					view_main_theme_bg.startAnimation(animationIn);
				} else {
					view_main_theme_bg.startAnimation(animationOut);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The overlay is hidden and made unclickable only after the close animation ends,
				// so it still covers the list while the fade-out plays.
				if (!flag) {
					view_main_theme_bg.setVisibility(View.GONE);
					view_main_theme_bg.setClickable(false);
				}
			}
		});
		animator.setDuration(300);
		animator.start();
	}

	private void initListView() {
		mainNoteListViewAdapter = new MainNoteListViewAdapter(this);
		main_listview.setAdapter(mainNoteListViewAdapter);
		swipeRefreshLayout.setColorSchemeResources(R.color.main_top_color, R.color.main_top_color, R.color.main_top_color,
				R.color.main_top_color);
	}

	private void initRecycleView() {
		mainRecycleViewAdapter = new MainRecycleViewAdapter(this);
		/* 设置view是固定大小的 */
		main_recycler_view.setHasFixedSize(true);
		// Two columns stacked vertically.
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		/* 设置布局管理器 */
		main_recycler_view.setLayoutManager(layoutManager);
		main_recycler_view.setAdapter(mainRecycleViewAdapter);
		/* 关闭item变化动画 */
		((SimpleItemAnimator) main_recycler_view.getItemAnimator()).setSupportsChangeAnimations(false);
	}

	private void initAddMoreView() {
		/* 初始化加载更多布局 */
		mLoadMoreView = LayoutInflater.from(this).inflate(R.layout.footer_list_more, null);

		footer_list_more = (LinearLayout) mLoadMoreView.findViewById(R.id.footer_list_more);
		tv_load_more = (TextView) mLoadMoreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) mLoadMoreView.findViewById(R.id.pb_load_progress);

		main_listview.addFooterView(mLoadMoreView);
	}
	/**
	 * 跳转到主题页
	 */
	public void goToPicStoryTheme(){
		// Preset theme description; downDiaryTheme uses theme_id and letter_paper to find the
		// local folder, and the two URLs only when something must be fetched.
		ThemeInfo themeInfo = new ThemeInfo();
		themeInfo.down_js = "https://www.notes.example/SdkTheme/PictureStoryTheme/theme.js";
		themeInfo.down_url = "https://www.notes.example/SdkTheme/PictureStoryTheme/PictureStoryOne.zip";
		themeInfo.theme_id = "PictureStoryTheme";
		themeInfo.letter_paper = "PictureStoryOne";
		downDiaryTheme(themeInfo);
	}

	public void goToDiaryTheme() {
		ThemeInfo themeInfo = new ThemeInfo();
		themeInfo.down_js = "https://www.notes.example/SdkTheme/DiaryTheme/theme.js";
		themeInfo.down_url = "https://www.notes.example/SdkTheme/DiaryTheme/DiaryOne.zip";
		themeInfo.theme_id = "DiaryTheme";
		themeInfo.letter_paper = "DiaryOne";
		downDiaryTheme(themeInfo);
	}

	private void downDiaryTheme(ThemeInfo themeInfo) {
		String path = ResourceManager.THEME_PATH + File.separator
				+ themeInfo.theme_id + File.separator + themeInfo.letter_paper
				+ File.separator + "index.html";
		if (new File(path).exists()) {
			// When installed and online, theme.js is re-requested only if it is missing or empty;
			// the editor then opens at once either way, without waiting for that download.
			if (CommUtils.hasInternet()) {
				File file = new File(ResourceManager.THEME_PATH
						+ File.separator + themeInfo.theme_id, "theme.js");
				if (!file.exists() || file.length() == 0) {
					TemplateWorker.broadcastDownloadThemeJs(this,
							themeInfo.theme_id, themeInfo.down_js);
				}
			}
			loadThemeSuccess(themeInfo.theme_id, themeInfo.letter_paper);
		}else{
			// When not installed, the full download runs only when online; otherwise only a toast
			// is shown and nothing opens.
			if (CommUtils.hasInternet()) {
				downLoadTheme(themeInfo);
			} else {
				// 提示没有网络,无法使用主题
				CommUtils.showToast("当前无可使用的网络");
			}
		}
	}

	/**
	 * 加载theme
	 */
	public void goToEditTheme(String theme_id, String letter_paper) {
		String path = ResourceManager.THEME_PATH + File.separator
				+ theme_id + File.separator + letter_paper
				+ File.separator + "index.html";
		// Unlike downDiaryTheme, the editor opens directly only when index.html exists and
		// theme.js is present and non-empty; otherwise the theme record is looked up in the
		// background.
		if (new File(path).exists()) {
			File file = new File(ResourceManager.THEME_PATH
					+ File.separator + theme_id, "theme.js");
			if (file.exists() && file.length() > 0) {
				loadThemeSuccess(theme_id, letter_paper);
			} else {
				if (CommUtils.hasInternet()) {
					CommUtils.showToast("加载主题中...");
					// true marks that only theme.js is missing, so the lookup replies with
					// GET_THEME_JS_SUCCESS instead of GET_THEME_LIST_SUCCESS.
					getThemeNeedDown(letter_paper,true);
				} else {
                    // Offline with an incomplete theme reports failure through the same message
                    // code the background lookup uses.
                    sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				}
			}
		} else {
			if (CommUtils.hasInternet()) {
				CommUtils.showToast("加载主题中...");
                getThemeNeedDown(letter_paper,false);
			} else {
                sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
			}
		}
	}

	private void getThemeNeedDown(final String letter_paper,final boolean isShouldLoadJs) {
		// Runs off the main thread; results come back only as main-handler messages, never as a
		// return value.
		AsyncTaskUtils.execute(new Runnable() {

			@Override
			public void run() {
				final ArrayList<ThemeInfo> list = TemplateManager.getThemeList(NoteListActivity.this);
				if ((null != list && list.size() > 0)) {
					for (ThemeInfo themeInfo : list) {
						// The first entry whose letter_paper matches wins; return ends the task so
						// no failure message follows a match.
						if (themeInfo.letter_paper.equals(letter_paper)) {
							if(isShouldLoadJs){
                                sendMainHandlerMessage(GET_THEME_JS_SUCCESS,themeInfo);
							}else{
                                sendMainHandlerMessage(GET_THEME_LIST_SUCCESS,themeInfo);
                            }
							return;
						}
					}
					// Reached when the list has entries but none matches; a null or empty list
					// takes the branch below, and both send GET_THEME_NATIVE_LIST_FAIL with no
					// payload.
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				} else {
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				}
			}
		});
	}

	/**
	 * 下载模板
	 */
	public void downLoadTheme(final ThemeInfo themeInfo) {
		CommUtils.showToast("加载主题中...");
		final DownLoadThemeView downLoadThemeView = new DownLoadThemeView(this, null, themeInfo);
		File file = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id,
				"theme.js");
		// Here theme.js is requested only when the file is absent; an existing empty file is not
		// re-fetched by this method.
		if (!file.exists()) {
			TemplateWorker.broadcastDownloadThemeJs(this, themeInfo.theme_id, themeInfo.down_js);
		}
		// The editor opens from the completion callback, so nothing opens unless DownLoadThemeView
		// reports that the download finished.
		downLoadThemeView.downloadTheme(new OnDownloadCompleteListener() {

			@Override
			public void onDownloadComplete() {
				loadThemeSuccess(themeInfo.theme_id, themeInfo.letter_paper);
			}
		});

	}

	public void loadThemeSuccess(final String theme_id, final String letter_paper) {
		Intent intent;
		// The picture-story paper opens the multi-photo picker in story mode; every other paper
		// opens the web template editor as a new note.
		if ("PictureStoryOne".equals(letter_paper)) {
			intent = new Intent(NoteListActivity.this, PhotoMutiSelectActivity.class);
			intent.putExtra("isStory", true);
			intent.putExtra("moreSelect", true);
		} else {
			intent = new Intent(NoteListActivity.this, WebTemplateEditActivity.class);
			intent.putExtra("isNew", true);
		}
		intent.putExtra("baseThemeName", theme_id);
		intent.putExtra("themeName", letter_paper);
		if (isFromNotebook) {
			// Requires mDataInfo to be a NoteBookInfo whenever isFromNotebook is true, or this
			// cast throws.
			intent.putExtra("editorNewAddForNotebookList", ((NoteBookInfo) mDataInfo).dataId);
		}
		if (isFromTag) {
			intent.putExtra("tagName", mTagName);
		}
		if (isFromTime) {
			intent.putExtra("creatTime", mTimeFromCalendar);
		}
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Collapses an open theme panel when the screen leaves the foreground, so it is closed on
		// return.
		if(bgIsShow){
			selectThemeLayout(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is handled in priority order: hide the bubble, else close the theme panel, else
		// leave multi-select, and only then fall through to the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (iv_bubble.getVisibility() == View.VISIBLE) {
				iv_bubble.setVisibility(View.GONE);
			} else if (bgIsShow){
				selectThemeLayout(false);
			} else if (isSelectModel){
				exitRecyleSelectModel();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 随机设置无数据时的提示内容
	 * */
	public void setTipContent() {
		String[] tipsFrom = getResources().getStringArray(R.array.tips_page_no_data_from);
		String[] tipsContent = getResources().getStringArray(R.array.tips_page_no_data_content);
		// Scaling by 100 and then dividing by 100 still picks a whole index from 0 to length-1;
		// for example, with 5 tips and a random value of 0.63, 0.63*5*100 = 315, and 315/100 = 3.
		int x = (int) (Math.random() * tipsContent.length * 100);
		x = x / 100;
		tv_tip_content.setText(tipsContent[x]);
		// The same index is used on both arrays, so tipsFrom must be at least as long as
		// tipsContent, and tipsContent must not be empty.
		tv_tip_type_name.setText(tipsFrom[x]);
	}

	public void showLongClickRecylerAdapter(int position) {
		// Marks the pressed grid position before entering select mode, so the count and the redraw
		// of that one item show it selected.
		mainRecycleViewAdapter.isSelected.put(position, true);
		showSelectModel();
		showSelectTitleCount();
		mainRecycleViewAdapter.notifyItemChanged(position);
		setBubble();
	}

	public void showLongClickListAdapter(int position) {
		// List-mode counterpart; a full notifyDataSetChanged redraws the whole list rather than a
		// single row.
		mainNoteListViewAdapter.getIsSelected().put(position, true);
		showSelectModel();
		showSelectTitleCount();
		mainNoteListViewAdapter.notifyDataSetChanged();
		setBubble();
	}

	/** 退出多选模式 */
	public void exitRecyleSelectModel() {
		exitSelectModel();
		// The singleShow preference decides which adapter is in use, and only that adapter's
		// selection marks and selected ids are reset.
		boolean isShowModel = CommUtils.getPreferenceBoolean("singleShow");
		if (isShowModel) {
			mainNoteListViewAdapter.initDataSelect();
			mainNoteListViewAdapter.getSelectDataIds().clear();
			// 退出删除状态
			mainNoteListViewAdapter.notifyDataSetChanged();
		} else {
			mainRecycleViewAdapter.refreshItemChanged();
			mainRecycleViewAdapter.initDataSelect();
			mainRecycleViewAdapter.isSelectedDataIds.clear();
		}
	}

	private void exitSelectModel() {
		// Brings the sync tip back, since showSelectModel hid it.
		this.checkNoteSync();
		if (onRecyclerViewScrollListener != null) {
			// Restores the load-more state saved when select mode began.
			onRecyclerViewScrollListener.setLoadingMore(isLoadingMore);
		}
		ll_tag_and_delete.setVisibility(View.GONE);
		rl_select_bar.setVisibility(View.GONE);
		swipeRefreshLayout.setEnabled(true);
		isSelectModel = false;
		multiple_actions.setVisibility(View.VISIBLE);
		iv_template.setVisibility(View.VISIBLE);
		// Calls the optional package controller to adjust the template icon after it was made
		// visible on the line above.
		setTempalteIconGone();
	}

	private void showSelectModel() {
		// Saves the current load-more state, then forces it to true so scrolling in select mode
		// does not trigger another page load.
		if (onRecyclerViewScrollListener != null) {
			isLoadingMore = onRecyclerViewScrollListener.isLoadingMore();
			onRecyclerViewScrollListener.setLoadingMore(true);
		}
		isSelectModel = true;
		selectCount = 1;
		Vibrator vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
		// Pattern {0, 50} with repeat -1 means no delay, a 50 ms buzz and no repeat.
		vibrator.vibrate(new long[] { 0, 50 }, -1);
		rl_select_bar.setVisibility(View.VISIBLE);
		multiple_actions.setVisibility(View.GONE);
		tv_note_sync_tip.setVisibility(View.GONE);
		iv_template.setVisibility(View.GONE);
		swipeRefreshLayout.setEnabled(false);
		ll_tag_and_delete.setVisibility(View.VISIBLE);
	}

	/** 显示选择笔记数量 */
	public void showSelectTitleCount() {
		tv_select_count.setText("已选中" + selectCount + "条");
	}

	/**
	 * Holds the load-more state saved while select mode is active; stays true if no scroll
	 * listener existed when select mode began.
	 */
	private boolean isLoadingMore = true;

	protected void onResume() {
		super.onResume();
		checkNoteSync();
		// Message 1104 is sent once, and the flag is cleared so later resumes don't send it again
		// until something sets the flag once more.
		if (YinjiApplication.should_load_note_again) {
			sendMainHandlerMessage(1104, null);
			YinjiApplication.should_load_note_again = false;
		}
		// Any selection left active, here or in CollectListViewAdapter's shared flag, is cleared
		// on return to this screen.
		if (isSelectModel||CollectListViewAdapter.isSelectModel) {
			exitRecyleSelectModel();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Frees cached images in memory when the screen is destroyed and asks the VM to collect
		// garbage.
		GlideImageLoader.clearMemoryCache();
		System.gc();

	}

	/**
	 * 检测笔记同步状态，根据登录和网络情况显示未同步笔记的提示
	 */
	public void checkNoteSync() {
		// 有多少个未同步的笔记
		int count = UserManager.getInstance().getUnSyncCount();
		// Logged out: the tip shows only when there are unsynced notes. Logged in: the text
		// depends on whether the network is available, and the tip is hidden whenever the count is
		// 0.
		if (!UserManager.getInstance().isLogin()) {
			tv_note_sync_tip.setText("未登录");
			// 没登录但本地有未同步
			if (count > 0) {
				tv_note_sync_tip.setVisibility(View.VISIBLE);
				tv_note_sync_tip.setText("您还没登录，" + count + "篇笔记未云备份");
			} else {
				// 没登录但不需要同步笔记
				tv_note_sync_tip.setVisibility(View.GONE);
			}
		} else {
			if (CommUtils.hasInternet()) {
				if (count > 0) {
					tv_note_sync_tip.setVisibility(View.VISIBLE);
					tv_note_sync_tip.setText("您有" + count + "条笔记未云备份，请下拉");
				} else {
					tv_note_sync_tip.setVisibility(View.GONE);
				}
			} else {
				if (count > 0) {
					tv_note_sync_tip.setVisibility(View.VISIBLE);
					tv_note_sync_tip.setText("因网络不畅,您有" + count + "条笔记未云备份");
				} else {
					tv_note_sync_tip.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * 使用shortcut添加笔记时引导用户至自定义桌面添加
	 */
	public void setBubble() {
		// Shown only while the preference is still at its default of true; it is saved as false
		// right away, so the bubble appears at most once.
		if (CommUtils.getPreferenceBoolean("addIntoCustomDesktopBubble_v1", true)) {
			iv_bubble.setVisibility(View.VISIBLE);
			iv_bubble.setImageResource(R.mipmap.pic_bubble_add_note_into_custom_desktop);
			setShortCutBubbleGone();
			CommUtils.savePreference("addIntoCustomDesktopBubble_v1", false);
			iv_bubble.setOnClickListener(new View.OnClickListener()  {
				// The click handler keeps its own counter, so only the first click hides the
				// bubble and later clicks only increment the counter.
				int count=0;
				@Override
				public void onClick(View v) {
					if (count == 0) {
						iv_bubble.setVisibility(View.GONE);
					}
					count++;
				}
			});
		}
	}

	/**
	 * 移除引导用户添加至自定义桌面的气泡
	 */
	private void setShortCutBubbleGone() {
		// Builds a fresh instance of the package controller by reflection and calls its
		// no-argument setShortCutBubble; this is a new object, not the one stored in
		// otherControllers in onCreate, and any failure is printed and ignored.
		String className = getPackageName();
		if (!className.equals("")) {
			try {
				Class cls = Class.forName(className +".controller.NoteListController");
				Constructor con = cls.getConstructor(NoteListActivity.class);
				Object obj = con.newInstance(this);
				Method method = cls.getMethod("setShortCutBubble");
				method.invoke(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 隐藏模板图标的方法
	 */
	private void setTempalteIconGone() {
		// Same reflective pattern as setShortCutBubbleGone, calling setIconVisible on a newly
		// built controller instance; errors are printed and the method returns normally.
		String className = getPackageName();
		if (!className.equals("")) {
			try {
				Class cls = Class.forName(className +".controller.NoteListController");
				Constructor con = cls.getConstructor(NoteListActivity.class);
				Object obj = con.newInstance(this);
				Method method = cls.getMethod("setIconVisible");
				method.invoke(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public void setOwnUIConfig(){

    }
}
