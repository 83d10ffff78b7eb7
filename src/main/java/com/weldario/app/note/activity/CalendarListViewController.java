/*
 * Drives a month-paged calendar screen: a ViewPager of months with per-day markers, a list of the
 * entries for the selected day, a bottom date picker, and a theme panel that opens template
 * editors. initView must run first, because it casts currAct into the activity field that every
 * other method reads. It then builds the pager and day list and loads markers for the whole
 * supported range. Async manager callbacks post their results to the main handler, and
 * processMainHandleMessage updates the adapters on that thread. Tapping a day, changing page,
 * using the picker or pressing today each recompute a one-day window and reload the day list.
 * Theme buttons check local theme files and, when files are missing, look up theme info in the
 * background and download before an editor opens.
 */
package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weldario.app.note.R;
import com.weldario.app.note.adapter.CalendarDayDataAdapter;
import com.weldario.app.unit.lunarcalendar.CalendarListAdapter;
import com.weldario.app.unit.lunarcalendar.CalendarListLunarView;
import com.weldario.app.unit.lunarcalendar.CalendarPageAdapter;
import com.weldario.app.unit.lunarcalendar.DateUtil;
import com.weldario.app.unit.lunarcalendar.Lunar;
import com.weldario.app.unit.view.DownLoadThemeView;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.CalendarInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.worker.TemplateWorker;
import com.weldario.multiphoto.PhotoMutiSelectActivity;
import com.bigkoo.pickerview.DatePickerView;
import com.bigkoo.pickerview.view.WheelDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 日历列表页控制器
 *
 */
public class CalendarListViewController extends BaseController {
	public static String TAG = "CalendarListViewController";
	/**
	 * Handler message id for a finished day-list query; msg.obj carries a non-null list of
	 * entries.
	 */
	private static final int GET_DAY_DATA_OK = 10024;
	
	private CalendarListViewActivity activity;
	public CalendarPageAdapter pageAdapter;
	private DatePickerView pvDate;
	/**
	 * Maps a pager month position to a map from a day's date string to the star type shown on that
	 * day; the whole map is replaced on each marker load.
	 */
	private HashMap<Integer, HashMap<String, Integer>> mFinalData = new HashMap<Integer, HashMap<String,Integer>>();
	private static final int GET_ALL_MARKER_NEW = 12;
	private static final int REFRESH_LIST_VIEW = 11;
	private static final int REFRESH_VIEW_PAGER = 13;
	private static final int ON_DATE_SELECTED = 61;
	private static final int GET_THEME_JS_SUCCESS = 10110;
	private static final int GET_THEME_LIST_SUCCESS = 10111;
	private static final int GET_THEME_NATIVE_LIST_FAIL = 10112;
	
	/**
	 * Entries shown for the selected day, in adapter order; replaced by each GET_DAY_DATA_OK
	 * message and read by the item click listener.
	 */
	public ArrayList<BaseDataInfo> mDayDateList;

	public CalendarDayDataAdapter mDayDataAdapter;

	public RecyclerView.LayoutManager mLayoutManager;
	
	// 底部上升的高度
	private int height = 0;
	
	private boolean firstInit = true;
	/**
	 * Day chosen in the picker or pager, in epoch milliseconds; the picker confirm button reads it
	 * back.
	 */
	private long mSelectedTimeInMillis = 0;
	private Lunar mPickLunar;
	
	@Deprecated
	private CalendarListAdapter adapter;

	public CalendarListViewController(BaseActivity act) {
		super(act);
	}

	@Override
	public void onClick(View v) {
		// today only pages back to the stored current-month index, while tv_picker_today also
		// recomputes that index and reloads the day list.
		if (v.getId() == R.id.today) {
			activity.cal_view_pager.setCurrentItem(activity.mCurrentMonthPosition);
		} else if (v.getId() == R.id.date_select) {
			// Opens the date picker panel and seeds it from the pager's selected day.
			setBottomLayout(true);
		} else if (v.getId() == R.id.iv_pick_exit) {// 取消
			// Hides the picker using the height measured when it was opened.
			activity.bottomAnim(activity.calendar_time_picker, false, height);
		} else if (v.getId() == R.id.tv_picker_today) {// 今天
			activity.bottomAnim(activity.calendar_time_picker, false, height);
			
			activity.mCurrentMonthPosition = activity.getIndexOfCurrentMonth();
			activity.cal_view_pager.setCurrentItem(activity.mCurrentMonthPosition);
			activity.cal_view_pager.setTodayIndex();
			
			// The window ends at today's last second and starts at the offset that DateUtil gives
			// for -1 day.
			toTime = DateUtil.getTheDayOfLastSecondTimeMillis();
			fromTime = DateUtil.getDayOffsetTimeInMillis(toTime, -1);
			getDateData(fromTime, toTime);
			activity.setTitleDate(toTime);
		} else if (v.getId() == R.id.iv_goto_sel_time) {// 确定，跳转到所选的日期
			activity.bottomAnim(activity.calendar_time_picker, false, height);
			
			// Going through a formatted string splits the millisecond value into calendar fields.
			// DateUtil's month is 1-based, so a picked month 3 becomes index 2 for getIndexOfMonth
			// and for Calendar.set.
			String time = DateUtil.getFormatDate(mSelectedTimeInMillis, "yyyy-MM-dd HH:mm:ss");
			int year = Integer.valueOf(DateUtil.getYear(time));
		     int month = Integer.valueOf(DateUtil.getMonth(time));
		     int day = Integer.valueOf(DateUtil.getDay(time));
		     activity.mCurrentMonthPosition = activity.getIndexOfMonth(year,month-1);
		     
		    activity.cal_view_pager.setCurrentItem(activity.mCurrentMonthPosition);
			activity.cal_view_pager.setSelectedDay(day);
			
			Calendar cal = Calendar.getInstance();
			// Fixing the time at 23:59:59 makes the window end at the close of the chosen day,
			// matching the today branch.
			cal.set(year, month-1, day, 23, 59, 59);	
			toTime = cal.getTimeInMillis();
			fromTime = DateUtil.getDayOffsetTimeInMillis(toTime, -1);
			getDateData(fromTime, toTime);
			activity.setTitleDate(toTime);
		}  else if (v.getId() == R.id.iv_template) {
			// Measured before the show animation and kept in height, so the hide animations in
			// later branches move the panel by the same amount.
			height = CommUtils.getMeasureHeight(activity.layout_main_theme);
			activity.bottomAnim(activity.layout_main_theme, true, height);
		} else if (v.getId() == R.id.iv_write_note) {
			Intent intentAdd = new Intent(activity, WebEditorActivity.class);
			intentAdd.putExtra("isNew", true);
			intentAdd.putExtra("createTime", activity.cal_view_pager.getSelectedDayTimeInMillis());
			activity.startActivity(intentAdd);
		} else {
			// Any other click first hides the theme panel; the checks below then dispatch on the
			// theme buttons.
			activity.bottomAnim(activity.layout_main_theme, false, height);
			
			// 主题页
			if (v.getId() == R.id.iv_theme_more) {
				// isCheckClickTime returning false drops the click, so a repeated tap does not
				// start two activities.
				if(!CommUtils.isCheckClickTime()) {
		    		return;
		    	}
				Intent intent_theme_more = new Intent(activity, ThemeSelectActivity.class);
				activity.startActivity(intent_theme_more);
			}
	
			if (v.getId() == R.id.tv_theme_story) {
				if(!CommUtils.isCheckClickTime()) {
					return;
				} 
				// The button's tag holds the letter paper name passed on as the second path
				// segment under the theme folder.
				goToEditTheme("PictureStoryTheme", (String) activity.tv_theme_story.getTag());
			}
	
			if (v.getId() == R.id.tv_theme_diary) {
				if(!CommUtils.isCheckClickTime()) {
					return;
				} 
				goToEditTheme("DiaryTheme", (String) activity.tv_theme_diary.getTag());
			}
	
			if (v.getId() == R.id.tv_theme_to_do_list) {
				if(!CommUtils.isCheckClickTime()) {
					return;
				} 
				goToEditTheme("TodoTheme", (String) activity.tv_theme_to_do_list.getTag());
			}
	
			if (v.getId() == R.id.tv_theme_card) {
				if(!CommUtils.isCheckClickTime()) {
					return;
				} 
				goToEditTheme("CardTheme", (String) activity.tv_theme_card.getTag());
			}
	
			if (v.getId() == R.id.tv_theme_number) {
				if(!CommUtils.isCheckClickTime()) {
					return;
				} 
				goToEditTheme("CountDownTheme", (String) activity.tv_theme_number.getTag());
			}
		}
	}
	
	@Override
	protected void initView() {
		// Must come first: every later step and handler reads views through this cast activity.
		activity = (CalendarListViewActivity)currAct;
		
		initViewPager();
		
		initDayDataAdapter();
		
		initData();
	}

	@Override
	protected void initData() {
		// Loads markers for the whole range from 1900-01-01 to 2099-01-01 in a single query.
		long fromTime = DateUtil.getTimeMills("1900-01-01");
		long toTime = DateUtil.getTimeMills("2099-01-01");
		parseAsyncData(fromTime,toTime);
	}

	@Deprecated
	private void initListView() {
		adapter = new CalendarListAdapter(currAct, new CalendarListLunarView(currAct));
		activity.mCalendarContainer.setAdapter(adapter);
		activity.mCalendarContainer.setSelection(activity.mCurrentMonthPosition);
		activity.mCalendarContainer.setFooterDividersEnabled(false);
	}

	/**
	 * 初始化viewpager
	 */
	private void initViewPager() {
		pageAdapter = new CalendarPageAdapter(activity);
		// mFromType must be non-null here, because equals is called on it; "diary" and every other
		// type get different check styles.
		if (activity.mFromType.equals("diary")) {
			pageAdapter.setCheckStyle(4);
		} else {
			pageAdapter.setCheckStyle(5);
		}
		activity.cal_view_pager.setAdapter(pageAdapter);
		activity.cal_view_pager.setCurrentItem(activity.mCurrentMonthPosition);
		activity.cal_view_pager.addOnPageChangeListener(new PageChangeListener());
		activity.cal_view_pager.setPageTransformer(false, new ViewPager.PageTransformer(){
			@Override
			public void transformPage(View page, float position) {
				// Fades pages by their distance from centre: offset 0 gives alpha 1, ±0.5 gives
				// 0.5, and ±1 gives 0.
				page.setAlpha(1.0f-Math.abs(position));  
			}});
		
	}
	
	public void initDayDataAdapter() {
		mDayDateList = new ArrayList<BaseDataInfo>();
		
		mLayoutManager = new LinearLayoutManager(activity);

		mDayDataAdapter = new CalendarDayDataAdapter(activity);
		mDayDataAdapter.setOpenChannel(activity.mFromType);
		activity.mDayDataContainer.setHasFixedSize(true);
		activity.mDayDataContainer.setLayoutManager(mLayoutManager);
		activity.mDayDataContainer.setAdapter(mDayDataAdapter);	
		
		// Loads today's entries at startup, using the same window as the today button.
		toTime = DateUtil.getTheDayOfLastSecondTimeMillis();
		fromTime = DateUtil.getDayOffsetTimeInMillis(toTime, -1);
		getDateData(fromTime,toTime);
	}
	
	/**
	 * These fields are static, so every instance of this controller shares the last requested
	 * window; onResume reloads with it.
	 */
	private static long toTime = 0;
	private static long fromTime = 0;
	private void getDateData(long fT,long tT) {
		// Secret entries are requested only when no notebook password is set.
		Boolean withSecret = !NotebookManager.isPasswordSet();
		// Diary mode queries NoteManager and every other mode queries FavoriteManager; both paths
		// post the same message.
		if ("diary".equals(activity.mFromType)) {
			NoteManager.asyncGetDataByCalendar(withSecret, 0,0,fT,tT,new ICallBack() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object... message) {
					ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) message[0];
					if (dataInfo == null) {
						// A null result becomes an empty list, so the handler can always pass
						// msg.obj to the adapter.
						dataInfo = new ArrayList<BaseDataInfo>();
					}
		
					// Results that arrive when mainHandler is null are dropped.
					if (mainHandler != null) {
						Message msg = mainHandler.obtainMessage();
						msg.what = GET_DAY_DATA_OK;
						msg.obj = dataInfo;
						mainHandler.sendMessage(msg);
					}
				}
		
				@Override
				public void onFailed(Object... message) {
				}
			});
		}else{
			FavoriteManager.asyncGetDataByCalendar(withSecret, 0,0,fT,tT,new ICallBack() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object... message) {
					ArrayList<BaseDataInfo> dataInfo = (ArrayList<BaseDataInfo>) message[0];
					if (dataInfo == null) {
						dataInfo = new ArrayList<BaseDataInfo>();
					}
		
					if (mainHandler != null) {
						Message msg = mainHandler.obtainMessage();
						msg.what = GET_DAY_DATA_OK;
						msg.obj = dataInfo;
						mainHandler.sendMessage(msg);
					}		
				}
		
				@Override
				public void onFailed(Object... message) {
				}
			});
		}
	}

	@Override
	protected void initEventListener() {
		pageAdapter.setOnEventListener(new CalendarPageAdapter.OnEventListener(){
			
			@Override
			public void onDayClick(long timeMillis) {
				// Day taps go through the handler, so the reload runs on the main thread and in
				// order with other messages.
				sendMainHandlerMessage(ON_DATE_SELECTED,timeMillis);
			}});
		activity.today.setOnClickListener(this);
		activity.date_select.setOnClickListener(this);
		
		
		mDayDataAdapter.setItemListener(new CalendarDayDataAdapter.OnItemListener(){
			@Override
			public void OnItemClick(View v, int position) {
				// Collecting every id in list order lets the viewer page through all entries of
				// that day, starting at the tapped one.
				String id = mDayDateList.get(position).dataId;
				ArrayList<String> ids = new ArrayList<String>();
				for(BaseDataInfo info:mDayDateList){
					ids.add(info.dataId);
				}
				Intent intent = new Intent(activity,NoteViewFragmentActivity.class);
				
				intent.putExtra("dataId", id);
				intent.putStringArrayListExtra("dataIds", ids);
				activity.startActivity(intent);
			}
			});
		
		activity.iv_pick_exit.setOnClickListener(this);
		activity.iv_goto_sel_time.setOnClickListener(this);
		activity.tv_picker_today.setOnClickListener(this);
		activity.iv_template.setOnClickListener(this);
		activity.iv_write_note.setOnClickListener(this);
		activity.iv_theme_more.setOnClickListener(this);
		activity.tv_theme_story.setOnClickListener(this);
		activity.tv_theme_diary.setOnClickListener(this);
		activity.tv_theme_to_do_list.setOnClickListener(this);
		activity.tv_theme_card.setOnClickListener(this);
		activity.tv_theme_number.setOnClickListener(this);
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		// Base handling runs first, then this controller's own message ids are handled.
		super.processMainHandleMessage(msg);
		switch (msg.what) {
		case REFRESH_LIST_VIEW:
			// Uses the list adapter, which only initListView creates.
			adapter.setAdapterMarkers(mFinalData);
			break;
		case GET_ALL_MARKER_NEW:
			ArrayList<CalendarInfo> calendarInfoList = (ArrayList<CalendarInfo>) msg.obj;
			if (calendarInfoList != null) {
				// Entries are sorted first so that those in the same month sit next to each other.
				// A month that came back after a different one would replace its earlier map under
				// the same key.
				Collections.sort(calendarInfoList);
				mFinalData.clear();
				int position;
				//首先缓存数据
				HashMap<Integer, HashMap<String, Integer>> tempData = new HashMap<Integer, HashMap<String, Integer>>();
				HashMap<String, Integer> tempDataChild = new HashMap<String, Integer>();
				int lastPos = 0;
				
				for (int i = 0; i < calendarInfoList.size(); i++) {
					CalendarInfo info = calendarInfoList.get(i);
					// Date.getYear counts from 1900 and getMonth is 0-based, which matches what
					// pageAdapter.getIndexOfMonth expects.
					Date date = new Date(DateUtil.getTimeMills(info.date));
					int year = date.getYear() + 1900;
					int month = date.getMonth();
					position = pageAdapter.getIndexOfMonth(year,month);
					
					// Worked example with positions A, A, B: the first two entries go into one
					// child map; at the last entry the position changes, so the A map is stored, a
					// new map gets the B entry, and it is stored under B.
					if(i==0){
						lastPos = position;
					}
					
					// The last entry has to flush its own map as well, because no later iteration
					// will store it; a single entry is both first and last.
					if(i==calendarInfoList.size()-1){
						//把之前的放进去
						if(lastPos!=position){
							tempData.put(lastPos, tempDataChild);
							tempDataChild = new HashMap<String, Integer>();
							lastPos = position;
						}
						
						//放自己的
						tempDataChild.put(info.date, activity.getStarType(info.dataTypeInfoList.size()));
						// The star type comes from the activity and depends on how many data types
						// that day has.
						tempData.put(lastPos, tempDataChild);
					}else{
						
						if(lastPos!=position){
							//放前面的
							tempData.put(lastPos, tempDataChild);
							tempDataChild = new HashMap<String, Integer>();
						}
						//继续往tempDataChild放
						tempDataChild.put(info.date, activity.getStarType(info.dataTypeInfoList.size()));
					}
					lastPos = position;
				}
				
				// Replaced in one step rather than filled in place, so the pager never sees a
				// half-built map.
				mFinalData = tempData;
				
				sendMainHandlerMessage(REFRESH_VIEW_PAGER,null);
			}
			break;
		case REFRESH_VIEW_PAGER:
			pageAdapter.setAdapterMarkers(mFinalData);
			break;
		case ON_DATE_SELECTED:
			// msg.obj is a boxed Long, because sendMainHandlerMessage receives a long here from
			// onDayClick.
			long time = (Long)msg.obj;
			mSelectedTimeInMillis = time;
			
			toTime = time;
			fromTime = DateUtil.getDayOffsetTimeInMillis(time, -1);
			getDateData(fromTime,toTime);
			
			activity.setTitleDate(toTime);
			break;
		case GET_DAY_DATA_OK:
			// The new list becomes the source for item clicks as well as for the adapter.
			mDayDateList = (ArrayList<BaseDataInfo>)msg.obj;
			mDayDataAdapter.setDataList(mDayDateList);
			break;
		case GET_THEME_JS_SUCCESS:
			ThemeInfo themeInfo2 = (ThemeInfo) msg.obj;
			// 开始下载js
			TemplateWorker.broadcastDownloadThemeJs(activity, themeInfo2.theme_id,themeInfo2.down_js);

			loadThemeSuccess(themeInfo2.theme_id, themeInfo2.letter_paper);
			break;
		case GET_THEME_LIST_SUCCESS:
			ThemeInfo theme = (ThemeInfo) msg.obj;
			downLoadTheme(theme);
			break;
		case GET_THEME_NATIVE_LIST_FAIL:
			ToastUtil.makeText(activity, R.string.net_error);
			break;
		default:
			break;
		}
	}
	
	
	private void parseAsyncData(long fromTime, long toTime) {
		ArrayList<String> categories = new ArrayList<String>();
		// Category codes depend on the mode: "diary" asks for four, "collect" for one, and any
		// other type sends an empty list.
		if(activity.mFromType.equals("diary")){
			categories.add("1001");
			categories.add("1003");
			categories.add("1002");
			categories.add("1009");
		}else if(activity.mFromType.equals("collect")){
			categories.add("1006");
		}
		Boolean withSecret = !NotebookManager.isPasswordSet();
		DataManager.asyncGetDataForCalendar(withSecret, categories, fromTime,toTime, new ICallBackManager() {
			
			@Override
			public void onSuccess(Object... message) {
				// Blocks the callback's thread for half a second before posting the markers to the
				// main thread.
				SystemClock.sleep(500);
				sendMainHandlerMessage(GET_ALL_MARKER_NEW, message[0]);
			}
		});
	}
	
	private void setBottomLayout(boolean flag) {
		// The measured height is stored so the cancel, today and confirm clicks can hide the panel
		// by the same amount.
		height = CommUtils.getMeasureHeight(activity.calendar_time_picker);
		activity.bottomAnim(activity.calendar_time_picker, flag, height);
		initTimePicker();
	}

	private void initTimePicker() {
		// Always starts from the pager's selected day, dropping any earlier picker choice that was
		// not confirmed.
		mSelectedTimeInMillis = activity.cal_view_pager.getSelectedDayTimeInMillis();
		
		initDatePicker();
		
		activity.tv_date.setText(DateUtil.getFormatDate(mSelectedTimeInMillis, "yyyy-M-d"));
		// The time label shows the current clock, not a picked time, because the picker only
		// selects a date.
		activity.tv_time.setText(DateUtil.getFormatDate(System.currentTimeMillis(), "HH:mm:ss"));

		String week = DateUtil.getWeekDay(mSelectedTimeInMillis);

		activity.tv_week.setText(" " + week + " ");

		mPickLunar = new Lunar(mSelectedTimeInMillis);

		String lunarYear = mPickLunar.getLunarYear();
		String lunarMonth = mPickLunar.getLunarMonth();
		String lunarDay = mPickLunar.getLunarDay();
		activity.tv_calendar_china.setText("农历" + lunarYear+"年"+lunarMonth+"月"+lunarDay);
	}

	private void initDatePicker() {
		// The picker is built once and reused; later openings only move its wheels to the current
		// selection.
		if (pvDate == null) {
			pvDate = new DatePickerView(activity, WheelDate.Type.YEAR_MONTH_DAY, activity.ll_picker_time);
			pvDate.setCyclic(true);

			pvDate.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date) {
					mSelectedTimeInMillis = date.getTime();
					activity.tv_date.setText(DateUtil.getFormatDate(mSelectedTimeInMillis, "yyyy-M-d"));
					activity.tv_time.setText(DateUtil.getFormatDate(System.currentTimeMillis(), "HH:mm:ss"));
					
					String week = DateUtil.getWeekDay(mSelectedTimeInMillis);

					activity.tv_week.setText(" " + week + " ");
					
					mPickLunar = new Lunar(mSelectedTimeInMillis);
					
					String lunarYear = mPickLunar.getLunarYear();
					String lunarMonth = mPickLunar.getLunarMonth();
					String lunarDay = mPickLunar.getLunarDay();
					activity.tv_calendar_china.setText("农历" + lunarYear+"年"+lunarMonth+"月"+lunarDay);
				}
			});
		}
		
		pvDate.setTime(new Date(mSelectedTimeInMillis));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CommLog.d("CalendarListView", "resume");
		// The first resume is skipped because initView has just loaded both sets of data. Later
		// resumes reload the day list with the last window and reload all markers.
		if (!firstInit) {
			getDateData(fromTime,toTime);
			initData();
		}
		firstInit = false;
	}
	
	private void goToEditTheme(String theme_id, String letter_paper) {
		String path = ResourceManager.THEME_PATH + File.separator + theme_id + File.separator + letter_paper + File.separator + "index.html";
		final File f = new File(path);
		if (f.exists()) {
			File jsFile = new File(ResourceManager.THEME_PATH + File.separator + theme_id, "theme.js");
			// Opens the editor at once only when the page exists and theme.js is present and
			// non-empty.
			if (jsFile.exists() && jsFile.length() > 0) {
				loadThemeSuccess(theme_id, letter_paper);
			} else {
				if (CommUtils.hasInternet()) {
					CommUtils.showToast("加载主题中...");
					// The page exists but the script does not, so the lookup is told to fetch the
					// script only.
					getThemeNeedDown(letter_paper, true);
				} else {
					// Without a connection neither branch can fetch anything, so a network error
					// toast is shown through the handler.
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				}
			}
		} else {
			if (CommUtils.hasInternet()) {
				CommUtils.showToast("加载主题中...");
				// The page itself is missing, so the lookup leads to a full theme download.
				getThemeNeedDown(letter_paper, false);
			} else {
				sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
			}
		}
	}
	
	private void getThemeNeedDown(final String letter_paper, final boolean isShouldLoadJs) {
		AsyncTaskUtils.execute(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread; results return only as handler messages.
				ArrayList<ThemeInfo> list = TemplateManager.getThemeList(activity);
				if (list != null && list.size() > 0) {
					for (ThemeInfo info : list) {
						// The first theme whose letter paper matches wins, and the return stops
						// the failure message below.
						if (info.letter_paper.equals(letter_paper)) {
							if (isShouldLoadJs) {
								sendMainHandlerMessage(GET_THEME_JS_SUCCESS,info);
							} else {
								sendMainHandlerMessage(GET_THEME_LIST_SUCCESS,info);
							}
							return;
						}
					}
					// No theme in the list matched the letter paper.
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				} else {
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL,null);
				}
			}
		});
	}
	
	private void loadThemeSuccess(String theme_id, String letter_paper) {
		// The "PictureStoryOne" paper starts with photo selection in story mode; every other paper
		// opens the web template editor.
		if ("PictureStoryOne".equals(letter_paper)) {
			Intent intent = new Intent(activity, PhotoMutiSelectActivity.class);
			intent.putExtra("baseThemeName", theme_id);
			intent.putExtra("themeName", letter_paper);
			intent.putExtra("editorNewAddForNotebookList", "");
			intent.putExtra("tagName", "");
			// The new entry is dated to the day selected in the pager, not to the current time.
			intent.putExtra("createTime", activity.cal_view_pager.getSelectedDayTimeInMillis());
			intent.putExtra("isStory", true);
			intent.putExtra("moreSelect", true);
			// setPackage limits the intent to this app's package.
			intent.setPackage(activity.getPackageName());
			activity.startActivity(intent);
		} else {
			Intent intentAdd = new Intent(activity, WebTemplateEditActivity.class);
			intentAdd.putExtra("isNew", true);
			intentAdd.putExtra("baseThemeName", theme_id);// 模板名
			intentAdd.putExtra("themeName", letter_paper);// 信纸名
			intentAdd.putExtra("editorNewAddForNotebookList", "");
			intentAdd.putExtra("tagName", "");
			intentAdd.putExtra("createTime", activity.cal_view_pager.getSelectedDayTimeInMillis());
			intentAdd.setPackage(activity.getPackageName());
			activity.startActivity(intentAdd);
		}
	}
	
	private void downLoadTheme(final ThemeInfo themeInfo) {
		DownLoadThemeView downLoadThemeView = new DownLoadThemeView(activity, null, themeInfo);
		File file = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id, "theme.js");
		// The script download is broadcast only when theme.js does not exist at all. Unlike
		// goToEditTheme, an empty file does not count as missing.
		if (!file.exists()) {
			// 开始下载js
			TemplateWorker.broadcastDownloadThemeJs(activity, themeInfo.theme_id,themeInfo.down_js);
		}
		downLoadThemeView.downloadTheme(new OnDownloadCompleteListener(){
			@Override
			public void onDownloadComplete() {
				// The editor opens only after the theme download reports completion.
				loadThemeSuccess(themeInfo.theme_id, themeInfo.letter_paper);
			}});
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			CommLog.d(TAG, "page selected position:" + position);
			// Year and month labels come from the page index; DateUtil receives "2000" along with
			// the position.
			activity.year.setText(activity.getResources().getString(R.string.calendar_top_year, DateUtil.getYearByAdapterPos(position,"2000")));
		     String m = DateUtil.getMonthByAdapterPos(position,false);
		     activity.month.setText(m);
		     // m is a 1-based month string, so "3" picks illustration index 2.
		     activity.mMonthIllustration.setBackgroundResource(CalendarListViewActivity.MONTH_ILLUSTRATION_RES_ID[Integer.valueOf(m) - 1]);
		     
		     activity.mCurrentMonthPosition = position;
		     // Resets the day selection on the new page before markers are reapplied and the
		     // selected day is read back from that page's cached view.
		     pageAdapter.resetSelectedDay(position);
		     //其他月份也要变
		     pageAdapter.setAdapterMarkers(mFinalData);
		     
		     // The new page's selected day sets the reload window, just as a day tap does.
		     mSelectedTimeInMillis = pageAdapter.getMonthViewCache(position).getSelectedDayTimeInMillis();
		     String time = DateUtil.getFormatDate(mSelectedTimeInMillis, "yyyy-MM-dd HH:mm:ss");
				int year = Integer.valueOf(DateUtil.getYear(time));
			     int month = Integer.valueOf(DateUtil.getMonth(time));
			     int day = Integer.valueOf(DateUtil.getDay(time));
				
				Calendar cal = Calendar.getInstance();
				cal.set(year, month-1, day, 23, 59, 59);	
				toTime = cal.getTimeInMillis();
				fromTime = DateUtil.getDayOffsetTimeInMillis(toTime, -1);
				getDateData(fromTime, toTime);
				
				activity.setTitleDate(toTime);
		}
	}
}
