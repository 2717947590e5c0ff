/*
 * Drives the club screens end to end against the test server, so that each test starts with a
 * fresh server and the seed data it serves. The JUnit before and after methods bracket every test
 * with TestServer.start and TestServer.stop, and ctx and base are shared by all tests. The tests
 * open activities, tap views and answer started intents by hand. Server replies arrive
 * asynchronously, so every check on loaded content first waits through TestServer.idleUntil or
 * idleUntilListed. Activities that a test later pauses, resumes or recreates are built with a
 * Robolectric ActivityController instead of open.
 */
package com.quarera.lalala.club;

import static com.quarera.lalala.TestServer.listed;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.popup;
import static com.quarera.lalala.TestServer.started;
import static com.quarera.lalala.TestServer.text;
import static com.quarera.lalala.TestServer.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.CreateClubActivity;
import com.quarera.lalala.CropAvatarActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.FriendsMainActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.MyGroupActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.adapter.DocListAdapter;
import com.quarera.lalala.adapter.DocViewHolder;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.fragment.ClubSquareFragment;
import com.quarera.lalala.fragment.FriendDocFragment;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.provider.Acg;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.view.MoePullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The club jobs through the screens against the server replacement: creating a club (icon picked
 * and cropped) and finding it on the club tab, a club's page and its docs, following a club and
 * the page menu's "my clubs", renaming a club from its page, a person's page; and the rules under
 * them (the name check, the edit entry for the creator only, a person's list keeps to their docs).
 */
@RunWith(AppTestRunner.class)
public class ClubJobsTest {
    /**
     * The application context, used to build intents, read strings and query the content resolver.
     */
    private Context ctx;
    /**
     * The address prefix returned by TestServer.start; a resource path is appended to it to
     * download seed files.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Paired with tearDown, so each test runs against its own server start.
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Every screen opened this way reads its subject from the "uuid" extra, the same key the
     * started-intent checks read back.
     */
    private Intent withUuid(Class<?> cls, String uuid) {
        return new Intent(ctx, cls).putExtra("uuid", uuid);
    }

    /**
     * Waits until every given uuid is among the listed rows; it uses containsAll, so order and
     * extra rows are ignored. For example, "c2", "c1" is satisfied by [c1, c3, c2], which is why
     * exact counts and orders are asserted separately.
     */
    private static void idleUntilListed(View root, String... uuids) throws Exception {
        TestServer.idleUntil(() -> listed(root).containsAll(Arrays.asList(uuids)));
    }

    /**
     * Returns the view of the first attached support fragment of the class; it fails the test with
     * the class name when none is attached.
     */
    private static View pageOf(FragmentActivity a, Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    @Test
    public void aCreatedClubShowsInMyClubsAndTheSquare() throws Exception {
        TestServer.logIn(ctx, "13800000003");
        File picked = new File(ctx.getCacheDir(), "picked.png");
        // The downloaded seed picture stands in for the file the user picks, so the download must
        // succeed before the pick is answered.
        assertTrue(OtakuResource.downloadFile(base + "cdn/seed/bg_club.png", picked.getPath()));

        CreateClubActivity create = open(CreateClubActivity.class, new Intent(ctx, CreateClubActivity.class));
        create.findViewById(R.id.iv_icon).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        ShadowActivity creating = shadowOf(create);
        Intent pick = creating.getNextStartedActivityForResult().intent;
        // The pick is answered with a file Uri, after which the page starts the crop request read
        // on the next line.
        creating.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = creating.getNextStartedActivityForResult().intent;
        assertFalse(crop.hasExtra("img_ration"));
        CropAvatarActivity cropper = open(CropAvatarActivity.class, crop);
        cropper.findViewById(R.id.tv_menu_1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        String cropped = shadowOf(cropper).getResultIntent().getData().getPath();
        // The cropper is confirmed through tv_menu_1, and its result data path is the cropped
        // file, which must measure 200 by 200.
        assertArrayEquals(new int[]{200, 200}, BitmapUtils.readBitmapSize(cropped));
        // Hands the cropper's result back as the answer to the crop request, so the page holds an
        // icon before it submits.
        creating.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        type(create, R.id.edt_title, "画师交流会", R.id.edt_content, "一起画画吧", R.id.edt_club_tag_1, "绘画");
        create.findViewById(R.id.tv_menu_1).performClick();
        // The page finishes only after the create call returns, so the toast and the database row
        // are checked after this wait.
        TestServer.idleUntil(create::isFinishing);
        assertEquals(ctx.getString(R.string.a_msg_create_club_success), ShadowToast.getTextOfLatestToast());
        // The new club's uuid is assigned by the server, so it is found in the local club table by
        // its title.
        Cursor c = ctx.getContentResolver().query(Acg.Club.CONTENT_URI, null, "title=?", new String[]{"画师交流会"}, null);
        assertTrue(c.moveToFirst());
        String id = c.getString(c.getColumnIndex("uuid"));
        c.close();

        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        main.findViewById(R.id.tv_bottom_group).performClick();
        shadowOf(main.getMainLooper()).idle();
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager_club)).getAdapter();
        // Pager item 1 is the user's own clubs, which must hold the new club alongside c3.
        idleUntilListed(pages.getItem(1).getView(), id, "c3");
        idleUntilListed(pages.getItem(0).getView(), id);
        List<String> square = listed(pages.getItem(0).getView());
        // Fails when the square lists a club twice: for [x, c1, x], the set size of 2 differs from
        // the list size of 3, and the list is printed as the message.
        assertEquals(square.toString(), new HashSet<>(square).size(), square.size());
    }

    @Test
    public void aClubPageListsItsDocsTopFirst() throws Exception {
        ClubPostListActivity page = open(ClubPostListActivity.class, withUuid(ClubPostListActivity.class, "c1"));
        View root = page.findViewById(android.R.id.content);
        TestServer.idleUntil(() -> listed(root).size() == 2);
        // The exact order d1 then d2 is the top-first order this test asserts.
        assertEquals(Arrays.asList("d1", "d2"), listed(root));
        assertEquals("拉拉拉官方", text(page, R.id.tv_club_name));
        ListView list = ((MoePullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        // List positions count the header views, so the first doc row sits at getHeaderViewsCount.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals("d1", started(DocDetailActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void followingAClubPutsItInMyClubs() throws Exception {
        TestServer.logIn(ctx, "13800000002");
        ClubPostListActivity page = open(ClubPostListActivity.class, withUuid(ClubPostListActivity.class, "c3"));
        TextView follow = (TextView) page.findViewById(R.id.tv_club_follow);
        // The follow button is shown only once the club has loaded, so the click waits for it.
        TestServer.idleUntil(() -> follow.getVisibility() == View.VISIBLE);
        follow.performClick();
        TestServer.idleUntil(() -> ctx.getString(R.string.clubs_label_followed).equals(follow.getText().toString()));

        page.findViewById(R.id.iv_menu_1).performClick();
        ListView menu = (ListView) popup().findViewById(R.id.list_menu_popup);
        menu.performItemClick(null, 1, 1);
        // Built from the intent the menu started, through a controller, so that it can be
        // recreated below.
        ActivityController<MyGroupActivity> mine =
                Robolectric.buildActivity(MyGroupActivity.class, started(MyGroupActivity.class)).setup();
        idleUntilListed(mine.get().findViewById(android.R.id.content), "c2", "c1", "c4", "c3");
        // Turned, the page shows its one list again.
        mine.recreate();
        // After recreation the personal container must hold exactly one child, which would not be
        // the case if the list were added a second time.
        assertEquals(1, ((ViewGroup) mine.get().findViewById(R.id.frag_personal)).getChildCount());
        idleUntilListed(mine.get().findViewById(android.R.id.content), "c2", "c1", "c4", "c3");
    }

    @Test
    public void theCreatorRenamesTheClubFromItsPage() throws Exception {
        TestServer.logIn(ctx, "13800000002");
        // A controller is used so that the page can be paused and resumed after the edit.
        ActivityController<ClubPostListActivity> page =
                Robolectric.buildActivity(ClubPostListActivity.class, withUuid(ClubPostListActivity.class, "c2")).setup();
        View edit = page.get().findViewById(R.id.tv_club_edit);
        TestServer.idleUntil(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        Intent editing = started(CreateClubActivity.class);
        // Left unchanged, the page closes without asking.
        CreateClubActivity untouched = open(CreateClubActivity.class, editing);
        // Nothing was typed, so back finishes the page at once with no dialog to answer.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        // A second editor is opened from the same started intent, because the first one has
        // already finished.
        CreateClubActivity create = open(CreateClubActivity.class, editing);
        type(create, R.id.edt_title, "新番茶话会");
        create.findViewById(R.id.tv_menu_1).performClick();
        TestServer.idleUntil(create::isFinishing);
        // The pause and resume make the page show the club name again, which the next wait expects
        // to see as the new title.
        page.pause().resume();
        TestServer.idleUntil(() -> "新番茶话会".equals(text(page.get(), R.id.tv_club_name)));
    }

    @Test
    public void onlyTheCreatorGetsTheEditEntry() throws Exception {
        // A different user views c2: that user follows c2 but did not create it.
        TestServer.logIn(ctx, "13800000001");
        ClubPostListActivity page = open(ClubPostListActivity.class, withUuid(ClubPostListActivity.class, "c2"));
        TextView follow = (TextView) page.findViewById(R.id.tv_club_follow);
        TestServer.idleUntil(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.clubs_label_followed), follow.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_club_edit).getVisibility());
    }

    @Test
    public void aClubNameHasAtMostTenCharacters() throws Exception {
        CreateClubActivity create = open(CreateClubActivity.class, new Intent(ctx, CreateClubActivity.class));
        // Eleven characters are rejected with the title message.
        type(create, R.id.edt_title, "一二三四五六七八九十一", R.id.edt_content, "简介");
        create.findViewById(R.id.tv_menu_1).performClick();
        assertEquals(ctx.getString(R.string.a_msg_club_title_illegal), ShadowToast.getTextOfLatestToast());
        // Ten characters pass the title check, and the submit then stops at the icon message
        // because no icon was picked in this test.
        type(create, R.id.edt_title, "一二三四五六七八九十");
        create.findViewById(R.id.tv_menu_1).performClick();
        assertEquals(ctx.getString(R.string.a_msg_club_icon_illegal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPersonsPageShowsTheirDocsAndClubs() throws Exception {
        ActivityController<FriendsMainActivity> page =
                Robolectric.buildActivity(FriendsMainActivity.class, withUuid(FriendsMainActivity.class, "u3")).setup();
        TestServer.idleUntil(() -> "喵老师".equals(text(page.get(), R.id.tv_friend_name)));
        View docs = pageOf(page.get(), FriendDocFragment.class);
        idleUntilListed(docs, "d4", "d6");
        // An exact count of 2, because idleUntilListed alone would allow extra docs.
        assertEquals(2, listed(docs).size());
        idleUntilListed(pageOf(page.get(), ClubSquareFragment.class), "c3", "c1", "c2");
        // Turned, the pages the system rebuilds still list this person's docs.
        page.recreate();
        View rebuilt = pageOf(page.get(), FriendDocFragment.class);
        idleUntilListed(rebuilt, "d4", "d6");
        assertEquals(2, listed(rebuilt).size());
        idleUntilListed(pageOf(page.get(), ClubSquareFragment.class), "c3", "c1", "c2");

        // An official post's row, reused for a post without pictures, drops the large picture.
        View row = LayoutInflater.from(page.get()).inflate(R.layout.item_doc_offical_class, null, false);
        DocViewHolder holder = new DocViewHolder(row, DocListAdapter.PostStyle.STYLE_OFFICAL_POST, true);
        // d4 comes from the local database and has a picture, so the large picture view is shown.
        holder.loadData(page.get(), DocBean.readFromDB(ctx, "d4"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_class_post_img).getVisibility());
        Reply d5 = new Reply();
        OtakuQuery.requestDocDetails(ctx, "d5", d5);
        DocBean plain = new DocBean();
        // d5 is fetched from the server and read into a fresh bean; loading it into the same
        // holder checks that the reused row hides the picture.
        plain.readFromJsonContent(ctx, d5.await());
        holder.loadData(page.get(), plain);
        assertEquals(View.GONE, row.findViewById(R.id.iv_class_post_img).getVisibility());
    }

    @Test
    public void aPersonsDocListTakesInNoOtherPersonsDoc() throws Exception {
        FriendsMainActivity page = open(FriendsMainActivity.class, withUuid(FriendsMainActivity.class, "u3"));
        View docs = pageOf(page, FriendDocFragment.class);
        idleUntilListed(docs, "d4", "d6");
        Reply d3 = new Reply();
        OtakuQuery.requestDocDetails(ctx, "d3", d3);
        // d3 passes through the same JSON read the app uses for a fetched doc before its value is
        // changed below.
        new DocBean().readFromJsonContent(ctx, d3.await());
        // A change of another person's doc and a doc of this person frozen, as the app notifies them.
        DbServerDataUtils.saveDocValue(ctx, "d3", "gift_num", 5, true);
        DbServerDataUtils.saveDocValue(ctx, "d6", "frozen_status", "Y", true);
        // The list must shrink to one row: frozen d6 leaves it, and the change to d3 must not
        // bring d3 in.
        TestServer.idleUntil(() -> listed(docs).size() == 1);
        assertEquals(Arrays.asList("d4"), listed(docs));
    }
}
