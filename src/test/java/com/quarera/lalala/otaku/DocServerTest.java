package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.DocTagBean;
import com.quarera.lalala.data.FileBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * Posts, likes, tags and comments through ClubTask, OtakuQuery and OtakuCommand against the
 * server replacement.
 */
@RunWith(AppTestRunner.class)
public class DocServerTest {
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

    private DocCommentBean comment(String docId, String text, String replyTo) throws Exception {
        DocCommentBean c = new DocCommentBean();
        c.post_id = docId;
        c.club_id = "c2";
        c.content = text;
        c.reply_to = replyTo;
        Reply r = new Reply();
        OtakuCommand.createComment(ctx, c, r);
        c.uuid = r.await();
        return c;
    }

    @Test
    public void postLikeTagCommentAndDelete() throws Exception {
        TestServer.logIn(ctx, "13800000002");
        File pic = new File(ctx.getCacheDir(), "pic.png");
        assertTrue(OtakuResource.downloadFile(base + "cdn/seed/post_1.png", pic.getPath()));
        DocBean doc = new DocBean();
        doc.club_id = "c2";
        doc.content = "测试帖子";
        doc.icon = new ArrayList<>();
        doc.icon.add(new FileBean());
        doc.icon.get(0).path = pic.getPath();
        Reply created = new Reply();
        ClubTask.createDoc(ctx, doc, created);
        String id = created.await();

        Reply list = new Reply();
        OtakuQuery.requestClubDocListV2(ctx, 0, "c2", list);
        ArrayList<DocBean> docs = DocBean.readFromJsonList(ctx, list.await());
        assertEquals("d4", docs.get(0).uuid);
        assertEquals(id, docs.get(1).uuid);
        assertEquals(360, docs.get(1).icon.get(0).height);

        Reply like = new Reply();
        OtakuCommand.likeDoc(ctx, id, "c2", 1, like);
        like.await();
        Reply likes = new Reply();
        OtakuQuery.requestDocGiftNum(ctx, id, likes);
        assertEquals("1", likes.await());

        Reply tag = new Reply();
        OtakuCommand.createDocTag(ctx, id, "好图", tag);
        String tagId = tag.await();
        Reply tags = new Reply();
        OtakuQuery.requestDocTags(ctx, id, tags);
        DocTagBean t = DocTagBean.readFromJsonString(tags.await()).get(0);
        assertEquals(tagId, t.uuid);
        assertEquals(1, t.plus_num);
        assertTrue(t.plus_flag);

        comment(id, "沙发", null);
        DocCommentBean gone = comment(id, "删掉", null);
        comment(id, "回复小樱", "u1");
        Reply del = new Reply();
        OtakuCommand.deleteComment(ctx, gone.uuid, del);
        del.await();
        Reply comments = new Reply();
        OtakuQuery.requestDocCommentsV2(ctx, id, 0, comments);
        ArrayList<DocCommentBean> read = DocCommentBean.readFromJsonList(ctx, comments.await());
        assertEquals(2, read.size());
        assertEquals("沙发", read.get(0).content);
        assertEquals("小樱", read.get(1).reply_person.name);

        Reply delete = new Reply();
        OtakuCommand.deleteDoc(ctx, id, delete);
        delete.await();
        Reply load = new Reply();
        OtakuQuery.requestDocDetails(ctx, id, load);
        load.awaitError("ERR_QUERY_NOT_FOUND");
    }
}
