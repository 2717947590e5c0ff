/*
 * Exercises WebViewActivity, its WebViewFragment bridge and the share chooser against TestServer,
 * logged in as one seeded user before each test. No page is rendered: the tests call the
 * ShadowWebView's recorded clients and the registered JavaScript interface directly, as a page
 * would. A share is checked by tapping an app in the chooser dialog and reading the intent the
 * activity started. For a post, the share is also checked through the user's server-side score and
 * the chooser's recent row.
 */
package com.quarera.lalala.web;

import static com.quarera.lalala.TestServer.follow;
import static com.quarera.lalala.TestServer.next;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.pick;
import static com.quarera.lalala.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.utils.ResUrlUtils;
import com.quarera.webview.UrlShareItem;
import com.quarera.webview.WebViewActivity;
import com.quarera.webview.WebViewFragment;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser and sharing against the server replacement: the lottery page with its bridge,
 * a page's share data from the bridge in the share chooser, and a post shared through the chooser.
 */
@RunWith(AppTestRunner.class)
public class WebJobsTest {
    private Context ctx;
    private String base;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // start returns the server's root URL, and every page, icon and expected address is built
        // on it.
        base = TestServer.start();
        TestServer.logIn(ctx, "13800000001");
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** The browser as WebViewActivity.startActivity(activity, url, showMoreMenu) opens it. */
    private static WebViewActivity browse(String url, boolean showMoreMenu) {
        // A plain activity acts as the caller, so the intent startActivity sends can be followed
        // into the browser.
        Activity from = open(Activity.class, null);
        WebViewActivity.startActivity(from, url, showMoreMenu);
        return follow(from, WebViewActivity.class);
    }

    /** Taps the app with that package in the open share chooser. */
    private static void choose(String packageName) {
        Dialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The recent grid is searched before the other one, and the first app with the package is
        // tapped.
        for (int grid : new int[] {R.id.grid_dlgshares_recent, R.id.grid_dlgshares_other}) {
            GridView apps = (GridView) dlg.findViewById(grid);
            // A grid with no adapter is skipped.
            for (int i = 0; apps.getAdapter() != null && i < apps.getCount(); i++) {
                if (((ResolveInfo) apps.getItemAtPosition(i)).activityInfo.packageName.equals(packageName)) {
                    apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no share app " + packageName);
    }

    /** A post's screen once the post has loaded. */
    private DocDetailActivity post(String uuid) throws Exception {
        DocDetailActivity a = open(DocDetailActivity.class, new Intent(ctx, DocDetailActivity.class).putExtra("uuid", uuid));
        // Waits until the post is stored locally and its gift counter view exists.
        TestServer.idleUntil(() -> DocBean.readFromDB(ctx, uuid) != null && a.findViewById(R.id.tv_doc_gift_num) != null);
        return a;
    }

    /** Opens the popup menu under that button and taps the entry with that text. */
    private static void menu(Activity a, int button, int text) {
        a.findViewById(button).performClick();
        pick(a, text);
    }

    private int score() throws Exception {
        TestServer.Reply self = new TestServer.Reply();
        OtakuQuery.requestSelfData(ctx, self);
        // The score is read from the server's reply, not from local storage.
        return new JSONObject(self.await()).getInt("score");
    }

    @Test
    public void theLotteryPageOpensWithItsUrlAndBridge() throws Exception {
        ResUrlUtils.requestLotteryUrl(ctx);
        // The lottery URL is fetched asynchronously and is null until it arrives.
        TestServer.idleUntil(() -> ResUrlUtils.getLotteryUrl(ctx) != null);
        String url = ResUrlUtils.getLotteryUrl(ctx);
        WebViewActivity a = browse(url, false);
        WebView web = (WebView) a.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        // The browser loads the page with the account's access token added as the _x_ query
        // parameter.
        assertEquals(base + "cdn/pages/lottery.html?_x_=" + AccountHelper.getAccessToken(ctx), page.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" lalala/official"));
        // The bridge is registered under the name "payment" and is a WebViewFragment.JSMethods.
        assertTrue(page.getJavascriptInterface("payment") instanceof WebViewFragment.JSMethods);
        // Opened with showMoreMenu false, the action button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.action_btn).getVisibility());

        page.getWebChromeClient().onReceivedTitle(web, "幸运抽奖");
        assertEquals("幸运抽奖", text(a, R.id.tv_title));
        // A load error shows the failure view, and a tap on that view reloads the page once.
        page.getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_web_fail_root).getVisibility());
        a.findViewById(R.id.rl_web_fail_root).performClick();
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void thePagesShareDataFromTheBridgeReachesTheChooser() throws Exception {
        String url = base + "cdn/pages/lottery.html";
        WebViewActivity a = browse(url, true);
        WebView web = (WebView) a.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // A page start disables the action button until the page supplies its share data.
        assertFalse(a.findViewById(R.id.action_btn).isEnabled());
        ((WebViewFragment.JSMethods) shadowOf(web).getJavascriptInterface("payment"))
                .getHtmlShareItem("幸运抽奖", "每天可以抽一次", base + "cdn/seed/avatar_u1.png");
        assertTrue(a.findViewById(R.id.action_btn).isEnabled());
        // Registers an activity for text/plain ACTION_SEND, so the chooser lists it next to the
        // apps the runner already knows.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.ShareActivity";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);

        menu(a, R.id.action_btn, R.string.web_a_label_menu_share);
        choose("com.example.notes");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.notes.ShareActivity", sent.getComponent().getClassName());
        // This app gets the page title, a space and the page URL.
        assertEquals("幸运抽奖 " + url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCallersParametersHoldThroughARecreatedScreenAndShare() throws Exception {
        String url = base + "cdn/pages/lottery.html", link = base + "cdn/pages/doc_d3.html";
        Activity from = open(Activity.class, null);
        // This overload passes a separate link, which is used for sharing instead of the page URL.
        WebViewActivity.startActivity(from, url, link);
        // next takes the intent without opening it, so the controller can be built here and the
        // screen recreated.
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, next(from, WebViewActivity.class)).setup();
        screen.recreate();
        WebViewActivity a = screen.get();
        // After recreation the container holds one fragment, so no second copy was added.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.fragment_container)).getChildCount());
        WebView web = (WebView) a.findViewById(R.id.webView);
        // startsWith is used because the loaded URL may carry extra query parameters after the
        // given one.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(url));
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        ((WebViewFragment.JSMethods) shadowOf(web).getJavascriptInterface("payment"))
                .getHtmlShareItem("幸运抽奖", "每天可以抽一次", base + "cdn/seed/avatar_u1.png");
        menu(a, R.id.action_btn, R.string.web_a_label_menu_share);
        choose("com.tencent.mobileqq");
        // For this app the started intent wraps the real share intent in EXTRA_INTENT.
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // This app gets the description, a space and the caller's link, not the page URL.
        assertEquals("每天可以抽一次 " + link, sent.getStringExtra(Intent.EXTRA_TEXT));

        WebViewActivity.startActivity(from, url, "活动", true, false); // the title is not editable
        WebViewActivity fixed = follow(from, WebViewActivity.class);
        WebView page = (WebView) fixed.findViewById(R.id.webView);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "幸运抽奖");
        // With a fixed title, the title the page reports does not replace "活动".
        assertEquals("活动", text(fixed, R.id.tv_title));
    }

    @Test
    public void aPagesRelativeIconIsFetchedFromItsFolder() throws Exception {
        WebViewActivity a = browse(base + "cdn/pages/lottery.html", true);
        UrlShareItem item = new UrlShareItem();
        // A relative icon resolves against the page's folder, with the query dropped: base +
        // cdn/seed/doc.html?p=1 and avatar_u1.png give base + cdn/seed/avatar_u1.png.
        UrlShareItem.parseFromHtmlString((WebView) a.findViewById(R.id.webView), base + "cdn/seed/doc.html?p=1", "t", "d", "avatar_u1.png", item);
        assertEquals(base + "cdn/seed/avatar_u1.png", item.thumbUrl);
        // thumb is a local file path, filled by a download that finishes later.
        TestServer.idleUntil(() -> new File(item.thumb).length() > 0);
        // The icon download leaves HttpURLConnection's global follow-redirects setting on.
        assertTrue(HttpURLConnection.getFollowRedirects()); // the icon's own connection alone stays put
    }

    @Test
    public void aPostSharedThroughTheChooserIsRememberedAndScored() throws Exception {
        int before = score();
        DocDetailActivity liked = post("d3");
        liked.findViewById(R.id.iv_comment_smiles).performClick(); // u1 takes back the like
        // Waits until the unliked state is stored locally before the post is opened again.
        TestServer.idleUntil(() -> "N".equals(DocBean.readFromDB(ctx, "d3").nice_status));

        DocDetailActivity a = post("d3");
        menu(a, R.id.iv_menu_1, R.string.a_label_share);
        choose("com.tencent.mobileqq");
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a space and the post's page URL.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + base + "cdn/pages/doc_d3.html"));
        // The share raises the user's score on the server by exactly 2.
        TestServer.idleUntil(() -> score() == before + 2);

        menu(a, R.id.iv_menu_1, R.string.a_label_share);
        GridView recent = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.grid_dlgshares_recent);
        // On the next share, the recent grid holds just the one app chosen before.
        assertEquals(1, recent.getCount());
        assertEquals("com.tencent.mobileqq", ((ResolveInfo) recent.getItemAtPosition(0)).activityInfo.packageName);
    }
}
