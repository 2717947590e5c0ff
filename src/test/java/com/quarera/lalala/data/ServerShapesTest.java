package com.quarera.lalala.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.otaku.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The server's shapes and error codes as the class tab, the schedule and the failure toasts
 * read them.
 */
@RunWith(AppTestRunner.class)
public class ServerShapesTest {

    @Test
    public void topBannerItemsCarryImageAndTarget() {
        ArrayList<TopAdBean> ads = TopAdBean.readFromJsonList("[{'id':'a1','image':{'name':'ad.jpg','w':720,'h':300},"
                + "'target_id':'e1','target_type':'EVENT','target_name':'漫展'},{'id':'a2','target_type':'CLUB'}]");
        assertEquals(2, ads.size());
        assertEquals(ClassBean.TYPE_EVENT, ads.get(0).target_type);
        assertEquals("e1", ads.get(0).target_id);
        assertEquals(300, ads.get(0).image.height);
    }

    @Test
    public void eventKeepsIconAndFollowStateInTheDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        EventBean.readFromJsonList(ctx, "[{'id':'e1','name':'漫展','type':'活动','type_color':'#FF6699',"
                + "'icon':{'name':'ev.jpg','w':200,'h':150},'begin_time':'2015-06-01 10:00:00','chapter_num':-1,"
                + "'mark_status':'Y','types':[{'type_id':'活动','type_name':'活动'}],'version':2}]");

        EventBean event = EventBean.readFromDB(ctx, "e1");
        assertEquals(150, event.icon.height);
        assertEquals("ev.jpg", event.icon.uuid);
        assertEquals(ClubBean.Relation.FOLLOWER.ordinal(), event.relation);
    }

    @Test
    public void knownErrorCodeShowsItsMessageOthersAreLeftToTheCaller() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the caller shows its own "no nice left" message for this one
        assertFalse(ErrorCode.showErrorMsgByCode(ctx, "ERR_DOMAIN_CLUB_DOC_NICE_EMPTY_NICE"));
        assertNull(ShadowToast.getTextOfLatestToast());

        assertTrue(ErrorCode.showErrorMsgByCode(ctx, "ERR_ID_PASSWORD_WRONG"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }
}
