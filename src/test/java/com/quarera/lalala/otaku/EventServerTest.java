/*
 * Logs a seed user in, cancels that user's follow of event e1 through OtakuCommand, and waits for
 * the reply. It then queries today's events the way a guest would and checks two things: e1 is
 * among the returned entries, and the row stored for e1 now holds the NONE relation.
 */
package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Unfollowing an event through OtakuCommand against the server replacement, which no screen test
 * reaches: the day's other events list it again and its stored row loses the follow.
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

    @Test
    public void unfollowingPutsTheEventBackAmongTheOthers() throws Exception {
        TestServer.logIn(ctx, "13800000001");
        Reply unfollow = new Reply();
        OtakuCommand.cancelFollowEventV2(ctx, "e1", unfollow);
        unfollow.await();
        // The list query takes a start date and an end date in the server's format. Passing today
        // for both limits the reply to one day's events.
        String today = StringUtils.toServerDateString(System.currentTimeMillis());
        Reply others = new Reply();
        OtakuQuery.requestNotLoginEventList(ctx, 0, today, today, others);
        boolean listed = false;
        // The OR-assignment keeps listed true once any entry matches, so e1 may appear anywhere in
        // the reply.
        for (EventBean e : EventBean.readFromJsonList(ctx, others.await())) {
            listed |= e.uuid.equals("e1");
        }
        assertTrue(listed);
        // relation is stored as an int, the ordinal of ClubBean.Relation, so the comparison uses
        // NONE.ordinal().
        assertEquals(ClubBean.Relation.NONE.ordinal(), EventBean.readFromDB(ctx, "e1").relation);
    }
}
