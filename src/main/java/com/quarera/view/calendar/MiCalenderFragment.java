/*
 * Shows a swipeable month calendar above a list of events for the selected day, and lets the user
 * slide the calendar up to give that list more room. DateAdapter pages through months with four
 * reused grid views, each driven by a CalendarAdapter, and keeps one selected day of month and its
 * cell shared by all pages. A page change calls loadDate, which fetches the month's followed
 * events (requestCalendarList) and the day's other events for EventListAdapter. A tap on a day of
 * the shown month filters the followed events again with getTempDate and getTempEvnetListByDay,
 * and fetches that day's other events. ScrollControl takes vertical drags on the list while the
 * list is at its top, and animates the pager and the list panel between a bottom and a top state.
 */
package com.quarera.view.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.ScheduleActivity;
import com.quarera.lalala.adapter.ScheduleTagFilter;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.fragment.MainAbsFragment;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.log.LogUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.MoeViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

public class MiCalenderFragment extends MainAbsFragment implements View.OnClickListener {

    private static final String TAG = "MiCalenderFragment";

    /**
     * The two years fix the page count: (2018 - 2015) * 12 = 36 month pages in
     * DateAdapter.getCount. mPagerMinYear also anchors the page offset through getJumpMonth.
     */
    private int mPagerMinYear = 2015;
    private int mPagerMaxYear = 2018;
    /**
     * Read once in initDate. DateAdapter builds its first months from its year, month and day, and
     * instantiateItem offsets pages by its year and month.
     */
    private Calendar mCalendar;
    private MoeViewPager mCalenderPager;
    private ViewPager mWeekCalenderPager;
    private TextView mTextCurrDate;
    private View mViewRoot;
    private GridView mGridCurrCalender; //当前显示的第几个月的日历

    private ListView mListDayThings;
    private EventListAdapter mEventListAdapter;

    /**
     * Set at each touch-down by the list's gesture detector.
     */
    private float mStartX;
    private float mStartY;

    private DateAdapter mDateAdapter;

    private View mRlDaySchedules;
    private View mRlScrollRoot;

    private Activity mActivity;

    /**
     * First and last day of the shown month in year-month-day form, rewritten by each loadDate
     * before any request uses them.
     */
    private String mBegTime = "2015-01-01";
    private String mEndTime = "2015-01-31";

    /**
     * Holds the slide state. It is created before initViews because initViews hands it the list to
     * watch.
     */
    private ScrollControl mScrollControl;

    /**
     * Pixel height of the month pager, also used as the top margin of the day list panel.
     */
    private int mCalendarHeight;

    /**
     * Rebuilt when a request chain starts at index 0. The per-day followed lists are filtered from
     * it.
     */
    private ArrayList<EventBean> mCalendarList; //日历事件列表
    /**
     * Per-day list for signed-in users. Each request chain replaces it at index 0, and a reply is
     * kept only while its list is still the current one.
     */
    private ArrayList<EventBean> mUnfollowedList;
    /**
     * Per-day list for signed-out users, replaced the same way as mUnfollowedList.
     */
    private ArrayList<EventBean> mNotLoginList;
    /**
     * One reusable result list for getTempEvnetListByDay.
     */
    private ArrayList<EventBean> mTempCalendarList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for login checks, dialogs and toasts in callbacks.
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the month on the pager's current page. Pages map to the four adapters by
        // position % VIEW_LENGTH, so page 9 uses adapter 1.
        loadDate(mDateAdapter.mAdapters[mCalenderPager.getCurrentItem() % DateAdapter.VIEW_LENGTH]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = View.inflate(getActivity(), R.layout.frag_calendar, null);
        // mScrollControl must exist before initViews, which attaches its touch listener.
        // initViewsSize comes last because it posts work against views that initViews looked up.
        mScrollControl = new ScrollControl();
        initDate();
        initViews();
        initViewsSize();
        return mViewRoot;
    }

    /**
     * Fetches the followed events from begTime to endTime in pages, starting at offset index. A
     * page shorter than OtakuBasic.LENGTH ends the chain, and a full page asks for the next one at
     * an offset equal to the count gathered so far. When the chain ends, it marks the event days
     * on calendarAdapter's grid and shows the selected day's followed events.
     */
    private void requestCalendarList(final int index, final String begTime, final String endTime,
                                     final CalendarAdapter calendarAdapter) {
        // Index 0 starts a new chain with a fresh list, so replies captured for an older list fail
        // the identity check in onSuccess.
        if (index == 0) {
            mCalendarList = new ArrayList<>();
        }
        // Captured so this chain's replies can be told from those of a later chain.
        final ArrayList<EventBean> list = mCalendarList;
        OtakuQuery.requestEventFollowListV2(getActivity(), index, begTime, endTime, new OtakuBasic.ReqResultCallback() {

            @Override
            public void onSuccess(String userfulData) {
                // A reply for a list that a later request has replaced is dropped.
                if (list != mCalendarList) return;
                ArrayList<EventBean> el = EventBean.readFromJsonList(getActivity(), userfulData);
                mCalendarList.addAll(el);
                // A short page means the server has nothing more. For example, a chain of three
                // pages stops after the third reply, which is the first short one.
                if (el.size() < OtakuBasic.LENGTH) {
                    // Grid positions of every day covered by an event, used by the adapter to mark
                    // those cells.
                    TreeSet<Integer> currMonthDate = getCurrMonthDate(mCalendarList, calendarAdapter);
                    calendarAdapter.setEventSet(currMonthDate);
                    calendarAdapter.notifyDataSetChanged();

                    String selectedDate = mDateAdapter.getSelectedDate();
                    // The selected date holds a day of month such as "7". The list then shows only
                    // the followed events whose span covers that day, or none.
                    if (calendarAdapter.containEventDay(Integer.parseInt(selectedDate))) {
                        mEventListAdapter.setFollowedList(getTempEvnetListByDay(calendarAdapter, Integer.parseInt(selectedDate)));
                    } else {
                        mEventListAdapter.setFollowedList(null);
                    }
                } else {
                    // The next page starts where the collected list ends.
                    requestCalendarList(mCalendarList.size(), begTime, endTime, calendarAdapter);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFail(String errorId) {
                // A known error code shows its own message. Any other code falls back to a generic
                // follow-failure toast.
                if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
                    ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
                }
            }
        });
    }

    /**
     * The day's events the user does not follow; the followed ones come from the month's list
     * (requestCalendarList).
     * Same paging scheme as requestCalendarList. At index 0 the new empty list goes to the adapter
     * at once, so the previous day's items vanish before the response arrives.
     */
    private void requestTodayUnfollowedList(final int index, final String begTime, final String endTime) {
        if (index == 0) {
            mUnfollowedList = new ArrayList<>();
            mEventListAdapter.setUnfollowedList(mUnfollowedList);
        }
        final ArrayList<EventBean> list = mUnfollowedList;
        OtakuQuery.requestNotLoginEventList(getActivity(), index, begTime, endTime, new OtakuBasic.ReqResultCallback() {

            @Override
            public void onSuccess(String userfulData) {
                if (list != mUnfollowedList) return;
                ArrayList<EventBean> el = EventBean.readFromJsonList(getActivity(), userfulData);
                mUnfollowedList.addAll(el);
                // The adapter has held this list object since index 0, so earlier pages are
                // already in it. This call refreshes the list view once the chain ends.
                if (el.size() < OtakuBasic.LENGTH) {
                    mEventListAdapter.setUnfollowedList(mUnfollowedList);
                } else {
                    requestTodayUnfollowedList(mUnfollowedList.size(), begTime, endTime);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFail(String errorId) {
                if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
                    ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
                }
            }
        });
    }

    /**
     * For signed-out users: all the day's events, in the adapter slot that holds the unfollowed ones
     * for signed-in users.
     */
    private void requestTodayNotLoginList(final int index, final String begTime, final String endTime) {
        if (index == 0) {
            mNotLoginList = new ArrayList<>();
            mEventListAdapter.setUnfollowedList(mNotLoginList);
        }
        final ArrayList<EventBean> list = mNotLoginList;
        OtakuQuery.requestNotLoginEventList(getActivity(), index, begTime, endTime, new OtakuBasic.ReqResultCallback() {

            @Override
            public void onSuccess(String userfulData) {
                if (list != mNotLoginList) return;
                ArrayList<EventBean> el = EventBean.readFromJsonList(getActivity(), userfulData);
                mNotLoginList.addAll(el);
                // Same ending rule as the other chains: a short page stops it and refreshes the
                // list once.
                if (el.size() < OtakuBasic.LENGTH) {
                    mEventListAdapter.setUnfollowedList(mNotLoginList);
                } else {
                    requestTodayNotLoginList(mNotLoginList.size(), begTime, endTime);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFail(String errorId) {
                if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
                    ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
                }
            }
        });
    }

    /**
     * Collects the followed events whose clipped span on calendarAdapter's month covers day. For
     * example, spans 28..31 and 1..3 include day 30 only in the first. The same list object is
     * cleared and returned on every call, so a caller that keeps it sees its contents change on
     * the next call.
     */
    private ArrayList<EventBean> getTempEvnetListByDay(CalendarAdapter calendarAdapter, int day) {
        if (mTempCalendarList == null) {
            mTempCalendarList = new ArrayList<>();
        }
        mTempCalendarList.clear();
        // Scratch pair {first, last}, filled by getTempDate for each event.
        int[] tempDate = new int[]{-1, -1};
        for (EventBean eventBean : mCalendarList) {
            getTempDate(eventBean, calendarAdapter, tempDate);
            if (day <= tempDate[1] && day >= tempDate[0]) {
                mTempCalendarList.add(eventBean);
            }
        }
        return mTempCalendarList;
    }

    /**
     * Turns each event's clipped day span into grid positions. The first day is mapped through
     * getCurrMonthViewPosition and the following days take the next positions. For example, days
     * 28..31, with day 28 at position 30, add positions 30 to 33. The TreeSet drops positions
     * shared by overlapping events.
     */
    private TreeSet<Integer> getCurrMonthDate(ArrayList<EventBean> eventList, CalendarAdapter calendarAdapter) {
        TreeSet<Integer> treeSet = new TreeSet<>();
        int[] tempDate = new int[]{-1, -1};
        for (EventBean eventBean : eventList) {
            getTempDate(eventBean, calendarAdapter, tempDate);
            int currMonthViewPosition = calendarAdapter.getCurrMonthViewPosition(tempDate[0]);
            // The upper bound is the first position plus the span length minus one, that is, last
            // - first + position.
            for (int i = currMonthViewPosition; i <= tempDate[1] + currMonthViewPosition - tempDate[0]; i++) {
                treeSet.add(i);
            }
        }
        return treeSet;
    }

    /**
     * Clips an event's span to the month shown by the adapter and writes the first and last day
     * into tempDate, which is reused across events to avoid an allocation per call. Months are
     * counted with their years. Example: an event from the 28th of month 1 to the 3rd of month 2
     * gives 28..31 when month 1 (31 days) is shown, and 1..3 when month 2 is shown. An event that
     * starts and ends in the shown month falls to the last branch, and so does any other
     * combination, which keeps the raw start and end days.
     */
    private int[] getTempDate(EventBean eventBean, CalendarAdapter calendarAdapter, int[] tempDate) {
        String startDate = StringUtils.toServerDateString(eventBean.start);
        String endDate = StringUtils.toServerDateString(eventBean.end);

        // The split reads field 0 as year, field 1 as month and field 2 as day.
        String[] startArray = startDate.split("-");
        String[] endArray = endDate.split("-");
        // Year * 12 + month gives one counter that can be compared across years. December of year
        // y is y*12+12, and the next January is y*12+13, one step later.
        int startMonth = Integer.parseInt(startArray[0]) * 12 + Integer.parseInt(startArray[1]);
        int startDay = Integer.parseInt(startArray[2]);
        int endMonth = Integer.parseInt(endArray[0]) * 12 + Integer.parseInt(endArray[1]);
        int endDay = Integer.parseInt(endArray[2]);
        int currMonth = Integer.parseInt(calendarAdapter.getShowYear()) * 12 + Integer.parseInt(calendarAdapter.getShowMonth());
        int currDays = calendarAdapter.getDaysOfMonth();
        int tempF, tempL;
        // The event runs through the whole shown month, so every day from 1 to the month's length
        // is covered.
        if (startMonth < currMonth && currMonth < endMonth) {
            tempF = 1;
            tempL = currDays;
        } else if (startMonth < currMonth && currMonth == endMonth) {
            tempF = 1;
            tempL = endDay;
        } else if (startMonth == currMonth && currMonth < endMonth) {
            tempF = startDay;
            tempL = currDays;
        } else {
            tempF = startDay;
            tempL = endDay;
        }
        tempDate[0] = tempF;
        tempDate[1] = tempL;
        return tempDate;
    }

    /**
     * Sizes the calendar and the day panel in posted runnables, which run after the views have
     * been laid out.
     */
    private void initViewsSize() {
        // Adding 0.5f rounds the pixel size: 300.6 becomes 301 instead of 300.
        mCalendarHeight = (int) (getResources().getDimension(R.dimen.calendar_height) + 0.5f);
        mCalenderPager.post(new Runnable() {

            @Override
            public void run() {
                mCalenderPager.getLayoutParams().height = mCalendarHeight;
                mCalenderPager.requestLayout();
                CalendarAdapter cAdapter = mDateAdapter.mAdapters[mCalenderPager.getCurrentItem() % DateAdapter.VIEW_LENGTH];
                addTextToTopTextView(mTextCurrDate, cAdapter);
                // Starts with today's cell selected. An empty result leaves no selection, and no
                // data is loaded.
                String sDate = cAdapter.getDateByClickItem(cAdapter.getCurrentDayPosition());
                if(!TextUtils.isEmpty(sDate)) {
                    mDateAdapter.setSelectedDate(sDate);
                    mDateAdapter.setSelectedView(cAdapter.getSelectedView());
                    loadDate(cAdapter);
                }
            }
        });
        mRlDaySchedules.post(new Runnable() {

            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) mRlDaySchedules.getLayoutParams();
                // Pins the panel to its measured height and pushes it below the calendar by
                // mCalendarHeight.
                layoutParam.height = mRlDaySchedules.getHeight();
                layoutParam.setMargins(0, mCalendarHeight, 0, 0);
                mRlDaySchedules.setLayoutParams(layoutParam);
            }
        });
    }

    /**
     * Sets the month range, e.g. "…-03-01" to "…-03-31" for a 31-day month 3, and fetches the
     * selected day's events and, when logged in, the month's followed events. Nothing is fetched
     * while no day is selected (before the first layout, when the pages' months are not set yet).
     */
    private void loadDate(CalendarAdapter cAdapter) {
        String showYear = cAdapter.getShowYear();
        String showMonth = cAdapter.getShowMonth();
        int daysOfMonth = cAdapter.getDaysOfMonth();

        mBegTime = getFormatDate(showYear, showMonth, "1");
        mEndTime = getFormatDate(showYear, showMonth, daysOfMonth + "");
        if(mDateAdapter.getSelectedDate() != null) {
            String selectDate = getFormatDate(showYear, showMonth, mDateAdapter.getSelectedDate());
            // Signed-in users get the month's followed events plus the day's others. Signed-out
            // users get only the day's events.
            if (AccountHelper.isLogin(mActivity)) {
                requestCalendarList(0, mBegTime, mEndTime, cAdapter);
                requestTodayUnfollowedList(0, selectDate, selectDate);
            } else {
                requestTodayNotLoginList(0, selectDate, selectDate);
            }
        }
    }

    /**
     * 初始化成员变量
     */
    private void initDate() {
        mCalendar = Calendar.getInstance();
    }

    /**
     * 初始化各个控件
     */
    private void initViews() {
        mTextCurrDate = (TextView) mViewRoot.findViewById(R.id.tv_current_month);

        mCalenderPager = (MoeViewPager) mViewRoot.findViewById(R.id.pager_calender);
        mWeekCalenderPager = (ViewPager) mViewRoot.findViewById(R.id.pager_one_week_calender);

        mRlScrollRoot = mViewRoot.findViewById(R.id.ll_scroll_root);
        mViewRoot.findViewById(R.id.iv_enter_schedule).setOnClickListener(this);

        mRlDaySchedules = mViewRoot.findViewById(R.id.ll_today_item);

        mDateAdapter = new DateAdapter(getActivity());
        mCalenderPager.setAdapter(mDateAdapter);
        // getJumpMonth(mPagerMinYear) + 1 equals (mPagerMinYear - current year) * 12. When the
        // current year equals mPagerMinYear, this is page 0.
        mCalenderPager.setCurrentItem(getJumpMonth(mPagerMinYear) + 1);

        mListDayThings = (ListView) mViewRoot.findViewById(R.id.list_day_things);
        // mCalendarList is still null here. The adapter's getCount treats a null list as empty.
        mEventListAdapter = new EventListAdapter(getActivity(), mCalendarList);
        mListDayThings.setAdapter(mEventListAdapter);
        mListDayThings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.LOGD(TAG, "day things on itemclick");
                // A position counts the followed events first and then the others, matching
                // getView.
                EventBean bean = (EventBean) mEventListAdapter.getItem(position);
                IntentUtils.go2EventDetailActivity(mActivity, bean);
            }
        });

        mCalenderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mGridCurrCalender = mDateAdapter.getCurrCalenderGrid(position);

                CalendarAdapter calendarAdapter = mDateAdapter.mAdapters[position % DateAdapter.VIEW_LENGTH];
                addTextToTopTextView(mTextCurrDate, calendarAdapter);
                // Keeps the same day of the month selected when paging, if a day is selected, and
                // then reloads the data for the new month.
                if (mDateAdapter.getSelectedDate() != null) {
                    mDateAdapter.changeAdapterSelected(position, Integer.parseInt(mDateAdapter.getSelectedDate()), mDateAdapter.getSelectedView());
                }
                loadDate(calendarAdapter);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Vertical drags on the day list drive the calendar slide.
        mScrollControl.setListViewTouchListener(mListDayThings);
    }

    /**
     * 初始化头部，显示当前月份
     *
     * @param view
     */
    public void addTextToTopTextView(TextView view, CalendarAdapter calV) {
        // Builds "<year>年<month>月" followed by a tab.
        StringBuffer textDate = new StringBuffer();
        textDate.append(calV.getShowYear()).append("年").append(calV.getShowMonth()).append(
                "月").append("\t");
        view.setText(textDate);
    }

    /**
     * Returns (year - current year) * 12 - 1, the page shift that instantiateItem subtracts from a
     * position. For a year one before the current one, it gives -13.
     */
    private int getJumpMonth(int year) {
        int sys_year = Calendar.getInstance().get(Calendar.YEAR);
        return (year - sys_year) * 12 - 1;
    }

    /**
     * Joins year, month and day with "-", padding a one-digit month or day with a zero: "3" and
     * "7" become "03" and "07".
     */
    private String getFormatDate(String year, String month, String day) {

        StringBuffer sBuffer = new StringBuffer();
        month = month.length() < 2 ? "0" + month : month;
        day = day.length() < 2 ? "0" + day : day;
        sBuffer.append(year).append("-").append(month).append("-").append(day);

        return sBuffer.toString();
    }

    /**
     * Pages through months with only VIEW_LENGTH views, reusing slot position % VIEW_LENGTH for
     * each page. It also stores the selected day of month as a string, and that day's cell view,
     * shared by all pages.
     */
    private class DateAdapter extends PagerAdapter {
        /**
         * Slot count. Page p uses slot p % 4, so pages 1 and 5 share one view and one
         * CalendarAdapter.
         */
        private static final int VIEW_LENGTH = 4;
        private View[] mViews;
        private CalendarAdapter[] mAdapters;
        private String mSelectedDate;
        private View mSelectedView;
        /**
         * Grid lookups cached by changeAdapterSelected.
         */
        private GridView[] mGridViews = new GridView[VIEW_LENGTH];

        public DateAdapter(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mViews = new View[VIEW_LENGTH];
            mAdapters = new CalendarAdapter[VIEW_LENGTH];
            for (int i = 0; i < mViews.length; i++) {
                mViews[i] = inflater.inflate(R.layout.calendar_gridview, null);
                // Slot i starts at the current month plus i. instantiateItem loads the right month
                // for the page once the slot is placed.
                mAdapters[i] = new CalendarAdapter(context, context.getResources(),
                        0,
                        0, mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH) + i, mCalendar.get(Calendar.DAY_OF_MONTH));

                initGridView(context, mViews[i], mAdapters[i], i);
            }
        }

        /**
         * Binds a slot's grid to its adapter and handles taps on cells of the previous, current
         * and next month. i is the slot index, used to find the neighbouring slots.
         */
        private void initGridView(final Context context, final View contentView, final CalendarAdapter calendarAdapter, final int i) {
            GridView gridView = (GridView) contentView.findViewById(R.id.gv_calendar);
            gridView.setAdapter(calendarAdapter);
            View currSelectedView = calendarAdapter.getSelectedView();
            calendarAdapter.setCalendarItemClickListener(new CalendarAdapter.CalendarItemClickListener() {
                /* 上一个月的事件 */
                @Override
                public void preMonthClick(int position, int year, int month, int day, View v) {
                    setSelectedDate(String.valueOf(day));
                    setSelectedView(v);
                    int currentItem = mCalenderPager.getCurrentItem();
                    // Page 0 has no earlier page to move to.
                    if(currentItem != 0) {
                        mCalenderPager.setCurrentItem(currentItem - 1, true);

                        // The previous slot wraps within four: slot 0 steps back to slot 3.
                        int preAdapterPosition = (i == 0 ? 3 : i - 1);
                        // Marks the tapped day in the previous month's grid when that cell is laid
                        // out. A position of -1 means the day is not in that grid's month.
                        int itemViewPosition = mAdapters[preAdapterPosition].getCurrMonthViewPosition(day);
                        if(itemViewPosition != -1) {
                            View itemView = ((GridView)mViews[preAdapterPosition].findViewById(R.id.gv_calendar)).getChildAt(itemViewPosition);
                            if(itemView != null) {
                                mAdapters[preAdapterPosition].setClickViewState(itemView);
                                mSelectedView = itemView;
                            }
                        }
                    }
                }

                /* 此月份的事件 */
                @Override
                public void currMonthClick(int position, int year, int month, int day, View v) {
                    setSelectedDate(String.valueOf(day));
                    setSelectedView(v);
                    // Followed events come from the month list already fetched. Only the day's
                    // other events need a new request.
                    if(calendarAdapter.containEventDay(day)) {
                        ArrayList<EventBean> tempEvnetListByDay = getTempEvnetListByDay(calendarAdapter, day);
                        mEventListAdapter.setFollowedList(tempEvnetListByDay);
                    } else {
                        mEventListAdapter.setFollowedList(null);
                    }

                    Calendar calendar = Calendar.getInstance();
                    // month is 1-based here, hence month - 1 for Calendar.set. The time of day
                    // stays that of now.
                    calendar.set(year, month - 1, day);
                    long time = calendar.getTime().getTime();
                    String date = StringUtils.toServerDateString(time);

                    if (AccountHelper.isLogin(mActivity)) {
                        requestTodayUnfollowedList(0, date, date);
                    } else {
                        requestTodayNotLoginList(0, date, date);
                    }
                }

                /* 下一个月的事件 */
                @Override
                public void nextMonthClick(int position, int year, int month, int day, View v) {
                    setSelectedDate(String.valueOf(day));
                    setSelectedView(v);
                    int currentItem = mCalenderPager.getCurrentItem();
                    // Guards the pager's upper end before moving one page forward.
                    if(currentItem != getCount()) {
                        mCalenderPager.setCurrentItem(currentItem + 1, true);

                        // The next slot wraps within four: slot 3 steps to slot 0.
                        int nextAdapterPosition = (i == 3 ? 0 : i + 1);
                        int itemViewPosition = mAdapters[nextAdapterPosition].getCurrMonthViewPosition(day);
                        if(itemViewPosition != -1) {
                            View itemView = ((GridView)mViews[nextAdapterPosition].findViewById(R.id.gv_calendar)).getChildAt(itemViewPosition);
                            if(itemView != null) {
                                mAdapters[nextAdapterPosition].setClickViewState(itemView);
                                mSelectedView = itemView;
                            }
                        }
                    }
                }
            });
            // The grid is stored as the view's tag for getCurrCalenderGrid.
            contentView.setTag(gridView);

        }

        /**
         * Selects the same day of month on the slot for position, clamped to the month's length:
         * day 31 becomes 30 in a 30-day month. It marks the cell and stores the new selection only
         * when that cell is laid out. Otherwise the stored selection stays unchanged.
         */
        public void changeAdapterSelected(int position, int day, View v) {
            int i = position % VIEW_LENGTH;
            final CalendarAdapter calendarAdapter = mAdapters[i];
            int daysOfMonth = calendarAdapter.getDaysOfMonth();
            if(day > daysOfMonth) {
                day = daysOfMonth;
            }
            int currMonthViewPosition = mAdapters[i].getCurrMonthViewPosition(day);

            View selectedView = calendarAdapter.getSelectedView();
            // Skipped when the slot already shows v as its selected cell.
            if(selectedView == null || selectedView != v) {
                if(mGridViews[i] == null)
                    mGridViews[i] = (GridView)mViews[i].findViewById(R.id.gv_calendar);
                View itemView = mGridViews[i].getChildAt(currMonthViewPosition);
                if(itemView != null) {
                    mAdapters[i].setClickViewState(itemView);
                    setSelectedView(itemView);
                    setSelectedDate(String.valueOf(day));
                }
            }
        }

        public View getSelectedView() {
            return mSelectedView;
        }

        public void setSelectedView(View selectedView) {
            this.mSelectedView = selectedView;
        }

        public String getSelectedDate() {
            return mSelectedDate;
        }

        public void setSelectedDate(String selectedDate) {
            this.mSelectedDate = selectedDate;
        }

        /**
         * Returns the grid of the page at position, read from the tag set in initGridView.
         */
        public GridView getCurrCalenderGrid(int position) {
            return (GridView) mViews[position % mViews.length].getTag();
        }

        @Override
        public int getCount() {
            // With the years set above, this gives 36 pages.
            return ((mPagerMaxYear - mPagerMinYear) * 12);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the slot's view. The view object stays in mViews for later pages.
            container.removeView(mViews[position % mViews.length]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A slot's view may still be attached for another page that shares it, such as pages 2
            // and 6. It must be detached first, because ViewGroup.addView throws for a view that
            // already has a parent.
            if (mViews[position % mViews.length].getParent() != null)
                container.removeView(mViews[position % mViews.length]);
            container.addView(mViews[position % mViews.length]);
            CalendarAdapter calV = mAdapters[position % mViews.length];
            // stepMonth = position - getJumpMonth(mPagerMinYear) + the current 0-based month. When
            // the current year equals mPagerMinYear, getJumpMonth gives -1, so page 0 gives the
            // current month + 1. After getStepData, stepData supplies the year and month passed to
            // getCalendar.
            int stepMonth = position - getJumpMonth(mPagerMinYear) + mCalendar.get(Calendar.MONTH);
            int year_c = mPagerMinYear;
            int stepYear = mCalendar.get(Calendar.YEAR);
            int[] stepData = new int[]{stepYear, stepMonth};
            CalendarAdapter.CalendarAdapterUtil.getStepData(stepData, year_c);
            calV.getCalendar(stepData[0], stepData[1]);
            return mViews[position % mViews.length];
        }

    }

    /**
     * State machine for sliding the calendar. BOTTOM shows the whole month. TOP has the pager
     * scrolled so the selected row is at its top, with the list panel moved up under it. ANIM
     * blocks touches while the animations run. FORBIDDEN holds a horizontal gesture until the
     * finger lifts.
     */
    public class ScrollControl {
        private static final int STATE_BOTTOM = 0;
        private static final int STATE_SCROLLING = 1;
        private static final int STATE_SCROLL_FINISHED = 2;
        private static final int STATE_TOP = 3;
        private static final int STATE_FORBIDDEN = 4;
        private static final int STATE_ANIM = 5;

        private int mState = STATE_BOTTOM;
        /**
         * The state to return to when a FORBIDDEN gesture ends.
         */
        private int mOriState = STATE_BOTTOM;

        /**
         * Set when an animation starts and cleared at the next touch-down, so the rest of the
         * gesture that started the animation is consumed.
         */
        private boolean mAnimed = false;

        /**
         * Scroll offsets read when a slide starts. The Max distances are the targets for TOP, and
         * the Min ones (0) are the targets for BOTTOM.
         */
        private float mDayScrollDis = 0;
        private float mDateScrollDis = 0;
        private float mStartDayScroll;
        private float mStartDateScroll;

        private int mDateMinDistance;
        private int mDateMaxDistance;
        private int mDayMaxDistance;
        private int mDayMinDistance;

        private SmoothScrollAnimation mCalenderPagerAnimation;
        private SmoothScrollAnimation mRlScrollRootAnimation;

        public int getState() {
            return mState;
        }

        public boolean isSliding() {
            return mState == STATE_SCROLLING || mState == STATE_SCROLL_FINISHED;
        }

        public boolean isTop() {
            return mState == STATE_TOP;
        }

        public boolean isBottom() {
            return mState == STATE_BOTTOM;
        }

        /**
         * 滑动监听
         *
         * @param listDayThings
         */
        public void setListViewTouchListener(final ListView listDayThings) {
            // Turns list touches into scroll and fling calls on ScrollControl.
            final GestureDetector listGes = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    // dx and dy are the negated total movement since the touch-down, so moving the
                    // finger up gives a positive dy.
                    int dx = (int) distanceX;
                    int dy = (int) distanceY;
                    if (e1 != null && e2 != null) {
                        dx = -(int) (e2.getX() - e1.getX());
                        dy = -(int) (e2.getY() - e1.getY());
                    }
                    // A drag goes to the slide control only when the list is at its very top,
                    // meaning the first row's top lies at the list's top. Otherwise the list
                    // scrolls as usual.
                    if (listDayThings.getFirstVisiblePosition() == 0) {
                        View fchild = listDayThings.getChildAt(0);
                        if (fchild != null) {
                            int[] loc = new int[2];
                            fchild.getLocationInWindow(loc);
                            int childY = loc[1];
                            listDayThings.getLocationInWindow(loc);
                            if (loc[1] == childY) {
                                return mScrollControl.onScroll(dx, dy);
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    // Flings use the same at-top check as drags.
                    if (listDayThings.getFirstVisiblePosition() == 0) {
                        View fchild = listDayThings.getChildAt(0);
                        if (fchild != null) {
                            int[] loc = new int[2];
                            fchild.getLocationInWindow(loc);
                            int childY = loc[1];
                            listDayThings.getLocationInWindow(loc);
                            if (loc[1] == childY) {
                                return mScrollControl.onFling(e1, e2, velocityX,
                                        velocityY);
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    mStartX = e.getX();
                    mStartY = e.getY();
                    // Claims the gesture from its start only while a slide is under way.
                    return STATE_SCROLL_FINISHED == mState
                            || STATE_SCROLLING == mState;
                }

            });
            listDayThings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    int action = e.getAction();
                    // A new touch ends the block set by the previous animation.
                    if (action == MotionEvent.ACTION_DOWN)
                        mAnimed = false;

                    boolean res = false;
                    // During an animation every event is consumed, so the list neither scrolls nor
                    // takes clicks.
                    if (STATE_ANIM == mState || mAnimed) {
                        res = true;
                    } else {
                        res = listGes.onTouchEvent(e);
                        if (action == MotionEvent.ACTION_UP) {
                            if (STATE_SCROLLING == mState) {
                                mState = STATE_SCROLL_FINISHED;
                                // At or past half of the list's travel, the slide finishes at the
                                // top; below that, it goes back to the bottom. With
                                // mDayMaxDistance 420, a distance of 210 or more goes to the top.
                                if (mDayScrollDis >= mDayMaxDistance / 2)
                                    animToTop();
                                else
                                    animToBottom();
                                // 必须返回true，否则点击事件会传下去
                                res = true;
                            } else if (STATE_FORBIDDEN == mState) {
                                mState = mOriState;
                                // 必须返回true，否则点击事件会传下去
                                res = true;
                            }
                        }
                    }
                    // Any consumed event clears the pressed highlight left on list rows.
                    if (res) {
                        clearListChildPressState(mListDayThings);
                    }
                    return res;
                }
            });
        }

        /**
         * Posts a reset of the pressed state of every visible row, run 100 ms later. An empty or
         * null list is skipped.
         */
        private void clearListChildPressState(final ListView listView) {
            if (listView != null && listView.getChildCount() > 0) {
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            listView.getChildAt(i).setPressed(false);
                        }
                    }
                }, 100);
            }
        }

        /**
         * Handles a drag that starts from BOTTOM or TOP. A mostly horizontal drag (|dx| >= |dy|)
         * becomes FORBIDDEN until the finger lifts. An upward drag at BOTTOM, or a downward one at
         * TOP, starts the matching animation at once. Any other drag is left to the list. Returns
         * whether the event was consumed.
         */
        public boolean onScroll(float distanceX, float distanceY) {
            boolean res = false;

            if (STATE_BOTTOM == mState || STATE_TOP == mState) {
                if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                    mOriState = mState;
                    mState = STATE_FORBIDDEN;
                } else if ((STATE_BOTTOM == mState && distanceY > 0) || (STATE_TOP == mState && distanceY < 0)) {

                    onStartSliding();

                    if (STATE_BOTTOM == mState)
                        animToTop();
                    else if (STATE_TOP == mState)
                        animToBottom();

                    res = true;
                }
            } else if (STATE_SCROLLING == mState) {
                res = true;
            }

            return res;
        }

        /**
         * Returns true at BOTTOM when the raw touch Y lies strictly inside the day panel's span.
         * For a panel at 700 with height 500, this means Y from 701 to 1199.
         */
        public boolean dispatchEvent(MotionEvent e) {
            int y = (int) e.getRawY();
            int[] loc = new int[2];
            mRlDaySchedules.getLocationInWindow(loc);
            int dayY = loc[1];
            if (STATE_BOTTOM == mState && (y > dayY && y < dayY + mRlDaySchedules.getHeight())) {
                return true;
            }
            return false;
        }

        /**
         * Measures both animation targets from the current layout. Example: pager top at 200,
         * selected cell top at 440 with height 80, day panel top at 700, nothing scrolled. Then
         * mDateMaxDistance = 240 brings the selected row to the pager top, and mDayMaxDistance =
         * 700 - (200 + 80) = 420 puts the panel right under that row. With no selected cell, the
         * previous targets are kept.
         */
        private void onStartSliding() {
            // Paging stays on until the TOP animation ends.
            mCalenderPager.setCanScroll(true);

            int[] loc = new int[2];
            mRlDaySchedules.getLocationInWindow(loc);
            int dayY = loc[1];
            View sel = mDateAdapter.getSelectedView();
            clearListChildPressState(mListDayThings);
            if (sel != null) {
                sel.getLocationInWindow(loc);
                int selectedY = loc[1];
                mCalenderPager.getLocationInWindow(loc);
                mDateScrollDis = mCalenderPager.getScrollY();
                mStartDateScroll = mDateScrollDis;
                mDateMaxDistance = selectedY - loc[1] + (int) mDateScrollDis;
                mDateMinDistance = 0;
                mDayScrollDis = mRlScrollRoot.getScrollY();
                mStartDayScroll = mDayScrollDis;
                mDayMaxDistance = (dayY - (loc[1] + sel.getHeight())) + (int) mDayScrollDis;
                mDayMinDistance = 0;
            }
        }

        /**
         * An upward fling (negative velocityY) goes to TOP; a downward or zero one goes to BOTTOM.
         * The targets are measured first unless the state is already SCROLLING.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean res = false;
            if (STATE_SCROLLING == mState || STATE_TOP == mState || STATE_BOTTOM == mState) {
                if (STATE_SCROLLING != mState) {
                    onStartSliding();
                }
                if (velocityY < 0)
                    animToTop();
                else
                    animToBottom();
                mState = STATE_SCROLL_FINISHED;
                res = true;
            }
            return res;
        }

        /**
         * Starts both animations toward the TOP targets. The pager's end listener sets TOP and
         * turns paging off through setCanScroll(false).
         */
        private void animToTop() {
            if (mCalenderPagerAnimation == null)
                mCalenderPagerAnimation = new SmoothScrollAnimation();
            mCalenderPagerAnimation.initAnimationArgus(mCalenderPager, mCalenderPager.getScrollX(), mDateMaxDistance,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mState = STATE_TOP;
                            mCalenderPager.setCanScroll(false);
                        }
                    });
            mCalenderPagerAnimation.startAnimation();

            if (mRlScrollRootAnimation == null) {
                mRlScrollRootAnimation = new SmoothScrollAnimation();
            }
            // The state is ANIM from here until the pager animation's end listener replaces it.
            mState = STATE_ANIM;
            mAnimed = true;
            mRlScrollRootAnimation.initAnimationArgus(mRlScrollRoot, 0, mDayMaxDistance, null);
            mRlScrollRootAnimation.startAnimation();
        }

        /**
         * Mirror of animToTop toward the 0 offsets. Its end listener sets BOTTOM and turns paging
         * back on.
         */
        private void animToBottom() {
            if (mCalenderPagerAnimation == null)
                mCalenderPagerAnimation = new SmoothScrollAnimation();
            mCalenderPagerAnimation.initAnimationArgus(mCalenderPager, mCalenderPager.getScrollX(), mDateMinDistance,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mState = STATE_BOTTOM;
                            mCalenderPager.setCanScroll(true);
                        }
                    });
            mCalenderPagerAnimation.startAnimation();

            if (mRlScrollRootAnimation == null) {
                mRlScrollRootAnimation = new SmoothScrollAnimation();
            }
            mAnimed = true;
            mState = STATE_ANIM;

            mRlScrollRootAnimation.initAnimationArgus(mRlScrollRoot, 0, mDayMinDistance, null);
            mRlScrollRootAnimation.startAnimation();
        }
    }

    /**
     * Shows the followed events first and then the other list; a null list counts as empty. For
     * example, 3 followed and 2 others give 5 rows, and row 4 is the second of the others.
     */
    private class EventListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<EventBean> mFollowedList;
        private ArrayList<EventBean> mUnfollowedList;
        /**
         * Seven panel backgrounds, indexed by ScheduleTagFilter.getResPosByType of the event type.
         */
        private int[] mResRoot;

        public EventListAdapter(Context context, ArrayList<EventBean> data) {
            this.context = context;
            this.mFollowedList = data;
            mResRoot = new int[]{R.drawable.bg_schedule_day_red, R.drawable.bg_schedule_day_yellow,
                    R.drawable.bg_schedule_day_green, R.drawable.bg_schedule_day_blue,
                    R.drawable.bg_schedule_day_pupper, R.drawable.bg_schedule_day_blueness,
                    R.drawable.bg_schedule_day_magenta
            };
        }

        /**
         * Keeps the list object itself, so later changes to it show on the next refresh.
         */
        public void setFollowedList(ArrayList<EventBean> list) {
            this.mFollowedList = list;
            notifyDataSetChanged();
        }

        public void setUnfollowedList(ArrayList<EventBean> unList) {
            this.mUnfollowedList = unList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (mFollowedList != null) {
                count += mFollowedList.size();
            }
            if (mUnfollowedList != null) {
                count += mUnfollowedList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            int fsize = 0;
            if (mFollowedList != null) {
                fsize = mFollowedList.size();
            }
            EventBean bean;
            if (position < fsize) {
                bean = mFollowedList.get(position);
            } else {
                bean = mUnfollowedList.get(position - fsize);
            }
            return bean;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_day_things, null);
                holder = new ViewHolder();
                holder.eventPanel = convertView.findViewById(R.id.rl_event_pannel);

                holder.icon = (ImageView) convertView
                        .findViewById(R.id.iv_event_thumb);
                holder.title = (TextView) convertView.findViewById(R.id.tv_event_title);
                holder.desc = (TextView) convertView.findViewById(R.id.tv_event_subtitle);
                holder.eventStatus = (TextView) convertView.findViewById(R.id.tv_event_status);
                holder.eventChapter = (TextView) convertView.findViewById(R.id.tv_event_chapter);
                holder.hotSize = (TextView) convertView.findViewById(R.id.tv_hot_size);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Same followed-then-others split as getItem.
            int fsize = 0;
            if (mFollowedList != null) {
                fsize = mFollowedList.size();
            }
            EventBean bean;
            if (position < fsize) {
                bean = mFollowedList.get(position);
            } else {
                bean = mUnfollowedList.get(position - fsize);
            }
            if (bean.icon != null) {
                bean.icon.loadEvent(holder.icon);
            }
            holder.title.setText(bean.title);
            holder.desc.setText(bean.brief);
            holder.hotSize.setText(bean.hot_size + "");
            // chapter_num -1 marks an event without chapters, which shows its duration instead of
            // a chapter count.
            if (bean.chapter_num != -1) {
                holder.eventChapter.setVisibility(View.VISIBLE);
                holder.eventChapter.setText(bean.chapter_num + "话"); //更新到第几话
                // Events with chapters show an ended label or an updated-to label next to the
                // chapter count.
                if (bean.isEnd()) {
                    holder.eventStatus.setText(R.string.a_label_end_event);
                } else {
                    holder.eventStatus.setText(R.string.a_label_update_to);
                }
            } else {
                holder.eventChapter.setVisibility(View.GONE);
                holder.eventStatus.setText(StringUtils.getEventDuration(bean.start, bean.end));
            }

            // The event type picks one of the seven backgrounds.
            int resPos = ScheduleTagFilter.getResPosByType(bean.type_name);
            holder.eventPanel.setBackgroundResource(mResRoot[resPos]);
            return convertView;
        }

        /**
         * Row views, looked up once per inflated row and kept in the row's tag.
         */
        class ViewHolder {
            public View eventPanel;
            public ImageView icon;
            public TextView title;
            public TextView desc;
            public TextView eventStatus;
            public TextView eventChapter;
            public TextView hotSize;
        }

        /**
         * 点击关注事件
         */
        private View.OnClickListener mFollowListener = new View.OnClickListener() {

            // Toggles follow on the event stored in the clicked view's tag, once the login check
            // passes. On success it updates the view's selected state, the event's relation and
            // its stored copy.
            @Override
            public void onClick(View v) {
                if (DialogUtils.checkLoginAndShowDlg(mActivity)) {
                    if (v.getTag() != null) {
                        final EventBean eventBean = (EventBean) v.getTag();
                        final TextView subTv = (TextView) v;
                        // relation holds a ClubBean.Relation ordinal. Anything but FOLLOWER sends
                        // a follow request; FOLLOWER sends an unfollow request.
                        if (eventBean.relation != ClubBean.Relation.FOLLOWER.ordinal()) {
                            OtakuCommand.followEventV2(context, eventBean.uuid, new PgDlgReqHandler(context, null) {
                                @Override
                                public void onSuccess(String userfulData) {
                                    subTv.setSelected(true);
                                    eventBean.relation = ClubBean.Relation.FOLLOWER.ordinal();
                                    eventBean.writeToDB(getActivity(), false);
                                }

                                @Override
                                public void onFail(String error_id) {
                                    if (!ErrorCode.showErrorMsgByCode(mActivity, error_id)) {
                                        ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
                                    }

                                }
                            });
                        } else {
                            OtakuCommand.cancelFollowEventV2(context, eventBean.uuid, new PgDlgReqHandler(context, null) {
                                @Override
                                public void onSuccess(String userfulData) {
                                    subTv.setSelected(false);
                                    eventBean.relation = ClubBean.Relation.NONE.ordinal();
                                    eventBean.writeToDB(getActivity(), false);
                                }

                                @Override
                                public void onFail(String error_id) {
                                    if (!ErrorCode.showErrorMsgByCode(mActivity, error_id)) {
                                        ViewUtils.showToast(mActivity, R.string.a_msg_cancel_follow_event_fail);
                                    }

                                }
                            });
                        }
                    }
                }
            }
        };

    }

    @Override
    public int getType() {
        return TYPE_CALENDAR;
    }

    /**
     * Reloads the current page's month each time this screen is switched to.
     */
    @Override
    public void onSwitchToThis() {
        //可在此处检查是否有新信息进行刷新
        loadDate(mDateAdapter.mAdapters[mCalenderPager.getCurrentItem() % DateAdapter.VIEW_LENGTH]);
    }

    @Override
    public void onHideThis() {

    }

    @Override
    public boolean onBackPressed() {

        // The back press is not handled here.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the schedule button is registered with this listener, and it opens
        // ScheduleActivity.
        switch (v.getId()) {
            case R.id.iv_enter_schedule: //添加事件
                IntentUtils.go2NormalActivity(getActivity(), ScheduleActivity.class);
                break;
            default:
                break;
        }
    }
}
