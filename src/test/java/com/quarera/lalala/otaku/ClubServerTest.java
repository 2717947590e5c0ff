package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.FileBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Clubs through ClubTask, OtakuQuery and OtakuCommand against the server replacement.
 */
@RunWith(AppTestRunner.class)
public class ClubServerTest {
    private Context ctx;
    private String base;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private ClubBean find(String data, String uuid) {
        for (ClubBean c : ClubBean.readFromJsonList(ctx, data)) {
            if (c.uuid.equals(uuid)) {
                return c;
            }
        }
        throw new AssertionError(uuid + " not listed");
    }

    @Test
    public void createdClubIsListedSearchedFollowedAndEditedByItsCreatorOnly() throws Exception {
        TestServer.logIn(ctx, "13800000002");
        File icon = new File(ctx.getCacheDir(), "icon.png");
        assertTrue(OtakuResource.downloadFile(base + "cdn/seed/club_c3.png", icon.getPath()));
        ClubBean bean = new ClubBean();
        bean.title = "测试小组";
        bean.description = "用来测试";
        bean.tag = new String[]{"测试"};
        bean.icon = new FileBean();
        bean.icon.path = icon.getPath();
        Reply created = new Reply();
        ClubTask.createClub(ctx, bean, created);
        String id = created.await();

        Reply mine = new Reply();
        OtakuQuery.requestClubList(ctx, 0, mine, 2);
        ClubBean listed = find(mine.await(), id);
        assertEquals(160, listed.icon.height);
        assertEquals(ClubBean.Relation.CREATOR.ordinal(), listed.relation);
        Reply search = new Reply();
        OtakuQuery.searchClub(ctx, 0, 4, "测试", search);
        find(search.await(), id);

        Reply follow = new Reply();
        OtakuCommand.followClub(ctx, "c3", follow);
        follow.await();
        Reply marked = new Reply();
        OtakuQuery.requestClubList(ctx, 0, marked, 3);
        ClubBean c3 = find(marked.await(), "c3");
        assertEquals(ClubBean.Relation.FOLLOWER.ordinal(), c3.relation);
        assertEquals(2, c3.follower_num);

        Reply edit = new Reply();
        OtakuCommand.modifyClubAll(ctx, id, "新名字", "新简介", new String[]{"改"}, edit);
        edit.await();
        Reply load = new Reply();
        OtakuQuery.requestClubData(ctx, id, load);
        assertTrue(load.await().contains("新名字"));
        Reply denied = new Reply();
        OtakuCommand.modifyClubAll(ctx, "c1", "抢来的", "", new String[0], denied);
        denied.awaitError("ERR_PERMISSION_DENIED");
    }
}
