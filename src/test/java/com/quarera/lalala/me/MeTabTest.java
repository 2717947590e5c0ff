/*
 * Drives the "me" tab against TestServer, which setUp starts and tearDown stops for each test.
 * meTab optionally logs a seed user in and opens the tab. push sends the broadcast that the app
 * turns into message rows. page switches the tab's pager and waits until a list shows the expected
 * number of rows. TestServer.next, follow and open check and open the activities that taps start.
 * The server's base URL is kept so tests can address files under cdn/.
 */
package com.quarera.lalala.me;

import static com.quarera.lalala.TestServer.follow;
import static com.quarera.lalala.TestServer.next;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.CropAvatarActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.MessageActivity;
import com.quarera.lalala.NewsDetailActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.SettingActivity;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.data.MessageLocalBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.login.LoginActivity;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.provider.Acg;
import com.quarera.utils.ResUrlUtils;
import com.quarera.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.jpush.android.api.JPushInterface;

/**
 * The "me" tab against the server replacement: the passport, lottery and settings entries, a new
 * avatar, pushed replies and notices (sent as JPush's service broadcasts them) and what tapping or
 * deleting them does, and the guest's login prompt.
 */
@RunWith(AppTestRunner.class)
public class MeTabTest {
    private Context ctx;
    /**
     * The base URL TestServer.start returns, used to build cdn/ file addresses.
     */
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

    /** Logs the seed user in (null: a guest), waits for the own profile row, opens the app and taps the "me" tab. */
    private MainActivity meTab(String mobile) throws Exception {
        // With null no login happens, and the tab opens as whatever state the test has already set
        // up.
        if (mobile != null) {
            TestServer.logIn(ctx, mobile);
            // The wait is for the user's own profile row, so it is stored before the tab loads.
            TestServer.idleUntil(() -> PersonBean.readFromDB(ctx, AccountHelper.getAccountUUID(ctx)) != null);
        }
        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        // Tapping the bottom tab switches the view; idling the main looper runs the work the tab
        // has posted.
        main.findViewById(R.id.tv_bottom_personal).performClick();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    /** Sends a custom message as JPush's service would. */
    private void push(String type, String title, String message) {
        // The broadcast uses JPush's received-message action, has the package name as its
        // category, and carries the content type, title and message as extras.
        ctx.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(ctx.getPackageName())
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type).putExtra(JPushInterface.EXTRA_TITLE, title)
                .putExtra(JPushInterface.EXTRA_MESSAGE, message));
    }

    /** The message list of a page (0 history, 1 replies, 2 notices), once it shows count rows. */
    private static ListView page(MainActivity main, int position, int count) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_person_data);
        // A ViewPager keeps one page on each side of the current page by default. Moving to the
        // middle page therefore keeps pages 0 and 2 as well, so getChildAt can reach any of the
        // three.
        pager.setCurrentItem(1, false); // all three pages are built, in order
        shadowOf(main.getMainLooper()).idle();
        ListView list = (ListView) pager.getChildAt(position).findViewById(R.id.list);
        // The lists reload at most every 500 ms: the clock has to move on.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void thePassportShowsTheServersDataAndOpensLotteryAndSettings() throws Exception {
        // The lottery URL is requested and waited for before the tab opens, so the lottery entry
        // has a URL to open.
        ResUrlUtils.requestLotteryUrl(ctx);
        TestServer.idleUntil(() -> ResUrlUtils.getLotteryUrl(ctx) != null);
        // The tab opened before USER_LOAD_SELF has stored the own row fills in when the data arrives.
        TestServer.logIn(ctx, "13800000001");
        // Each check tries to delete u1's row and succeeds only once the login has stored it. This
        // leaves the tab to open with no own row.
        TestServer.idleUntil(() -> ctx.getContentResolver().delete(Acg.Person.CONTENT_URI, "uuid=?", new String[]{"u1"}) > 0);
        // The user is already logged in; null only skips meTab's login and its wait for the row.
        MainActivity main = meTab(null);
        // The passport name appears once the server's profile data arrives after the tab has
        // opened.
        TestServer.idleUntil(() -> "小樱".equals(text(main, R.id.tv_passport_name)));
        assertFalse(text(main, R.id.tv_passport_level).isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.rl_unlogin_pack).getVisibility());
        TestServer.idleUntil(() -> main.findViewById(R.id.iv_lottery).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.iv_lottery).performClick();
        // The lottery tap starts WebViewActivity with the URL fetched earlier.
        assertEquals(ResUrlUtils.getLotteryUrl(ctx),
                next(main, WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_KEY_URL));
        main.findViewById(R.id.iv_menu_settings).performClick();
        next(main, SettingActivity.class);
    }

    @Test
    public void aNewAvatarIsUploadedAndShown() throws Exception {
        File picked = new File(ctx.getCacheDir(), "picked.png");
        // A seed avatar downloaded from the server's cdn serves as the picture the user "picks".
        assertTrue(OtakuResource.downloadFile(base + "cdn/seed/avatar_u2.png", picked.getPath()));
        MainActivity main = meTab("13800000001");
        main.findViewById(R.id.rl_passport_content).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Handing back the file's URI as the pick result makes the tab start the crop activity for
        // a result.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The test opens the cropper with the tab's intent, taps tv_menu_1, and passes the
        // cropper's result intent back to the tab.
        CropAvatarActivity cropper = open(CropAvatarActivity.class, crop);
        cropper.findViewById(R.id.tv_menu_1).performClick();
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        TestServer.idleUntil(() -> ctx.getString(R.string.me_msg_avatar_changed).equals(ShadowToast.getTextOfLatestToast()));
        // The upload is done when u1's stored icon_uuid no longer names the seed avatar.
        TestServer.idleUntil(() -> !"seed/avatar_u1.png".equals(PersonBean.readFromDB(ctx, "u1").icon_uuid));
    }

    @Test
    public void aPushedReplyShowsUnderRepliesAndOpensItsPost() throws Exception {
        MainActivity main = meTab("13800000001");
        page(main, 1, 0); // the first load ends before the push, or its change notice can be lost
        // A COMMENT_COMMENT push carries the reply as a JSON message.
        push("COMMENT_COMMENT", null, "{\"doc_id\":\"d3\",\"comment_id\":\"m1004\",\"comment_user_id\":\"u3\","
                + "\"comment_user_nickname\":\"喵老师\",\"comment_user_icon\":\"seed/avatar_u3.png\","
                + "\"comment_content\":\"可以试试那部原创\",\"doc_content\":\"这季的新番你们追了几部？\","
                + "\"comment_time\":\"2024-05-01 22:30:00\"}");
        ListView replies = page(main, 1, 1);
        View row = replies.getAdapter().getView(0, null, replies);
        assertEquals("喵老师", text(row, R.id.tv_name));
        // The row shows the reply text with the "回复你： " prefix.
        assertEquals("回复你： 可以试试那部原创", text(row, R.id.tv_content));
        // The reply does not show on the notices page.
        assertEquals(0, page(main, 2, 0).getCount());
        // the message centre marks the one unread reply
        ListView all = (ListView) open(MessageActivity.class, new Intent(ctx, MessageActivity.class)).findViewById(R.id.list);
        TestServer.await(() -> all.getAdapter() != null && all.getAdapter().getCount() == 1);
        View unread = all.getAdapter().getView(0, null, all);
        assertEquals(View.VISIBLE, unread.findViewById(R.id.tv_news_num).getVisibility());
        assertEquals("1", text(unread, R.id.tv_news_num));

        // The bean is taken before the tap so its stored hasRead flag can be read again from the
        // database afterwards.
        MessageLocalBean bean = (MessageLocalBean) replies.getItemAtPosition(0);
        replies.performItemClick(row, 0, 0);
        // Tapping the row opens the post with the doc id and comment id from the push.
        Intent post = next(main, DocDetailActivity.class);
        assertEquals("d3", post.getStringExtra("uuid"));
        assertEquals("m1004", post.getStringExtra("comment_uuid"));
        assertTrue(MessageLocalBean.readFromDB(ctx, bean.id).hasRead);
    }

    @Test
    public void aPushedNoticeOpensItsDetail() throws Exception {
        MainActivity main = meTab("13800000001");
        page(main, 2, 0); // the first load ends before the push, or its change notice can be lost
        // A SYSTEM push gives its title and plain-text message to a notice.
        push("SYSTEM", "停服维护", "今晚 2 点到 4 点停服维护。");
        ListView notices = page(main, 2, 1);
        notices.performItemClick(null, 0, 0);

        // TestServer.follow gets the NewsDetailActivity that the tap started, which shows the
        // notice's title and text.
        NewsDetailActivity detail = follow(main, NewsDetailActivity.class);
        assertEquals("停服维护", text(detail, R.id.tv_news_title));
        assertEquals("今晚 2 点到 4 点停服维护。", text(detail, R.id.tv_news_content));

        // A SCHEDULE push carries a page URL as its message.
        push("SCHEDULE", "四月新番表", base + "cdn/pages/event_e1.html");
        notices = page(main, 2, 2);
        // The newer notice is listed first, at position 0.
        assertEquals("四月新番表", text(notices.getAdapter().getView(0, null, notices), R.id.tv_name));
        notices.performItemClick(null, 0, 0);
        // Tapping the newer notice opens that URL in WebViewActivity.
        assertEquals(base + "cdn/pages/event_e1.html", next(main, WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_KEY_URL));
    }

    @Test
    public void aLongPressDeletesAMessage() throws Exception {
        MainActivity main = meTab("13800000001");
        page(main, 1, 0); // the first load ends before the push, or its change notice can be lost
        // A DOC_NICE push also lands on the replies page.
        push("DOC_NICE", null, "{\"doc_id\":\"d3\",\"user_id\":\"u2\",\"user_nickname\":\"阿宅\",\"nice_time\":\"2024-05-01 08:00:00\"}");
        ListView replies = page(main, 1, 1);
        // A long press opens a confirmation dialog, and its positive button deletes the message.
        replies.getOnItemLongClickListener().onItemLongClick(replies, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list empties, and the provider's message table has no rows left.
        page(main, 1, 0);
        Cursor c = ctx.getContentResolver().query(Acg.Message.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aGuestGetsTheLoginPrompt() throws Exception {
        MainActivity main = meTab(null);
        // A guest sees the login panel, and its tv_login button starts LoginActivity.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_unlogin_pack).getVisibility());
        main.findViewById(R.id.tv_login).performClick();
        next(main, LoginActivity.class);
    }
}
