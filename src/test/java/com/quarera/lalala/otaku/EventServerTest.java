package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.ChapterBean;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The schedule's queries and follow commands through OtakuQuery and OtakuCommand against the
 * server replacement.
 */
@RunWith(AppTestRunner.class)
public class EventServerTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private ArrayList<String> ids(Reply r) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (EventBean e : EventBean.readFromJsonList(ctx, r.await())) {
            ids.add(e.uuid);
        }
        return ids;
    }

    @Test
    public void typedListsFollowAndTheDayOfTheCalendar() throws Exception {
        TestServer.logIn(ctx, "13800000002");
        for (int type = 0; type < 7; type++) {
            Reply typed = new Reply();
            OtakuQuery.requestTypedSchedule(ctx, 0, type, typed);
            ArrayList<EventBean> events = EventBean.readFromJsonList(ctx, typed.await());
            assertFalse(events.isEmpty());
            for (EventBean e : events) {
                assertFalse(e.title, e.isEnd());
            }
        }
        Reply recommended = new Reply();
        OtakuQuery.requestTypedRecommandSchedule(ctx, 1, recommended);
        assertEquals("[e4]", ids(recommended).toString());

        Reply follow = new Reply();
        OtakuCommand.followEventV2(ctx, "e1", follow);
        follow.await();
        Reply mine = new Reply();
        OtakuQuery.requestMyScheduleV2(ctx, 0, mine);
        assertEquals("[e4, e1, e9]", ids(mine).toString());
        assertEquals(ClubBean.Relation.FOLLOWER.ordinal(), EventBean.readFromDB(ctx, "e1").relation);
        String today = StringUtils.toServerDateString(System.currentTimeMillis());
        Reply day = new Reply();
        OtakuQuery.requestEventFollowListV2(ctx, 0, today, today, day);
        assertEquals("[e4, e1]", ids(day).toString());

        Reply unfollow = new Reply();
        OtakuCommand.cancelFollowEventV2(ctx, "e1", unfollow);
        unfollow.await();
        Reply others = new Reply();
        OtakuQuery.requestNotLoginEventList(ctx, 0, today, today, others);
        assertTrue(ids(others).contains("e1"));
        assertEquals(ClubBean.Relation.NONE.ordinal(), EventBean.readFromDB(ctx, "e1").relation);

        Reply chapters = new Reply();
        OtakuQuery.requestChapter(ctx, "e4", chapters);
        ArrayList<ChapterBean> list = ChapterBean.readFromJsonList(chapters.await());
        assertEquals(3, list.size());
        assertTrue(list.get(0).hasUrl());
    }
}
