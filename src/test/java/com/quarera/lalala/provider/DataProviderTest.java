/*
 * Exercises the local database end to end: JSON is handed to each bean's reader, which stores the
 * rows, and the bean's readFromDB reads them back through the provider. Some tests log in with
 * AccountHelper.onSuccessLogin before storing, because a club's stored relation and a person's
 * visibility are checked against the account logged in at the time. Rows frozen in the JSON, or
 * frozen later through DbServerDataUtils, read back as null. Inner objects such as a creator, icon
 * or images may be absent, and the rows are still stored and readable.
 */
package com.quarera.lalala.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The local database as the app uses it: server JSON parsed by the beans, stored through
 * DataProvider and read back, with the provider's frozen and account filters.
 */
@RunWith(AppTestRunner.class)
public class DataProviderTest {
    /**
     * Four clubs for a login as u1. c1 is created by u1 and has every field filled in, c2 and c3
     * belong to u9 and differ only in mark_status, and c4 is marked but frozen. One array
     * therefore covers the creator, follower, unrelated and frozen cases.
     */
    private static final String CLUBS = "["
            + "{'id':'c1','name':'萌系社团','desc':'d','type':'OFFICE','type_role':'PUBLIC','tags':['动画','漫画'],"
            + "'icon':{'name':'i1.jpg','w':90,'h':90},'list_bg':{'name':'bg1.jpg','w':720,'h':268},"
            + "'create_user':'u1','mark_status':'N','mark_sum':7,'doc_sum':12,'version':1},"
            + "{'id':'c2','name':'关注的','create_user':'u9','mark_status':'Y','version':1},"
            + "{'id':'c3','name':'路过的','create_user':'u9','mark_status':'N','version':1},"
            + "{'id':'c4','name':'封禁的','create_user':'u9','mark_status':'Y','frozen_status':'Y','version':1}]";

    /**
     * The Robolectric application context; every bean reader and the content resolver query go
     * through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void clubsAreStoredWithTheirRelationToTheAccount() {
        // The account must exist before the clubs are stored, since c1's create_user u1 and c2's
        // mark_status are turned into a relation to this login.
        AccountHelper.onSuccessLogin(ctx, "t", "u1", "{}");
        // The parser returns all four rows, frozen c4 included; the frozen filter acts only when
        // reading from the database.
        assertEquals(4, ClubBean.readFromJsonList(ctx, CLUBS).size());

        ClubBean c1 = ClubBean.readFromDB(ctx, "c1");
        // JSON names and bean fields differ: name becomes title, tags becomes tag, list_bg's h
        // becomes height, icon's name becomes uuid, mark_sum becomes follower_num and doc_sum
        // becomes doc_num.
        assertEquals("萌系社团", c1.title);
        assertArrayEquals(new String[]{"动画", "漫画"}, c1.tag);
        // 'type':'OFFICE' is the only type value in the data, and it is what this check reads.
        assertTrue(c1.isOfficalClub());
        assertEquals(268, c1.list_bg.height);
        assertEquals("i1.jpg", c1.icon.uuid);
        assertEquals(7, c1.follower_num);
        assertEquals(12, c1.doc_num);
        assertEquals(ClubBean.Relation.CREATOR.ordinal(), c1.relation);
        // c2 was created by u9 but has mark_status Y, so it is stored as FOLLOWER; u1's own c1 is
        // CREATOR.
        assertEquals(ClubBean.Relation.FOLLOWER.ordinal(), ClubBean.readFromDB(ctx, "c2").relation);
        assertTrue(DbServerDataUtils.hasCreatedClubs(ctx));
        // frozen rows are left out by the provider
        assertNull(ClubBean.readFromDB(ctx, "c4"));
        // Only clubs tied to u1 are keys: c1 as creator and c2 as follower. c3 has mark_status N,
        // and c4 is left out although it is marked, because it is frozen.
        assertEquals(new HashSet<>(Arrays.asList("c1", "c2")),
                DbServerDataUtils.getMyClubLocalDocNums(ctx).keySet());
    }

    @Test
    public void deletedDocLeavesTheLists() {
        // create_user is a nested object here, images is an array of two sizes and tag_list
        // carries the doc's tags, so the flattening of all three into the bean is checked.
        DocBean.readFromJsonList(ctx, "[{'id':'d1','name':'标题','club_id':'c1','content':'正文',"
                + "'create_time':'2015-06-01 10:00:00','images':[{'name':'a.jpg','w':640,'h':480},{'name':'b.gif','w':10,'h':20}],"
                + "'tag_list':[{'tag_id':'t1','tag_name':'萌','plus_num':3,'plus_flag':'Y','doc_id':'d1'}],"
                + "'create_user':{'id':'u2','nickname':'小明','icon':{'name':'av.jpg','w':100,'h':100},"
                + "'level':{'value':3,'color':'#33CCCC'}},'frozen_status':'N','version':1}]");

        DocBean doc = DocBean.readFromDB(ctx, "d1");
        assertEquals("小明", doc.creator_nick_name);
        // The images keep their array order: index 0 is a.jpg with h 480 and index 1 is b.gif.
        assertEquals(2, doc.icon.size());
        assertEquals(480, doc.icon.get(0).height);
        assertTrue(doc.icon.get(1).isGif());
        assertEquals("萌", doc.doc_tags.get(0).tag_name);
        assertEquals(3, doc.doc_tags.get(0).plus_num);
        // The tag's plus_flag 'Y' reads back as true.
        assertTrue(doc.doc_tags.get(0).plus_flag);

        // The row was stored with frozen_status N; freezing it afterwards is enough for readFromDB
        // to return null.
        DbServerDataUtils.frozenDoc(ctx, "d1");
        assertNull(DocBean.readFromDB(ctx, "d1"));
    }

    @Test
    public void rowsMissingAnInnerObjectAreStillStored() {
        // d2 has no creator or images at all, and d3 has a creator without icon or level, which
        // tests both kinds of missing inner object.
        DocBean.readFromJsonList(ctx, "[{'id':'d2','club_id':'c1','content':'无名氏','version':1},"
                + "{'id':'d3','club_id':'c1','content':'没头像','create_user':{'id':'u2','nickname':'小明'},'nice_sum':4,'version':1}]");
        assertEquals("无名氏", DocBean.readFromDB(ctx, "d2").content);
        DocBean d3 = DocBean.readFromDB(ctx, "d3");
        assertEquals("小明", d3.creator_nick_name);
        // nice_sum is stored as gift_num, so 4 in the JSON reads back as 4.
        assertEquals(4, d3.gift_num);

        // The comment names a user_from but no replied-to user, so reply_person stays null; its
        // doc_id is stored as post_id.
        DocCommentBean.readFromJsonList(ctx, "[{'id':'m1','content':'沙发','doc_id':'d3',"
                + "'user_from':{'id':'u2','nickname':'小明'},'create_time':'2015-06-01 10:00:00'}]");
        DocCommentBean m1 = DocCommentBean.readFromDB(ctx, "m1");
        assertEquals("d3", m1.post_id);
        assertNull(m1.reply_person);

        // An event with no icon object must still be stored and found by its id.
        EventBean.readFromJsonList(ctx, "[{'id':'e9','name':'无图活动','begin_time':'2015-06-01 10:00:00','version':1}]");
        assertEquals("无图活动", EventBean.readFromDB(ctx, "e9").title);
    }

    @Test
    public void thePostByUuidAddressReadsPosts() {
        // Queries the uuid address of Acg.Doc with no projection, selection or order. Only the
        // column names are checked, so the check holds even on an empty table.
        Cursor c = ctx.getContentResolver().query(Acg.Doc.CONTENT_UUID, null, null, null, null);
        assertTrue(Arrays.asList(c.getColumnNames()).contains("title"));
        c.close();
    }

    @Test
    public void rowsOfAnotherAccountAreHidden() {
        // g1 is written before any login in this test; the last assertion shows it is still
        // readable after the account changes to u2.
        new PersonBean().readFromJsonContent(ctx, "{'id':'g1','nickname':'游客看到的'}");
        AccountHelper.onSuccessLogin(ctx, "t", "u1", "{}");
        // u1's own profile, written while u1 is logged in; '#FF6699' and the birthday text are
        // parsed into typed fields.
        new PersonBean().readFromJsonContent(ctx, "{'id':'u1','nickname':'我','sex':'F','birthday':'1995-03-04',"
                + "'icon':{'name':'me.png','w':120,'h':120},'level':{'value':5,'color':'#FF6699'},'award_status':'Y'}");

        PersonBean me = PersonBean.readFromDB(ctx, "u1");
        assertEquals("我", me.name);
        assertEquals(5, me.level);
        // The color text '#FF6699' reads back as the int 0xFFFF6699, the same color with full
        // alpha.
        assertEquals(0xFFFF6699, me.level_color);
        assertEquals(120, me.icon.width);
        // The birthday is kept as a date value, and StringUtils.toServerDateString formats it back
        // to the exact text that was sent.
        assertEquals("1995-03-04", StringUtils.toServerDateString(me.birthday));

        // After switching to u2, u1's row is hidden, but g1, written before any login, stays
        // visible.
        AccountHelper.onSuccessLogin(ctx, "t", "u2", "{}");
        assertNull(PersonBean.readFromDB(ctx, "u1"));
        assertNotNull(PersonBean.readFromDB(ctx, "g1"));
    }
}
