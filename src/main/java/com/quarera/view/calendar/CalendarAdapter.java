/*
 * Fills a 42-cell month grid (six rows of seven) for a GridView. getCalendar asks SpecialCalendar
 * for the month's length, the weekday of its first day and the lengths of the neighbouring months.
 * getweek then writes day-number strings for the trailing days of the previous month, the month
 * itself and the leading days of the next. getView binds each cell to a CalendarItemViewHolder,
 * sets its selectable, today and selected states, and attaches a click handler that reports taps
 * to the listener as current, previous or next month clicks. The selected cell View is remembered
 * per month in stateArray, keyed by the month offset from the system month, and event dots come
 * from a set of grid positions.
 */
package com.quarera.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.view.calendar.CalendarItemViewHolder.CurrDayState;
import com.quarera.view.calendar.CalendarItemViewHolder.SelectState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

/**
 * 日历gridview的适配器
 *
 */
public class CalendarAdapter extends BaseAdapter {
    private boolean isLeapyear = false;  //是否为闰年
    private int daysOfMonth = 0;      //某月的天数
    private int dayOfWeek = 0;        //某月第一天是星期几
    private int lastDaysOfMonth = 0;  //上一个月的总天数
    private int firstDaysOfMonth = 0;
    private Context context;
    private String[] dayNumber = new String[42];  //一个gridview中的日期存入此数组中
    private SpecialCalendar sc = null;
    private String currentYear = "";// 当前年
    private String currentMonth = ""; // 当前月
    private String currentDay = "";

    /**
     * No zero padding, so the split parts of sysDate equal String.valueOf(month) and
     * String.valueOf(day), which getweek compares as strings.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    private int currentFlag = -1;     //用于标记当前日期
    private String showYear = "";   //用于在头部显示的年份
    private String showMonth = "";  //用于在头部显示的月份

    private String sysDate = "";      //当前年月日
    private String sys_year = "";
    private String sys_month = "";
    private String sys_day = "";

    /**
     * Maps a month offset from the system month (see getJumpMonth) to the cell View selected in
     * that month, so each month keeps its own selection when the user comes back to it.
     */
    private SparseArray<View> stateArray = new SparseArray<>();

    /**
     * Holds grid positions (0 to 41), not day numbers, whose cells show the event dot.
     */
    private TreeSet<Integer> eventSet = new TreeSet<>();

    CalendarItemClickListener mItemClickListener;

    public void setCalendarItemClickListener(CalendarItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Captures the system date once; both public constructors call it first, so sys_year,
     * sys_month and sys_day are set before getCalendar compares against them.
     */
    private CalendarAdapter() {
        Date date = new Date();                // 获取当前日期Date对象
        sysDate = sdf.format(date);  // 当期日期
        sys_year = sysDate.split("-")[0];
        sys_month = sysDate.split("-")[1];
        sys_day = sysDate.split("-")[2];
    }

    public CalendarAdapter(Context context, Resources rs, int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
        this();
        this.context = context;
        sc = new SpecialCalendar();

        // The month may fall outside 1..12 after adding jumpMonth, and getStepData folds it into a
        // year and month; e.g. month_c 11 with jumpMonth 3 gives 14, which becomes month 2 of
        // year_c + 1.
        int[] stepData = new int[]{year_c + jumpYear, month_c + jumpMonth};
        CalendarAdapterUtil.getStepData(stepData, year_c);
        currentYear = String.valueOf(stepData[0]); // 得到跳转到的年份
        currentMonth = String.valueOf(stepData[1]); // 得到跳转到的月份
        currentDay = String.valueOf(day_c); // 得到当前的日期

        getCalendar(Integer.parseInt(currentYear), Integer.parseInt(currentMonth));
    }

    public CalendarAdapter(Context context, Resources rs, int year, int month, int day) {
        this();
        this.context = context;
        sc = new SpecialCalendar();
        currentYear = String.valueOf(year); // 得到跳转到的年份
        currentMonth = String.valueOf(month); // 得到跳转到的月份
        currentDay = String.valueOf(day);
        getCalendar(Integer.parseInt(currentYear), Integer.parseInt(currentMonth));
    }

    public int getCount() {
        return dayNumber.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    // 这个方法会在每次有gridview要显示的view时被调用，所以可以在其中进行日历方格的变色
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled view; the holder travels in the view tag, so
        // reuse skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar, parent, false);
            CalendarItemViewHolder holder = new CalendarItemViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.cal_item_tv);
            holder.mOvalView = convertView.findViewById(R.id.cal_item_oval);
            convertView.setTag(holder);
        }

        CalendarItemViewHolder holder = (CalendarItemViewHolder) convertView.getTag();
        String day = dayNumber[position];
        // eventSet holds positions, so the dot follows the cell index whatever day number that
        // cell shows.
        if (eventSet.contains(position)) {
            holder.setEvent(true);
        } else {
            holder.setEvent(false);
        }
        holder.setDate(day);
        // Every bind resets the state, because convertView may still carry another cell's state;
        // cells outside dayOfWeek to dayOfWeek + daysOfMonth - 1 stay CannotSelect and the rest
        // become UnSelect.
        holder.setState(CurrDayState.NoCurrday, SelectState.CannotSelect);
        if (position < daysOfMonth + dayOfWeek && position >= dayOfWeek) {
            holder.setState(CurrDayState.NoCurrday, SelectState.UnSelect);
        }

        // The extra year and month check keeps the today style to the system month; if that month
        // has no stored selection, today is selected by default, which also stores it in
        // stateArray.
        if (currentFlag == position) { // 设置当天的背景
            int y = Integer.parseInt(currentYear);
            int m = Integer.parseInt(currentMonth);
            int sy = Integer.parseInt(sys_year);
            int sm = Integer.parseInt(sys_month);
            if (y == sy && m == sm) {
                holder.setCurrState(CurrDayState.Currday);
                if (getSelectedData(y, m) == null) {// 第一次进入或未store到的，默认当天选择态
                    setClickViewState(convertView);
                }
            }
        }

        // Restores Select if this view is the one stored for the displayed month, comparing
        // holders by identity.
        View selectedView = getSelectedView();
        if (selectedView != null && holder == selectedView.getTag()) {
            holder.setSelectState(SelectState.Select);
        }

        holder.invalidateItemView();

        // A new listener per bind captures this cell's position.
        CalendarItemClick calendarItemClick = new CalendarItemClick(position, this);
        convertView.setOnClickListener(calendarItemClick);

        return convertView;
    }


    /**
     * 保存选择的item
     */
    private void saveSelectedData(int currYear, int currMonth, View selectedView) {
        stateArray.put(getJumpMonth(currYear, currMonth), selectedView);
    }

    /**
     * 获得已选择的item
     */
    private View getSelectedData(int currYear, int currMonth) {
        return stateArray.get(getJumpMonth(currYear, currMonth));
    }


    public View getSelectedView() {
        return stateArray.get(getJumpMonth(Integer.parseInt(currentYear), Integer.parseInt(currentMonth)));
    }

    public void saveSelectedData(View selectedView) {
        saveSelectedData(Integer.parseInt(currentYear), Integer.parseInt(currentMonth), selectedView);
    }

    /**
     * Keeps the caller's set object itself, so clearEventSet later empties that same set.
     */
    public void setEventSet(TreeSet<Integer> treeSet) {
        eventSet = treeSet;
    }

    public void clearEventSet() {
        eventSet.clear();
    }

    /**
     * Maps a day number to its cell in the displayed month before the lookup; a day not in the
     * grid gives position -1.
     */
    public boolean containEventDay(int day) {
        int currMonthViewPosition = getCurrMonthViewPosition(day);
        return eventSet.contains(currMonthViewPosition);
    }

    /**
     * Order matters: the stored cell is unselected first, then the new one is marked and stored
     * under the same month key, replacing it.
     */
    public void setClickViewState(View selectedView) {
        setUnselectedView();
        setSelectedView(selectedView);
    }

    public void setSelectedView(View selectedView) {
        CalendarItemViewHolder holder = (CalendarItemViewHolder) selectedView.getTag();
        holder.setSelectState(SelectState.Select);
        holder.invalidateItemView();
        saveSelectedData(selectedView);
    }


    //将上一个已选择的item取消选择态
    private void setUnselectedView() {
        View preSelectedView = getSelectedView();
        if (preSelectedView != null) {
            CalendarItemViewHolder preHolder = (CalendarItemViewHolder) preSelectedView.getTag();
            preHolder.setSelectState(SelectState.UnSelect);
            preHolder.invalidateItemView();
        }
    }

    public int getDaysOfMonth() {
        return daysOfMonth;
    }

    public int getCurrentDayPosition() {
        return currentFlag;
    }


    /**
     * Must run before the grid is drawn: it sets the fields that getweek and getView read and
     * rewrites dayNumber in place; both neighbour lengths use the displayed year's leap flag.
     */
    public void getCalendar(int year, int month) {
        currentYear = "" + year;
        currentMonth = "" + month;
        int stepYear = year; // 得到跳转到的年份
        int stepMonth = month; // 得到跳转到的月份
        isLeapyear = sc.isLeapYear(stepYear);              //是否为闰年
        daysOfMonth = sc.getDaysOfMonth(isLeapyear, stepMonth);  //某月的总天数
        dayOfWeek = sc.getWeekdayOfMonth(stepYear, stepMonth);  //某月第一天为星期几
        lastDaysOfMonth = sc.getDaysOfMonth(isLeapyear, stepMonth - 1);  //上一个月的总天数
        firstDaysOfMonth = sc.getDaysOfMonth(isLeapyear, stepMonth + 1);
        getweek(stepYear, stepMonth);
    }


    //将一个月中的每一天的值添加入数组dayNuber中
    private void getweek(int year, int month) {
        // Counts the leading days of the next month, starting at 1.
        int j = 1;

        for (int i = 0; i < dayNumber.length; i++) {


            if (i < dayOfWeek) {  //前一个月
                // First shown day of the previous month; e.g. lastDaysOfMonth 30 and dayOfWeek 3
                // give temp 28, so cells 0 to 2 show 28, 29 and 30.
                int temp = lastDaysOfMonth - dayOfWeek + 1;
                dayNumber[i] = (temp + i) + "";
            } else if (i < daysOfMonth + dayOfWeek) {   //本月
                String date1 = String.valueOf(i - dayOfWeek + 1);
                dayNumber[i] = (i - dayOfWeek + 1) + "";
                //得到当前日期是哪天
                if (sys_year.equals(String.valueOf(year)) && sys_month.equals(String.valueOf(month)) && sys_day.equals(date1)) {
                    currentFlag = i;

                }
                setShowYear(String.valueOf(year));
                setShowMonth(String.valueOf(month));
            } else {  //下一个月
                dayNumber[i] = j + "";
                j++;
            }
        }
    }

    /**
     * Returns null for a position outside the 42 cells.
     */
    public String getDateByClickItem(int position) {
        if (position >= 0 && position < dayNumber.length) {
            return dayNumber[position];
        }
        return null;
    }

    /**
     * Collects up to two cells whose label equals day, scanning in grid order.
     */
    public int[] getItemViewPosition(int day) {
        int[] posi = new int[2];
        String d = String.valueOf(day);
        int num = 0;
        for (int i = 0; i < dayNumber.length; i++) {
            if (dayNumber[i].equals(d)) {
                posi[num] = i;
                num++;
                if (num == 2) {
                    break;
                }
            }
        }

        int[] viewPositions = null;
        if (num != 0) {
            //每月最多只有两个相同的日期，且按日期递增排列
            viewPositions = new int[num];
            // Previous-month labels are large and next-month labels small (with a month of 28 or
            // more days, at most 14 cells follow it). So for day < 15 the first hit is in the
            // displayed month, and for larger days a first hit in the leading cells is reversed
            // behind it; e.g. with dayOfWeek 3 and a 30-day previous month, day 30 is found at 2
            // and 32 and returned as {32, 2}.
            if (day < 15) { //可以直接返回
                for (int i = 0; i < num; i++) {
                    viewPositions[i] = posi[i];
                }
            } else {  //已反转(递减)，需再次反转(递增)
                for (int i = 0; i < num; i++) {
                    viewPositions[i] = posi[num - i - 1];
                }
            }
        }
        // Null when no cell shows the day.
        return viewPositions;
    }

    public int getCurrMonthViewPosition(int day) {
        int viewPosition = -1;
        int[] viewPositions = getItemViewPosition(day);
        if (viewPositions != null) {
            viewPosition = viewPositions[0];
        }

        return viewPosition;
    }

    /**
     * The second hit is the copy in a neighbouring month; returns -1 when the day appears only
     * once.
     */
    public int getNotCurrMonthViewPosition(int day) {
        int viewPosition = -1;
        int[] viewPositions = getItemViewPosition(day);
        if (viewPositions != null && viewPositions.length == 2) {
            viewPosition = viewPositions[1];
        }
        return viewPosition;
    }

    /**
     * Both bounds carry an extra +7, which onClick cancels by adding 7 to position and subtracting
     * 7 from the end, so the displayed month spans dayOfWeek to dayOfWeek + daysOfMonth - 1.
     */
    public int getStartPositon() {
        return dayOfWeek + 7;
    }

    public int getEndPosition() {
        return (dayOfWeek + daysOfMonth + 7) - 1;
    }

    public String getShowYear() {
        return showYear;
    }

    public void setShowYear(String showYear) {
        this.showYear = showYear;
    }

    public String getShowMonth() {
        return showMonth;
    }

    public void setShowMonth(String showMonth) {
        this.showMonth = showMonth;
    }


    /**
     * Measures months from the system month; see CalendarAdapterUtil.getJumpMonth.
     */
    private int getJumpMonth(int year, int month) {
        return CalendarAdapterUtil.getJumpMonth(Integer.parseInt(sys_year), Integer.parseInt(sys_month), year, month);
    }

    private class CalendarItemClick implements View.OnClickListener {
        CalendarAdapter calV;
        int position;
        int[] stepData = new int[2];

        public CalendarItemClick(int position, CalendarAdapter calV) {
            this.position = position;
            this.calV = calV;
        }

        @Override
        public void onClick(View v) {
            // Year and month are those of the displayed month, not of the tapped cell, so the
            // neighbour branches below shift them.
            String scheduleYear = calV.getShowYear();
            String scheduleMonth = calV.getShowMonth();
            String scheduleDay = calV.getDateByClickItem(position);

            int year = Integer.parseInt(scheduleYear);
            int month = Integer.parseInt(scheduleMonth);
            int day = Integer.parseInt(scheduleDay);

            int startPosition = calV.getStartPositon();
            int endPosition = calV.getEndPosition();
            // With dayOfWeek 3 and 30 days, positions 3 to 32 are the displayed month; positions 0
            // to 2 fall below startPosition 10 and go to preMonthClick; positions 33 to 41 fail
            // both tests and go to nextMonthClick.
            if (startPosition <= (position + 7) && position <= (endPosition - 7)) {
                // Only current-month taps change the stored selection; neighbour taps are left to
                // the listener.
                calV.setClickViewState(v);
                if (mItemClickListener != null) {
                    mItemClickListener.currMonthClick(position, year, month, day, v);
                }
            } else if (position < startPosition) {
                if (mItemClickListener != null) {
                    stepData[0] = year;
                    // Month 1 becomes 0 here, which getStepData turns into month 12 of year - 1.
                    stepData[1] = month - 1;
                    CalendarAdapterUtil.getStepData(stepData, year);
                    mItemClickListener.preMonthClick(position, stepData[0], stepData[1], day, v);
                }
            } else {
                if (mItemClickListener != null) {
                    stepData[0] = year;
                    stepData[1] = month + 1;
                    CalendarAdapterUtil.getStepData(stepData, year);
                    mItemClickListener.nextMonthClick(position, stepData[0], stepData[1], day, v);
                }
            }
        }
    }

    public interface CalendarItemClickListener {
        void currMonthClick(int position, int year, int month, int day, View view);

        void preMonthClick(int position, int year, int month, int day, View view);

        void nextMonthClick(int position, int year, int month, int day, View view);
    }

    public static class CalendarAdapterUtil {

        /**
         * Signed month count; e.g. one year after the system year, month 2 against system month 11
         * gives 12 + (2 - 11) = 3.
         */
        public static int getJumpMonth(int sysYear, int sysMonth, int year, int month) {
            int monthChange = (year - sysYear) * 12 + (month - sysMonth);
            return monthChange;
        }

        /**
         * Normalises data[1] into 1..12 relative to year, overwriting data[0] and returning the
         * same array: 12 gives year, 12; 14 gives year + 1, 2; 0 gives year - 1, 12; -3 gives year
         * - 1, 9.
         */
        public static int[] getStepData(int[] data, int year) {
            if (data[1] > 0) {
                if (data[1] % 12 == 0) {
                    data[0] = year + data[1] / 12 - 1;
                    data[1] = 12;
                } else {
                    data[0] = year + data[1] / 12;
                    data[1] = data[1] % 12;
                }
            } else {
                data[0] = (year - 1) + data[1] / 12;
                data[1] = (data[1] % 12) + 12;
            }
            return data;
        }
    }
}
