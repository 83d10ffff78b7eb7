/*
 * Shows a month calendar screen whose title, year, month label and monthly illustration are set
 * from the current date, then hands further work to CalendarListViewController plus an optional
 * controller found by class name under the app's package. Months are addressed by an index counted
 * from mMinMonth, twelve per year, which getIndexOfMonth computes and the DateUtil helpers turn
 * back into year and month text. Views are public fields so the controllers can drive them.
 * bottomAnim opens and closes a panel by animating its height while fading a masking view, and
 * onActivityResult turns a scan result into a web page or an error toast.
 */
package com.weldario.app.note.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.app.note.R;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.lunarcalendar.CalendarListMonth;
import com.weldario.app.unit.lunarcalendar.DateUtil;
import com.weldario.app.unit.view.WrapContentHeightViewPager;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;

import java.lang.reflect.Constructor;
import java.util.Calendar;

public class CalendarListViewActivity extends BaseActivity implements View.OnClickListener {

    @Deprecated
    public ListView mCalendarContainer;
    public RecyclerView mDayDataContainer;
    public LinearLayout encrypted_tips_container;
    public RelativeLayout calendar_beauty_top;
    public LinearLayout ll_main_parent;
    public LinearLayout act_calendar_weekday_label;
    public TextView create_crash;
    /**
     * Month index 0; every position such as mCurrentMonthPosition is counted in months from the
     * year of this value.
     */
    public CalendarListMonth mMinMonth = new CalendarListMonth(2000,0,1);
    /**
     * Index of the month shown, set in onCreate from the current date.
     */
    public int mCurrentMonthPosition = 0;
    /**
     * Previous pager position, initialised to the current month index in onCreate.
     */
    public int mViewPagerPreItem = 0;
    /**
     * Caller-supplied "from" extra; any value other than "diary" hides the write-note and template
     * buttons in initView.
     */
    public String mFromType = "diary";

    /**
     * 月份对应插画
     */
    public static final int[] MONTH_ILLUSTRATION_RES_ID = { R.mipmap.calendar_january,
                                                            R.mipmap.calendar_february,
                                                            R.mipmap.calendar_march,
                                                            R.mipmap.calendar_april,
                                                            R.mipmap.calendar_may,
                                                            R.mipmap.calendar_june,
                                                            R.mipmap.calendar_july,
                                                            R.mipmap.calendar_august,
                                                            R.mipmap.calendar_september,
                                                            R.mipmap.calendar_october,
                                                            R.mipmap.calendar_november,
                                                            R.mipmap.calendar_december};
    public TextView year;
    public TextView month;
    /**
     * 标题栏日期：年月日
     */
    public TextView tv_title;
    public TextView today;
    public WrapContentHeightViewPager cal_view_pager;

    /**
     * 日期年月日显示
     */
    public TextView tv_date;
    /**
     * 日期 星期
     */
    public TextView tv_week;
    /**
     * 日期 时间
     */
    public TextView tv_time;
    /**
     * 中国阴历，农历
     */
    public TextView tv_calendar_china;
    /**
     * 日期选择，调转
     */
    public ImageView iv_goto_sel_time;
    /**
     * 日历选择，今
     */
    public TextView tv_picker_today;
    /**
     * 日历选择：退出
     */
    public ImageView iv_pick_exit;
    /**
     * 写笔记
     */
    public ImageView iv_write_note;
    /**
     * 模板
     */
    public ImageView iv_template;
    /**
     * 日历选择 ：年月日显示
     */
    public TextView date_select;
    /**
     * 日历选择 ：time picker容器
     */
    public LinearLayout calendar_time_picker;
    public LinearLayout ll_picker_time;

    public LinearLayout mMonthIllustration;

    public ImageView iv_theme_more;
    public LinearLayout layout_main_theme;
    public TextView tv_theme_story;
    public TextView tv_theme_diary;
    public TextView tv_theme_to_do_list;
    public TextView tv_theme_card;
    public TextView tv_theme_number;

    public View view_masking;
    public ValueAnimator mAnimator;
    private Animation animationIn;
    private Animation animationOut;
    /**
     * True while the panel from bottomAnim is opening or open, false once a close has been
     * started.
     */
    boolean flagMasking = false;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView so the inflated layout picks up its
        // night or day attributes.
        if (NightModeToggle.getState()){
            setTheme(R.style.NightTheme);
        }
        else{
            setTheme(R.style.DayTheme);
        }
        setContentView(R.layout.act_calendar_list_view);
        // A missing extra falls back to "diary"; initView compares this string, so it must be
        // non-null before that call.
        mFromType = getIntent().getStringExtra("from");
        if(mFromType==null) {
            mFromType = "diary";
        }
        initView();
        initAnim();
        mCurrentMonthPosition = getIndexOfCurrentMonth();
        mViewPagerPreItem = mCurrentMonthPosition;
        baseController = new CalendarListViewController(this);

        // 按包名加载该应用自带的额外 controller（如存在）
        String packageName = getPackageName();
        if(!packageName.equals("")) {
            try {
                // The class must have a public constructor taking this activity; if it is absent
                // or any reflective step fails, the exception is printed and the screen runs with
                // only the built-in controller.
                Class<?> aClass = Class.forName(packageName+".controller."+"CalendarListViewController");
                Constructor<?> constructor = aClass.getConstructor(CalendarListViewActivity.class);
                Object mActivityObj = constructor.newInstance(new Object[]{this});
                otherControllers.add((BaseController) mActivityObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String y = DateUtil.getYearByAdapterPos(mCurrentMonthPosition, "2000");
        String m = DateUtil.getMonthByAdapterPos(mCurrentMonthPosition,false);
        year.setText(getResources().getString(R.string.calendar_top_year,y));
        month.setText(m);
        // The month text is parsed as a 1-based number and shifted to a 0-based index, e.g. "3"
        // picks calendar_march at index 2; text that is not a number would throw
        // NumberFormatException.
        mMonthIllustration.setBackgroundResource(MONTH_ILLUSTRATION_RES_ID[Integer.valueOf(m)-1]);

        // The title combines year and month from the month index with today's day of month.
        String d = DateUtil.getDay(DateUtil.getCurrentDate());
        String mad = getResources().getString(R.string.calendar_month_and_day,y,m,d);
        tv_title.setText(mad);
    }

    private void initView() {
        mCalendarContainer = (ListView) findViewById(R.id.lv_container);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);

        cal_view_pager = (WrapContentHeightViewPager) findViewById(R.id.cal_view_pager);
        year = (TextView) findViewById(R.id.year);
        month = (TextView) findViewById(R.id.month);
        today = (TextView) findViewById(R.id.today);
        create_crash = (TextView) findViewById(R.id.create_crash);
        create_crash.setOnClickListener(this);

        mDayDataContainer = (RecyclerView)findViewById(R.id.day_data_container);
        encrypted_tips_container = (LinearLayout)findViewById(R.id.encrypted_tips_container);
        calendar_beauty_top = (RelativeLayout)findViewById(R.id.calendar_beauty_top);
        ll_main_parent = (LinearLayout)findViewById(R.id.ll_main_parent);
        act_calendar_weekday_label = (LinearLayout)findViewById(R.id.act_calendar_weekday_label);

        mMonthIllustration = (LinearLayout) findViewById(R.id.ll_month_illustration);

        date_select = (TextView) findViewById(R.id.date_select);
        calendar_time_picker = (LinearLayout) findViewById(R.id.calendar_time_picker);

        view_masking = findViewById(R.id.view_masking);
        ll_picker_time = (LinearLayout) findViewById(R.id.ll_picker_time);
        iv_pick_exit = (ImageView) findViewById(R.id.iv_pick_exit);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_calendar_china = (TextView) findViewById(R.id.tv_calendar_china);
        iv_goto_sel_time = (ImageView) findViewById(R.id.iv_goto_sel_time);
        tv_picker_today = (TextView) findViewById(R.id.tv_picker_today);

        iv_write_note = (ImageView) findViewById(R.id.iv_write_note);
        iv_template = (ImageView) findViewById(R.id.iv_template);

        layout_main_theme = (LinearLayout) findViewById(R.id.layout_main_theme);
        iv_theme_more = (ImageView) findViewById(R.id.iv_theme_more);
        tv_theme_story = (TextView) findViewById(R.id.tv_theme_story);
        tv_theme_diary = (TextView) findViewById(R.id.tv_theme_diary);
        tv_theme_to_do_list = (TextView) findViewById(R.id.tv_theme_to_do_list);
        tv_theme_card = (TextView) findViewById(R.id.tv_theme_card);
        tv_theme_number = (TextView) findViewById(R.id.tv_theme_number);

        if(mFromType.equals("diary")){
            iv_write_note.setVisibility(View.VISIBLE);
            iv_template.setVisibility(View.VISIBLE);
        }else{
            iv_write_note.setVisibility(View.GONE);
            iv_template.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a count to a type: 0, 1 or 2 (and any negative count) give 1, while 3 or more give 2.
     */
    public int getStarType(int count){
        return (count<3)?1:2;
    }

    /**
     * Reads the device clock in the default time zone; Calendar.MONTH is 0-based, so January
     * yields offset 0 within its year.
     */
    public int getIndexOfCurrentMonth(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        return getIndexOfMonth(year,month);
    }
    /**
     * Whole years from mMinMonth's year times twelve, plus the 0-based month; e.g. if that year is
     * 2000, March 2024 is (24 * 12) + 2 = 290. A year before it gives a negative index.
     */
    public int getIndexOfMonth(int year,int month){
        int offsetYear = year - mMinMonth.getYear();
        return offsetYear*12+month;
    }


    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if(clickId==R.id.iv_back){
            onBack();
        }
        if(clickId==R.id.create_crash){//crash
            createCrash();
        }
        if(clickId==R.id.iv_clear) {
            encrypted_tips_container.removeAllViews();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            bRet = true;
        }
        else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    public void onBack() {
        finish();
        // Applied right after finish so the closing uses the alpha animations instead of the
        // default transition.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }


    private void createCrash(){
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(1000);
        // Slides the main layout up by the top area's height minus the weekday label's height over
        // one second; e.g. a 400 px top area and a 60 px label move it to -340 px.
        ObjectAnimator move_out = ObjectAnimator.ofFloat(ll_main_parent, "translationY", 0.0f, -(calendar_beauty_top.getHeight()-act_calendar_weekday_label.getHeight())).setDuration(1000);
        move_out.start();
        move_out.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Mirrors the animated value onto the same view the ObjectAnimator is already
                // driving.
                float cVal = (Float) animation.getAnimatedValue();
                ll_main_parent.setTranslationY(cVal);
            }
        });
    }
    /**
     * Fades used for the masking view; fillAfter keeps the final alpha after the 300 ms run.
     */
    private void initAnim() {
        animationIn = new AlphaAnimation(0.0F, 1.0F);
        animationIn.setDuration(300);
        animationIn.setFillAfter(true);

        animationOut = new AlphaAnimation(1.0F, 0.0F);
        animationOut.setDuration(300);
        animationOut.setFillAfter(true);
    }

    /**
     * Animates view's layout height from 0 up to height when flag is true, or from height down to
     * 0 when false, over 300 ms. The caller must pass the target height in pixels because the
     * view's own size is not measured here.
     */
    public void bottomAnim(final View view,final boolean flag,final int height){
        if (flag) {
            flagMasking = true;
            mAnimator= ValueAnimator.ofInt(0,height);
        } else {
            flagMasking = false;
            mAnimator= ValueAnimator.ofInt(height,0);
        }
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value= (int) mAnimator.getAnimatedValue();
                // Writing the layout param and calling requestLayout on each frame is what resizes
                // the view, so the view must already have layout params.
                view.getLayoutParams().height=value;
                view.requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Opening shows and fades in the mask so taps behind it are caught; closing only
                // starts the fade-out here.
                if (flag) {
                    view_masking.setVisibility(View.VISIBLE);
                    view_masking.setClickable(true);
                    view_masking.startAnimation(animationIn);
                }
                else {
                    view_masking.startAnimation(animationOut);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The mask is hidden only at the end of a close, so its fade-out can finish first.
                if (!flag) {
                    view_masking.setVisibility(View.GONE);
                    view_masking.setClickable(false);
                }
            }
        });
        // Tapping the mask closes the panel with the same view and height, so a caller only needs
        // to open it.
        view_masking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomAnim(view, false, height);
            }
        });
        mAnimator.setDuration(300);
        mAnimator.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10005 with a returned intent is handled; Bundle.getInt gives 0 for a
        // missing result_type, which matches neither branch.
        if(requestCode == 10005 && data !=null){
            Bundle retBundle = data.getExtras();
            if(retBundle != null){
                if(retBundle.getInt("result_type") == 1){
                    String result  = retBundle.getString("result_string");
                    // Type 1 carries the decoded text, opened as a URL in WebViewActivity with an
                    // empty title.
                    Intent mIntent = new Intent(this, WebViewActivity.class);
                    mIntent.putExtra("dataUrl", result);
                    mIntent.putExtra("dataTitle", "");
                    startActivity(mIntent);
                }else if(retBundle.getInt("result_type") == 2){
                    Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Rebuilds the title from any timestamp; month gets 1 added because Calendar.MONTH is 0-based,
     * e.g. a February date gives "2".
     */
    public void setTitleDate(long timeMillis){
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        String year = "" + calendar.get(Calendar.YEAR);
        String month = "" + (calendar.get(Calendar.MONTH)+1);
        String day = "" + calendar.get(Calendar.DAY_OF_MONTH);
        String mad = getResources().getString(R.string.calendar_month_and_day,year,month,day);
        tv_title.setText(mad);
    }

}
