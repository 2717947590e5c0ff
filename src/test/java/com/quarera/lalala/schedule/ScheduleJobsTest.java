/*
 * Runs the schedule screens against TestServer, which each test starts before it runs and stops
 * after it ends, logging in by mobile number to pick a seeded user. Data arrives from the server
 * asynchronously, so after each action the tests wait with TestServer.idleUntil until a list,
 * header or toast reaches the expected state. Helpers collect the event uuids an adapter shows,
 * tap the row of an event, and search the view tree with a predicate. The tests cover the calendar
 * tab, following an event, the place filter, the list adapter's rows, an event's detail and
 * comments, an event opened as a local row, and the daily reminder service.
 */
package com.quarera.lalala.schedule;

import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.started;
import static com.quarera.lalala.TestServer.text;
import static com.quarera.lalala.TestServer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.LocalEventActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.ScheduleActivity;
import com.quarera.lalala.ScheduleDetailActivity;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.adapter.ScheduleListAdapter;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.service.NotificationService;
import com.quarera.view.MoePullToRefreshListView;
import com.quarera.view.calendar.CalendarAdapter;
import com.quarera.view.calendar.MiCalenderFragment;
import com.quarera.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The schedule jobs through the screens against the server replacement's seeded events: the
 * calendar tab's day, following into "我的", the tag filter, an event's detail, an event without a
 * page, and the daily reminder. u1 follows e1, e4, e7 (e7 starts today), u3 follows nothing.
 */
@RunWith(AppTestRunner.class)
public class ScheduleJobsTest {
    /**
     * Mobile numbers that TestServer.logIn uses to sign in as the seeded users.
     */
    private static final String U1 = "13800000001", U3 = "13800000003";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The server is started anew for each test and stopped in tearDown.
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** The uuids of the events a list shows, the recommended grid row's included. */
    private static List<String> shown(AdapterView<?> list) {
        List<String> ids = new ArrayList<>();
        Adapter a = list.getAdapter();
        // The a != null guard makes a list without an adapter yield an empty result instead of
        // throwing.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // A recommended row's item is a List of events, while a plain row's item is one
            // object, which is wrapped so both are walked alike. Non-EventBean items are skipped,
            // so an item holding [r1, r2] followed by an item n1 gives r1, r2, n1.
            for (Object e : o instanceof List ? (List<?>) o : Arrays.asList(o)) {
                if (e instanceof EventBean) {
                    ids.add(((EventBean) e).uuid);
                }
            }
        }
        return ids;
    }

    /** The event lists of the schedule's pages now in the pager. */
    private static List<List<String>> pages(Activity schedule) {
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.pager_schedules);
        List<List<String>> pages = new ArrayList<>();
        // Only the pages the pager has built as children are read, in child order, which need not
        // be the order of the tabs.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(R.id.list);
            // The page's list is a pull-to-refresh wrapper; getRefreshableView gives the inner
            // AdapterView whose adapter holds the events.
            pages.add(shown(((MoePullToRefreshListView) list).getRefreshableView()));
        }
        return pages;
    }

    /** Taps the row of a list that shows that event. */
    private static void tapRow(AdapterView<?> list, String uuid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof EventBean && uuid.equals(((EventBean) o).uuid)) {
                // getChildAt counts only the rows laid out on screen, so the adapter position is
                // shifted by the first visible position; i is passed as both position and id.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Fails loudly when the event is absent instead of tapping nothing.
        throw new AssertionError("no row " + uuid);
    }

    /** The first view under root that passes the test. */
    private static View find(View root, Predicate<View> test) {
        // Depth-first, in pre-order: the root is tested before its children, and children are
        // tested in index order.
        if (test.test(root)) {
            return root;
        }
        // For a view that is not a ViewGroup the loop never runs and the search returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Logs in, opens the app and taps the calendar tab; waits for today's list. */
    private ListView calendarToday(String mobile, String... expected) throws Exception {
        TestServer.logIn(ctx, mobile);
        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        main.findViewById(R.id.tv_bottom_schedule).performClick();
        // Runs the tab's fragment transaction now, so the calendar's views exist before they are
        // looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        ListView day = (ListView) main.findViewById(R.id.list_day_things);
        // Waits for exactly these uuids in exactly this order, not just for them to be present.
        TestServer.idleUntil(() -> shown(day).equals(Arrays.asList(expected)));
        return day;
    }

    private ScheduleActivity scheduleWith(String... firstPage) throws Exception {
        ScheduleActivity schedule = open(ScheduleActivity.class, new Intent(ctx, ScheduleActivity.class));
        // Uses contains because the expected list may be on any built page, not only on the first
        // child.
        TestServer.idleUntil(() -> pages(schedule).contains(Arrays.asList(firstPage)));
        return schedule;
    }

    @Test
    public void theCalendarListsTheDaysFollowedEventsFirstAndMarksTheDay() throws Exception {
        // u1 follows e1, e4 and e7, and these come ahead of the unfollowed e11 in today's list.
        ListView day = calendarToday(U1, "e4", "e1", "e7", "e11");
        GridView month = (GridView) day.getRootView().findViewById(R.id.gv_calendar);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today's day of the month must be among the days the calendar adapter marks as having
        // events.
        assertTrue(((CalendarAdapter) month.getAdapter()).containEventDay(today));
    }

    /** The calendar's month header for the month that many months after this one. */
    private static String monthHeader(int months) {
        Calendar c = Calendar.getInstance();
        // The calendar starts from day 1 so the day is valid in every month reached by the add.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        // Calendar.MONTH counts from 0, so one is added; the header is the year, 年, the month
        // number, 月 and a tab character.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月\t";
    }

    @Test
    public void theCalendarRebuiltOnALaterMonthShowsItAndPagesOn() throws Exception {
        // The day list's context is the main activity that hosts the calendar fragment.
        FragmentActivity main = (FragmentActivity) calendarToday(U1, "e4", "e1", "e7", "e11").getContext();
        ((ViewPager) main.findViewById(R.id.pager_calender)).setCurrentItem(18, false);
        // The tab's view is built again, as when its host detaches and re-attaches it: the pager
        // comes back on page 18, a month without today, so no day is selected there.
        FragmentManager fm = main.getSupportFragmentManager();
        // Keeps the last MiCalenderFragment among the manager's fragments.
        Fragment calendar = null;
        for (Fragment f : fm.getFragments()) {
            calendar = f instanceof MiCalenderFragment ? f : calendar;
        }
        // Detaching and re-attaching with commitNow destroys and rebuilds the fragment's view
        // synchronously, while the pager was left on page 18.
        fm.beginTransaction().detach(calendar).commitNow();
        fm.beginTransaction().attach(calendar).commitNow();
        // After the rebuild, the header must show the month 18 months ahead, even though no day is
        // selected there.
        TestServer.idleUntil(() -> monthHeader(18).equals(text(main, R.id.tv_current_month)));
        ((ViewPager) main.findViewById(R.id.pager_calender)).setCurrentItem(19, false);
        // Paging on from the rebuilt view must still move the header, here to month 19.
        TestServer.idleUntil(() -> monthHeader(19).equals(text(main, R.id.tv_current_month)));
    }

    @Test
    public void followingMovesAnEventIntoMine() throws Exception {
        // U3 follows nothing, so e2 can be followed and will be the only event under "我的".
        TestServer.logIn(ctx, U3);
        ScheduleActivity schedule = scheduleWith("e1", "e2");
        // Each follow button carries its row's EventBean as its tag, which picks e2's button out
        // of all the pages' buttons.
        find(schedule.getWindow().getDecorView(), v -> v.getId() == R.id.view_add_to_schedule
                && v.getTag() instanceof EventBean && "e2".equals(((EventBean) v.getTag()).uuid)).performClick();
        // The follow-success toast is what signals that the server accepted the follow.
        TestServer.idleUntil(() -> ctx.getString(R.string.a_msg_follow_event_success).equals(ShadowToast.getTextOfLatestToast()));
        find(schedule.findViewById(R.id.indicator_schedule),
                v -> v instanceof TextView && "我的".equals(((TextView) v).getText().toString())).performClick();
        // The "我的" page must now list exactly e2.
        TestServer.idleUntil(() -> pages(schedule).contains(Arrays.asList("e2")));
        schedule.findViewById(R.id.iv_back).performClick();
        assertTrue(schedule.isFinishing());
    }

    @Test
    public void theFilterKeepsOnlyTheEventsOfThePickedPlace() throws Exception {
        // Nothing logs in here; the test only needs the first page's e1 and e2.
        ScheduleActivity schedule = scheduleWith("e1", "e2");
        View page = ((ViewPager) schedule.findViewById(R.id.pager_schedules)).getChildAt(0);
        // Opens the filter panel of the pager's first built child page.
        page.findViewById(R.id.tv_filter_open_handler).performClick();
        GridView places = (GridView) page.findViewById(R.id.grid_tag_location);
        places.performItemClick(places.getAdapter().getView(1, null, places), 1, 0); // 北京
        // The list is checked only after the banner is closed, and by then it must hold only e2.
        page.findViewById(R.id.tv_filter_close_banner).performClick();
        assertEquals(Arrays.asList("e2"), shown(((MoePullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView()));
    }

    @Test
    public void eachRowShowsItsOwnEventsColourAndTags() throws Exception {
        ScheduleActivity schedule = scheduleWith("e1", "e2");
        // A fresh adapter, separate from the activity's pages, fed three rows that
        // readFromJsonList also stores.
        ScheduleListAdapter adapter = new ScheduleListAdapter(schedule);
        adapter.setData(EventBean.readFromJsonList(ctx, "[{'id':'r1','name':'推荐一','type_color':'#FF6699','recommend_status':'Y',"
                + "'icon':{'name':'seed/event_1.png','w':336,'h':220}},"
                + "{'id':'r2','name':'推荐二，无图','type_color':'#33CCCC','recommend_status':'Y'},"
                + "{'id':'n1','name':'普通','types':[{'type_id':'同人展','type_name':'同人展'}]}]"));
        ListView list = new ListView(schedule);
        // r1 and r2 both have recommend_status Y and come back together as row 0, a GridView; n1
        // becomes row 1.
        GridView grid = (GridView) adapter.getView(0, null, list);
        View first = grid.getAdapter().getView(0, null, grid);
        // r2's cell, which has no icon, is built as well; the test only needs the build not to
        // fail.
        grid.getAdapter().getView(1, null, grid);
        // r1's follow label has a GradientDrawable background filled with its type_color, so
        // '#FF6699' reads back as 0xFFFF6699.
        assertEquals(0xFFFF6699, ((GradientDrawable) first.findViewById(R.id.tv_command_follow).getBackground())
                .getColor().getDefaultColor());

        View row = adapter.getView(1, null, list);
        // n1 has one type, so the first tag view shows its name and the second is hidden with
        // GONE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_event_tag1).getVisibility());
        assertEquals("同人展", text(row, R.id.tv_event_tag1));
        assertEquals(View.GONE, row.findViewById(R.id.tv_event_tag2).getVisibility());
    }

    @Test
    public void theDetailLoadsChaptersAndKeepsANewCommentUnderItsId() throws Exception {
        tapRow(calendarToday(U1, "e4", "e1", "e7", "e11"), "e4");
        // started takes the intent that the tap on e4's row launched, and open builds the detail
        // screen from it.
        ScheduleDetailActivity detail = open(ScheduleDetailActivity.class, started(ScheduleDetailActivity.class));
        // Each poll clicks the first chapter once chapters exist, until a started WebViewActivity
        // is recorded; if chapters load late, more than one poll may click.
        TestServer.idleUntil(() -> {
            View chapters = detail.findViewById(R.id.dv_chapter_root);
            if (chapters != null && ((ViewGroup) chapters).getChildCount() > 0) {
                ((ViewGroup) chapters).getChildAt(0).performClick();
            }
            Intent i = shadowOf(detail).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(WebViewActivity.class.getName());
        });

        type(detail, R.id.edt_comment_input, "周六见");
        detail.findViewById(R.id.iv_comment_send).performClick();
        ListView comments = ((MoePullToRefreshListView) detail.findViewById(R.id.list_doc_comments)).getRefreshableView();
        // A one-element array, so the lambda can assign the comment it finds.
        DocCommentBean[] mine = new DocCommentBean[1];
        TestServer.idleUntil(() -> {
            for (int i = 0; i < comments.getCount(); i++) {
                Object c = comments.getItemAtPosition(i);
                // Keeps the last matching comment on the list, if there is more than one.
                mine[0] = c instanceof DocCommentBean && "周六见".equals(((DocCommentBean) c).content) ? (DocCommentBean) c : mine[0];
            }
            return mine[0] != null;
        });
        Reply server = new Reply();
        // Fetches the comments of e4's doc, using its doc_uuid, from the server itself and blocks
        // in await for the reply.
        ClubTask.requestDocComments(ctx, EventBean.readFromDB(ctx, "e4").doc_uuid, 0, server);
        String id = null;
        for (DocCommentBean c : DocCommentBean.readFromJsonList(ctx, server.await())) {
            id = "周六见".equals(c.content) ? c.uuid : id;
        }
        // The comment shown after sending must carry the uuid the server gave it, not an id made
        // up locally.
        assertEquals(id, mine[0].uuid);
    }

    @Test
    public void anEventWithoutAPageOpensItsLocalRow() throws Exception {
        // Nothing logs in here; the first page shows e1 and e2.
        ScheduleActivity schedule = scheduleWith("e1", "e2");
        View page = ((ViewPager) schedule.findViewById(R.id.pager_schedules)).getChildAt(0);
        tapRow(((MoePullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView(), "e2");
        // Tapping e2, an event without a page, launches LocalEventActivity, which reads the
        // event's stored row.
        Activity local = open(LocalEventActivity.class, started(LocalEventActivity.class));
        assertEquals("[北京]同人展", text(local, R.id.tv_event_title));
        assertEquals("同人作品展卖会。", text(local, R.id.tv_event_brief));
        assertEquals("同人展", text(local, R.id.tv_event_tags));
        // The time text is only checked to be non-empty.
        assertTrue(text(local, R.id.tv_event_time).length() > 0);
    }

    @Test
    public void todaysFollowedEventIsRemindedOnceAndOpensTheCalendar() throws Exception {
        calendarToday(U1, "e4", "e1", "e7", "e11");
        // Opening the main screen through calendarToday started NotificationService; its start
        // intent is reused below.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        // The service is only created, not started, so the reminder query can be called directly.
        NotificationService service = Robolectric.buildService(NotificationService.class, start).create().get();
        service.queryAndNotfiyScheduleToday();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotificationService.NOTIFICATION_FLAG_SCHEDULE);
        // e7 is the only followed event starting today, so the single-event title with that
        // event's name is used.
        assertEquals(ctx.getString(R.string.a_notify_schedule_only_one, "限定手办预约"), shadowOf(n).getContentTitle().toString());
        nm.cancelAll();
        service.queryAndNotfiyScheduleToday();
        // After the notification is cleared, a second query posts nothing, so the reminder appears
        // once.
        assertEquals(0, shadowOf(nm).size());

        // Opening the notification's saved intent must land on main with the schedule tab
        // selected.
        MainActivity main = open(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertNotNull(main.findViewById(R.id.list_day_things));
        assertTrue(main.findViewById(R.id.tv_bottom_schedule).isSelected());

        // the service's three-hourly loop ends with the service
        Callable<Boolean> polling = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(NotificationService.class.getName() + "$"));
        // startCommand starts the service's repeating loop, which polling detects as a live thread
        // whose class is nested in NotificationService.
        ServiceController<NotificationService> running = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        assertTrue(polling.call());
        running.destroy();
        // Destroying the service must end that thread; the test waits until no such thread is
        // left.
        TestServer.idleUntil(() -> !polling.call());
    }
}
