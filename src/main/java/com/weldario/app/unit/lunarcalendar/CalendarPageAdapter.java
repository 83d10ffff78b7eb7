/*
 * Serves calendar months as ViewPager pages: each position counts months from a fixed minimum
 * month, and the month objects and month views for it are built lazily and cached by position.
 * instantiateItem resolves the month through getItemMonth, then the view through getItemMonthView,
 * which attaches a day-click listener that forwards an end-of-day timestamp to the registered
 * OnEventListener. Selected days and marker data go straight into a page's view when it is cached.
 * A selected day for a page not yet built is parked and applied once when that view is created.
 * setCheckStyle affects only views built after it is called.
 */
package com.weldario.app.unit.lunarcalendar;

import android.content.Context;
import androidx.collection.SparseArrayCompat;
import androidx.viewpager.widget.PagerAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.mark.common.utils.CommLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarPageAdapter extends PagerAdapter {
    /**
     * Selected day per page position, held only for pages whose view did not exist when
     * setSelectedDay was called.
     */
    private SparseIntArray mSelectedDayCache = new SparseIntArray();
    private SparseArrayCompat<CalendarListMonth> mMonthCache = new SparseArrayCompat<CalendarListMonth>();
    /**
     * Holds only live pages: instantiateItem adds an entry and destroyItem removes it.
     */
    private SparseArrayCompat<CalendarListMonthView> mMonthViewCache = new SparseArrayCompat<CalendarListMonthView>();
    private Context mContext;

    private CalendarListMonthView mPrimaryView;
    private OnEventListener mEventListener;
    CalendarListMonthView mMonthView;
    private TextView tv_date;
    private LinearLayout ll_item;
    CalendarListMonth month;
    private HashMap<Integer,HashMap<String,Integer>> markers  = new HashMap<Integer, HashMap<String, Integer>>();
    private int mFromType = 4;
    private CalendarListMonth mMinMonth;
    private CalendarListMonth mMaxMonth;

    private LinearLayout root_view;

    private int mTotalCount;

    public CalendarPageAdapter(Context ctx) {
        mContext = ctx;
        mMinMonth = new CalendarListMonth(2000,0,1);
        mMaxMonth = new CalendarListMonth(2100,11,1);

        // With January 2000 and December 2100 this gives (100*12)+11-0 = 1211 pages, so positions
        // run from 0 to 1210.
        calculateRange(mMinMonth,mMaxMonth);
        initView();
    }

    private void initView() {
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE while there are pages makes notifyDataSetChanged destroy and
        // re-instantiate every page, so new views read current state.
        return mTotalCount > 0 ? POSITION_NONE : super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        month = getItemMonth(position);

        mMonthView = getItemMonthView(position,month);
        container.addView(mMonthView);
        // Caching the view lets setSelectedDay, setAdapterMarkers and getMonthViewCache reach the
        // page while it is attached.
        mMonthViewCache.put(position, mMonthView);
        return mMonthView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mPrimaryView = (CalendarListMonthView)object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Once removed, the next instantiateItem for this position builds a fresh view through
        // getItemMonthView.
        mMonthViewCache.remove(position);
    }

    private void calculateRange(CalendarListMonth min,CalendarListMonth max) {
        int y1 = min.getYear(), m1 = min.getMonth();
        int y2 = max.getYear(), m2 = max.getMonth();
        // Months are zero-based as in Calendar.MONTH, so the count is the month difference between
        // min and max.
        mTotalCount = ((y2-y1)*12) + m2 - m1;
        System.out.println("mTotalCount:"+mTotalCount);
    }


    public int getIndexOfCurrentMonth() {
        // use current time month
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        return getIndexOfMonth(year, month);
    }

    public int getIndexOfMonth(int year, int month) {

        //根据编写的日历类，判断给定的年与月应该是或走的第几个月的日历类
        return (year - mMinMonth.getYear()) * 12 + month ;
    }

    public CalendarListMonth getItemMonth(int position) {
        CalendarListMonth month = mMonthCache.get(position);
        if(null != month) {
            return month;
        }else{

            // Inverse of getIndexOfMonth: position 293 gives y=24 and m=5, so 2024 and month 5
            // after adding the minimum.
            int y = position / 12, m = position % 12;
            y += mMinMonth.getYear();
            m += mMinMonth.getMonth();
            // Carries into the next year when a non-January minimum month pushes m past 11.
            if(m >= 12) {
                y++;
                m -= 12;
            }

            //未被加入缓存，创建新的日历类
            month = new CalendarListMonth(y, m, 1);
            mMonthCache.put(position, month);
            return month;
        }
    }

    /**
     * Returns the cached view if the page is live, otherwise a new view that is not yet put in the
     * cache; instantiateItem does that.
     */
    public synchronized CalendarListMonthView getItemMonthView(int position,CalendarListMonth month) {
        //根据不同的position来构建不同的日历view

        CalendarListMonthView monthView = mMonthViewCache.get(position);
        if(null != monthView) {
            return monthView;
        }else{
            //未被加入缓存，创建新的日历view

            monthView = new CalendarListMonthView(mContext,month,null);
            monthView.setFromType(mFromType);
            monthView.setOnMonthViewClickListener(new CalendarListMonthView.MonthViewClickListener(){

                @Override
                public void onDayClick(View view, MonthDay day) {

                    int year = day.getCalendar().get(Calendar.YEAR);
                    int month = day.getCalendar().get(Calendar.MONTH);
                    int dayA = day.getCalendar().get(Calendar.DATE);
                    Calendar calendar  = Calendar.getInstance();
                    // Calendar.set leaves MILLISECOND at the current time's value, so the
                    // timestamp is 23:59:59 of the clicked day plus those milliseconds.
                    calendar.set(year,month,dayA,23,59,59);
                    long cl = calendar.getTimeInMillis();//获取时间戳
                    if(null != mEventListener){
                        mEventListener.onDayClick(cl);
                    }
                }

                @Override
                public void onDayClickGetMonthDay(View view, int index) {
                }
            });
            // -1 marks that no selected day was parked for this position.
            int selectedDay = mSelectedDayCache.get(position, -1);
            CommLog.d("CalendarPageAdapter","selectedDay instantiateItem :"+selectedDay);
            if (-1 != selectedDay) {
                // 注意这里调用的是MonthView的方法！

                monthView.setSelectedDay(selectedDay);
                CommLog.d("CalendarPageAdapter","selectedDay \uff01= -1  instantiateItem :"+selectedDay);
                // 移除！

                mSelectedDayCache.removeAt(mSelectedDayCache.indexOfKey(position));
            }
            return monthView;
        }

    }

    /**
     * Keys are page positions; only pages with a live cached view receive their marker map here,
     * and a null argument just stores null.
     */
    public void setAdapterMarkers(HashMap<Integer,HashMap<String,Integer>> marker){

        markers = marker;
        if(null != markers){
            for(Map.Entry<Integer,HashMap<String,Integer>> entry : markers.entrySet()){
                Integer pos = entry.getKey();
                if(null != (mMonthViewCache.get(pos))){
                    HashMap<String,Integer> map = entry.getValue();
                    mMonthViewCache.get(pos).setMarkerData(map);
                }


            }
        }

    }

    public void setCheckStyle(int fromType){
        mFromType = fromType;
    }

    /**
     * 添加事件的设置
     */
    public void setOnEventListener(OnEventListener eventListener){
        mEventListener = eventListener;
    }

    public CalendarListMonthView getPrimaryItem() {
        if(null != mPrimaryView){
            return mPrimaryView;
        }else{
            return null;
        }
    }

    /**
     * 重置缓存的选中的日期。
     */
    public void resetSelectedDay(int position) {
        // Uses 0 as the reset value, passed on to the view or parked like any selected day.
        setSelectedDay(position, 0);
    }

    /**
     * 日历被点击时的回调。
     */
    public interface OnEventListener {

        void onDayClick(long timestamp);
    }

    /**
     * 设置某一页的MonthView的选中的日期。
     */
    protected void setSelectedDay(int position, int selectDay) {
        CalendarListMonthView monthView = mMonthViewCache.get(position);

        // The page is not instantiated, so the value waits for getItemMonthView to apply it.
        if (monthView == null) {
            // 如果没有缓存，缓存起来。
            mSelectedDayCache.put(position, selectDay);
        } else {
            monthView.setSelectedDay(selectDay);
        }
    }

    public CalendarListMonthView getMonthViewCache(int position){

        CalendarListMonthView monthView = mMonthViewCache.get(position);
        if(null == monthView){
            // Falls back to the primary page when the position has no live view; the result is
            // null if neither exists.
            monthView = getPrimaryItem();
        }
        return monthView;

    }
}
