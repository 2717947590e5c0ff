/*
 * Drives DocDetailActivity and the screens it opens through clicks, menus and popups. Each test
 * checks both what the screen shows and what the TestServer returns for the same post. Each test
 * begins with Screens.start, which starts the server and optionally logs in, and tearDown stops
 * the server. openDoc waits until the like count view exists and the comment list holds the
 * expected rows, so later clicks act on a loaded screen. The static helpers find a comment's row
 * by its text, open its popup, send input, and query the server directly through a Reply.
 */
package com.quarera.lalala.post;

import static com.quarera.lalala.TestServer.await;
import static com.quarera.lalala.TestServer.follow;
import static com.quarera.lalala.TestServer.next;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.pick;
import static com.quarera.lalala.TestServer.popup;
import static com.quarera.lalala.TestServer.type;
import static com.quarera.lalala.post.Screens.ctx;
import static com.quarera.lalala.post.Screens.openMenu;
import static com.quarera.lalala.post.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.FriendsMainActivity;
import com.quarera.lalala.ImagePreviewActivity;
import com.quarera.lalala.JuBaoActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.DocTagBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.utils.BitmapUtils;
import com.quarera.view.DocLabelView;
import com.quarera.view.MoePullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A post's screen against the server replacement: comments and replies, likes and tags, the
 * author's and the club creator's menu, reports and the images (seed: d3 in club c2 of u2, with
 * comments by u1, u3 and u2; d4 by u3 in c2, pinned, two images). Native graphics, as on a
 * device: saving a picture to the gallery decodes its file.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class DocDetailTest {
    /**
     * The tests show U2 as the author of d3 (delete in its menu) and of the comment 楼上+1. U1 is a
     * reader who wrote the comment 我追了五部，求推荐冷门的。
     */
    private static final String U1 = "13800000001", U2 = "13800000002";

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** The post's screen once its text and first page of comments are shown. */
    private DocDetailActivity openDoc(String uuid, int comments) throws Exception {
        DocDetailActivity a = open(DocDetailActivity.class, new Intent().putExtra("uuid", uuid));
        // The wrapped adapter holds one row more than the comments. With 3 comments the wait is
        // for 4 rows, and with none it is for 1.
        await(() -> a.findViewById(R.id.tv_doc_gift_num) != null && rows(list(a)).getCount() == comments + 1);
        return a;
    }

    private static ListView list(DocDetailActivity a) {
        // The comments live in the ListView inside the pull-to-refresh wrapper, and that list's
        // positions count its header rows.
        return ((MoePullToRefreshListView) a.findViewById(R.id.list_doc_comments)).getRefreshableView();
    }

    /**
     * Returns a position in the full list, headers included, which performItemClick and getChildAt
     * can use. If no item has that text, it throws and the failure names the text.
     */
    private static int position(ListView list, String content) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof DocCommentBean && content.equals(((DocCommentBean) item).content)) {
                return i;
            }
        }
        throw new AssertionError("no comment " + content);
    }

    /** Opens a comment's popup (reply, report, delete) and returns it. */
    private static View commentPopup(DocDetailActivity a, String content) {
        ListView list = list(a);
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted. This only works if the row is laid out, and the class runs on a 2000dp-tall
        // screen.
        View row = list.getChildAt(position(list, content) - list.getFirstVisiblePosition());
        row.findViewById(R.id.iv_comment_open).performClick();
        return popup();
    }

    private static void send(DocDetailActivity a, String text) {
        type(a, R.id.edt_comment_input, text);
        a.findViewById(R.id.iv_comment_send).performClick();
    }

    private static ArrayList<DocCommentBean> serverComments(String doc) throws Exception {
        Reply r = new Reply();
        // Reads page 0 of the post's comments straight from the server, apart from anything the
        // screen holds.
        OtakuQuery.requestDocCommentsV2(ctx(), doc, 0, r);
        return DocCommentBean.readFromJsonList(ctx(), r.await());
    }

    private static String serverDoc(String doc) throws Exception {
        Reply r = new Reply();
        OtakuQuery.requestDocDetails(ctx(), doc, r);
        return r.await();
    }

    private static void awaitToast(int text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text also passes.
        // The report test resets the toasts between its two waits for this reason.
        await(() -> ctx().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void replyToACommentAppearsInTheListAndOnTheServer() throws Exception {
        Screens.start(U1);
        DocDetailActivity a = openDoc("d3", 3);
        ListView list = list(a);
        // Clicking a comment row sets up a reply. The input hint names the commenter, and the sent
        // comment is stored with reply_to u3.
        list.performItemClick(null, position(list, "可以试试那部原创，节奏很好。"), 0);
        assertEquals("回复 喵老师: ", ((EditText) a.findViewById(R.id.edt_comment_input)).getHint().toString());
        send(a, "谢谢推荐");
        // 3 comments plus the extra row make 4 rows, so 5 after the reply, with the new comment
        // last at index 4.
        await(() -> rows(list).getCount() == 5);
        assertEquals("谢谢推荐", ((DocCommentBean) rows(list).getItem(4)).content);
        // Index 3 in the server's list is the fourth comment, the one just sent.
        DocCommentBean sent = serverComments("d3").get(3);
        assertEquals("谢谢推荐", sent.content);
        assertEquals("u3", sent.reply_to);

        int row = position(list, "楼上+1");
        // The long-click listener is called directly. It copies the comment's text to the
        // clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("楼上+1", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The commenter's icon in that row opens the friends page of u2, and the post header opens
        // the page of its club c2.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.iv_comment_creator).performClick();
        assertEquals("u2", next(a, FriendsMainActivity.class).getStringExtra("uuid"));
        a.findViewById(R.id.rl_post_top).performClick();
        assertEquals("c2", next(a, ClubPostListActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void likeAndTagsChangeTheCountsHereAndOnTheServer() throws Exception {
        Screens.start(U2);
        DocDetailActivity a = openDoc("d3", 3);
        TextView likes = (TextView) a.findViewById(R.id.tv_doc_gift_num);
        // d3's like count starts at 2 in the seed.
        await(() -> likes.getText().toString().equals(a.getString(R.string.a_label_receive_gift, 2)));
        a.findViewById(R.id.iv_comment_smiles).performClick();
        await(() -> !a.findViewById(R.id.iv_comment_smiles).isSelected());
        // A 600-pixel pull down triggers a refresh. The count on screen reaches 3 only after it,
        // and the server's sum is 3 as well.
        Screens.pull(a.findViewById(R.id.list_doc_comments), 600);
        await(() -> likes.getText().toString().equals(a.getString(R.string.a_label_receive_gift, 3)));
        Reply sum = new Reply();
        OtakuQuery.requestDocGiftNum(ctx(), "d3", sum);
        assertEquals("3", sum.await());

        DocLabelView labels = (DocLabelView) a.findViewById(R.id.dv_doc_label_root);
        // There are three tag views at first. Clicking the second one raises 求推荐 to 2 on the
        // server. Clicking the third and sending text adds the new tag 好问题 with 1, which makes
        // four views.
        await(() -> labels.getChildCount() == 3);
        labels.getChildAt(1).performClick();
        await(() -> labels.getChildAt(1).isSelected());
        labels.getChildAt(2).performClick();
        // After the third tag view is tapped, the send button submits the typed text as a tag name
        // rather than as a comment.
        send(a, "好问题");
        await(() -> labels.getChildCount() == 4);
        Reply tags = new Reply();
        OtakuQuery.requestDocTags(ctx(), "d3", tags);
        ArrayList<DocTagBean> read = DocTagBean.readFromJsonString(tags.await());
        assertEquals("求推荐", read.get(1).tag_name);
        assertEquals(2, read.get(1).plus_num);
        assertEquals("好问题", read.get(2).tag_name);
        assertEquals(1, read.get(2).plus_num);
    }

    @Test
    public void aTagNameStopsAtFifteenCharactersAndACommentDoesNot() throws Exception {
        Screens.start(U2);
        DocDetailActivity a = openDoc("d4", 1);
        EditText input = (EditText) a.findViewById(R.id.edt_comment_input);
        // The text is seventeen characters long. The comment input keeps all 17, but once a tag
        // view has been tapped the same input keeps only the first 15.
        String text = "一二三四五六七八九十一二三四五六七";
        input.setText(text);
        assertEquals(17, input.length());
        ((DocLabelView) a.findViewById(R.id.dv_doc_label_root)).getChildAt(0).performClick();
        input.setText(text);
        assertEquals(text.substring(0, 15), input.getText().toString());
    }

    @Test
    public void theAuthorDeletesACommentThenThePost() throws Exception {
        Screens.start(U2);
        DocDetailActivity first = openDoc("d3", 3);
        // Deleting one of d3's three comments as the author leaves 3 rows on screen (2 comments
        // plus the extra row) and 2 comments on the server.
        commentPopup(first, "楼上+1").findViewById(R.id.tv_comment_delete).performClick();
        await(() -> rows(list(first)).getCount() == 3);
        assertEquals(2, serverComments("d3").size());
        first.finish();

        // The post is opened again, and this time openDoc waits for the 2 remaining comments.
        DocDetailActivity again = openDoc("d3", 2);
        openMenu(again);
        pick(again, R.string.a_label_delete);
        awaitToast(R.string.a_msg_doc_delete_success);
        // Deleting the post closes the screen. The server then answers ERR_QUERY_NOT_FOUND for d3.
        assertTrue(again.isFinishing());
        Reply gone = new Reply();
        OtakuQuery.requestDocDetails(ctx(), "d3", gone);
        gone.awaitError("ERR_QUERY_NOT_FOUND");
    }

    @Test
    public void theClubCreatorUnpinsAndPinsAPost() throws Exception {
        Screens.start(U2);
        openDoc("d4", 1).finish();
        DocDetailActivity a = openDoc("d4", 1);
        // d4 is pinned in the seed, so the creator's menu offers 取消置顶 in the first place.
        assertEquals(Arrays.asList("取消置顶", "分享", "举报"), openMenu(a));
        pick(a, R.string.a_label_cancel_top);
        awaitToast(R.string.a_msg_club_cancel_top_doc_success);
        // The server's detail JSON carries top_status N after unpinning and Y after pinning again.
        assertTrue(serverDoc("d4").contains("\"top_status\":\"N\""));
        openMenu(a);
        pick(a, R.string.a_label_set_top);
        awaitToast(R.string.a_msg_club_set_top_doc_success);
        assertTrue(serverDoc("d4").contains("\"top_status\":\"Y\""));
    }

    @Test
    public void pinningBeyondTheClubsLimitHasItsOwnMessage() throws Exception {
        Screens.start(U2);
        // d3 and d5 are pinned first through OtakuCommand. Together with the seed's pinned d4,
        // that makes three pinned posts before the new post tries to be the fourth.
        for (String doc : new String[]{"d3", "d5"}) {
            Reply top = new Reply();
            OtakuCommand.setTopDoc(ctx(), "c2", doc, top);
            top.await();
        }
        DocBean fourth = new DocBean();
        fourth.club_id = "c2";
        fourth.content = "第四篇";
        Reply created = new Reply();
        ClubTask.createDoc(ctx(), fourth, created);
        // Reply.await returns the new post's id. The post has no comments, so openDoc waits for 0
        // + 1 rows.
        String id = created.await();
        openDoc(id, 0).finish();
        DocDetailActivity a = openDoc(id, 0);
        openMenu(a);
        pick(a, R.string.a_label_set_top);
        awaitToast(R.string.a_msg_club_set_top_doc_max_size_fail);
    }

    @Test
    public void menusOfferDeleteToTheAuthorPinToTheClubCreatorAndReportToOthers() throws Exception {
        // The same post is checked as a guest, then as U1, then as U2. The guest and the reader
        // get 分享 and 举报, while the author gets 置顶 and 删除 in place of 举报.
        Screens.start(null);
        openDoc("d3", 3).finish();
        assertEquals(Arrays.asList("分享", "举报"), openMenu(openDoc("d3", 3)));

        TestServer.logIn(ctx(), U1);
        DocDetailActivity reader = openDoc("d3", 3);
        assertEquals(Arrays.asList("分享", "举报"), openMenu(reader));
        // On a reader's own comment the popup shows delete and hides reply. On another user's
        // comment it hides delete and shows report.
        View own = commentPopup(reader, "我追了五部，求推荐冷门的。");
        assertEquals(View.VISIBLE, own.findViewById(R.id.tv_comment_delete).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.tv_comment_reply).getVisibility());
        View other = commentPopup(reader, "楼上+1");
        assertEquals(View.GONE, other.findViewById(R.id.tv_comment_delete).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.tv_comment_report).getVisibility());

        TestServer.logIn(ctx(), U2);
        openDoc("d3", 3).finish();
        assertEquals(Arrays.asList("置顶", "分享", "删除"), openMenu(openDoc("d3", 3)));
    }

    @Test
    public void reportsOfAPostAndOfACommentReachTheServer() throws Exception {
        Screens.start(U1);
        DocDetailActivity a = openDoc("d3", 3);
        openMenu(a);
        pick(a, R.string.a_label_jubao);
        JuBaoActivity post = follow(a, JuBaoActivity.class);
        View send = post.findViewById(R.id.tv_menu_1);
        send.performClick();
        // Sending with no type chosen only shows a toast. After row 1 is chosen, sending again
        // succeeds and closes the report screen.
        assertEquals(post.getString(R.string.posts_msg_jubao_no_type), ShadowToast.getTextOfLatestToast());
        ((ListView) post.findViewById(R.id.list_jubao_type)).performItemClick(null, 1, 1);
        send.performClick();
        awaitToast(R.string.posts_msg_jubao_success);
        assertTrue(post.isFinishing());

        // Cleared so that the next awaitToast waits for a new success toast instead of matching
        // the one already shown.
        ShadowToast.reset();
        commentPopup(a, "楼上+1").findViewById(R.id.tv_comment_report).performClick();
        JuBaoActivity comment = follow(a, JuBaoActivity.class);
        ((ListView) comment.findViewById(R.id.list_jubao_type)).performItemClick(null, 0, 0);
        comment.findViewById(R.id.tv_menu_1).performClick();
        awaitToast(R.string.posts_msg_jubao_success);
        assertTrue(comment.isFinishing());
    }

    @Test
    public void aPostsImagesOpenFullScreenAtTheTappedOne() throws Exception {
        Screens.start(null);
        DocDetailActivity a = openDoc("d4", 1);
        // The test first waits for a file at big.path. After 原图 is tapped, it waits for a file at
        // big.raw_path that decodes to 1080x1440.
        FileBean big = new FileBean("seed/post_2.png", 1080, 1440);
        await(() -> BitmapUtils.readBitmapSize(big.path) != null);
        LinearLayout images = (LinearLayout) a.findViewById(R.id.ll_doc_image_root);
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        ImagePreviewActivity preview = follow(a, ImagePreviewActivity.class);
        // The preview opens at the tapped image: tapping child 1 shows 2/2, and paging to item 0
        // shows 1/2.
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_preview_count)).getText().toString());
        ((ViewPager) preview.findViewById(R.id.vp_image_container)).setCurrentItem(0);
        assertEquals("1/2", ((TextView) preview.findViewById(R.id.tv_preview_count)).getText().toString());

        // The post shows a smaller copy: "原图" fetches the original, which is then saved.
        View raw = preview.findViewById(R.id.tv_raw);
        assertEquals(View.VISIBLE, raw.getVisibility());
        raw.performClick();
        await(() -> Arrays.equals(new int[]{1080, 1440}, BitmapUtils.readBitmapSize(big.raw_path)));
        preview.findViewById(R.id.tv_save_to_gallery).performClick();
        // Saving to the gallery decodes the fetched file, which relies on the native graphics mode
        // set on the class.
        awaitToast(R.string.utils_msg_save_gallery_success);
    }
}
