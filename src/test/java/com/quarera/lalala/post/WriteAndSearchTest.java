/*
 * Writes a post from a club's page, previews and removes its chosen pictures, rates a tag from a
 * list row, and runs the club, post and event searches. Each test checks both the screens and the
 * TestServer's data. Each test starts the server through Screens.start, and tearDown stops it.
 * Helpers open a club page and wait until the club is stored, and follow the page menu's
 * create-post item into CreateDocActivity. Other helpers feed pictures downloaded from the
 * server's seed files through the album chooser, and submit searches with the keyboard's search
 * action.
 */
package com.quarera.lalala.post;

import static com.quarera.lalala.TestServer.await;
import static com.quarera.lalala.TestServer.follow;
import static com.quarera.lalala.TestServer.listed;
import static com.quarera.lalala.TestServer.next;
import static com.quarera.lalala.TestServer.open;
import static com.quarera.lalala.TestServer.pick;
import static com.quarera.lalala.TestServer.started;
import static com.quarera.lalala.TestServer.text;
import static com.quarera.lalala.TestServer.type;
import static com.quarera.lalala.post.Screens.ctx;
import static com.quarera.lalala.post.Screens.openMenu;
import static com.quarera.lalala.post.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.CreateDocActivity;
import com.quarera.lalala.ImageBigSelectActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.ScheduleDetailActivity;
import com.quarera.lalala.SearchEntryActivity;
import com.quarera.lalala.SearchOneTypeActivity;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.TestServer.Reply;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.view.DocLabelView;
import com.quarera.view.MoePullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Writing a post from a club's page, the full-screen view of its chosen images, tags rated from
 * a list row, and the searches for clubs, posts and events, against the server replacement.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WriteAndSearchTest {
    /**
     * U2 writes in c2 and rates tags there, and U1 writes in c1 and creates the club that the
     * search finds.
     */
    private static final String U1 = "13800000001", U2 = "13800000002";

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** A club's page once its club is stored, as reached from the club lists. */
    private ClubPostListActivity openClub(String uuid) throws Exception {
        ClubPostListActivity club = open(ClubPostListActivity.class, new Intent().putExtra("uuid", uuid));
        // This returns once the club row exists in the database, not once the posts are listed, so
        // tests that need rows wait for those separately.
        await(() -> ClubBean.readFromDB(ctx(), uuid) != null);
        return club;
    }

    /**
     * Kept in a field so the first test can read the club page's list after the write screen has
     * closed.
     */
    private ClubPostListActivity page;

    private CreateDocActivity writeIn(String club) throws Exception {
        page = openClub(club);
        openMenu(page);
        pick(page, R.string.a_label_create_post);
        return follow(page, CreateDocActivity.class);
    }

    private static File seedPicture(String key) {
        // Slashes in the key become underscores, so the file sits directly in the cache directory.
        File pic = new File(ctx().getCacheDir(), key.replace('/', '_'));
        // lalala.server is followed directly by cdn/ to build the seed file's URL. The test fails
        // if the download returns false.
        assertTrue(OtakuResource.downloadFile(System.getProperty("lalala.server") + "cdn/" + key, pic.getPath()));
        return pic;
    }

    /** Adds a picture through the image chooser ("pick from the album") of the post screen. */
    private static void pickPicture(CreateDocActivity write, int addButton, String key) {
        write.findViewById(addButton).performClick();
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Item 1 of the chooser dialog is the album choice. No picker runs, so the result is
        // delivered by hand with the file's Uri.
        choices.performItemClick(null, 1, 1);
        Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(seedPicture(key))));
    }

    private static ListView list(Activity a, int id) {
        return ((MoePullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    private static void search(Activity a, String keyword) {
        EditText field = (EditText) a.findViewById(R.id.edt_search);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aWrittenPostWithAnImageAppearsInItsClub() throws Exception {
        Screens.start(U2);
        CreateDocActivity write = writeIn("c2");
        assertEquals(View.GONE, write.findViewById(R.id.edt_title).getVisibility());
        type(write, R.id.edt_content, "周末一起补番");
        pickPicture(write, R.id.iv_add_photo, "seed/post_3.png");
        pickPicture(write, R.id.iv_add_photo_tail, "seed/post_1.png");
        LinearLayout thumbs = (LinearLayout) write.findViewById(R.id.ll_doc_icons_root);
        // Two pictures give three children, so the row holds one view more than there are
        // pictures.
        assertEquals(3, thumbs.getChildCount());

        thumbs.getChildAt(1).performClick();
        // Closed as the system does once it is left: under Robolectric its intent still holds the
        // post screen's own picture list, which the long press below changes.
        ActivityController<ImageBigSelectActivity> big =
                Robolectric.buildActivity(ImageBigSelectActivity.class, next(write, ImageBigSelectActivity.class)).setup();
        // Tapping thumbnail 1 previews the second of the two pictures, shown as 2/2.
        assertEquals("2/2", ((TextView) big.get().findViewById(R.id.tv_big_image_count)).getText().toString());
        // Turned, the pages the system rebuilds still show their pictures.
        big.recreate();
        await(() -> {
            int shown = 0;
            for (Fragment f : big.get().getSupportFragmentManager().getFragments()) {
                View view = f == null ? null : f.getView();
                shown += view != null && ((ImageView) view.findViewById(R.id.scale_pic_item)).getDrawable() != null ? 1 : 0;
            }
            return shown == 2;
        });
        big.pause().stop().destroy();
        // A long press asks to remove the picture and opens no preview when the finger lifts.
        shadowOf(write).clearNextStartedActivities();
        Screens.longPress(thumbs.getChildAt(0));
        // No activity starts when the finger lifts, so the long press was not also handled as a
        // click.
        assertNull(shadowOf(write).getNextStartedActivity());
        // Confirming the dialog removes the first picture. That leaves one picture and two
        // children, and the post is sent with one icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> thumbs.getChildCount() == 2);

        // tv_menu_1 sends the post. The screen finishes and shows the success toast.
        write.findViewById(R.id.tv_menu_1).performClick();
        await(() -> write.isFinishing());
        assertEquals(write.getString(R.string.a_msg_create_doc_success), ShadowToast.getTextOfLatestToast());
        Reply docs = new Reply();
        OtakuQuery.requestClubDocListV2(ctx(), 0, "c2", docs);
        DocBean posted = null;
        for (DocBean d : DocBean.readFromJsonList(ctx(), docs.await())) {
            // Keeps the last post whose content matches. If none matches it stays null, and the
            // next line ends the test with an exception.
            posted = "周末一起补番".equals(d.content) ? d : posted;
        }
        assertEquals(1, posted.icon.size());
        // The server records the uploaded picture with a width of 480.
        assertEquals(480, posted.icon.get(0).width);
        View shown = page.findViewById(android.R.id.content);
        await(() -> listed(shown).size() == 4);
        // d4, pinned in the seed, comes first, and the new post is listed before the older d3 and
        // d5.
        assertEquals(Arrays.asList("d4", posted.uuid, "d3", "d5"), listed(shown));
    }

    @Test
    public void onlyAnOfficialClubsPostHasATitleAndLeavingEditsAsksFirst() throws Exception {
        Screens.start(U1);
        CreateDocActivity write = writeIn("c1");
        // Only c1's write screen shows the title field. Leaving it with nothing typed finishes it
        // at once. With typed content, back opens a dialog instead, and its positive button then
        // closes the screen.
        assertEquals(View.VISIBLE, write.findViewById(R.id.edt_title).getVisibility());
        write.onBackPressed();
        assertTrue(write.isFinishing());

        CreateDocActivity again = writeIn("c1");
        type(again, R.id.edt_content, "草稿");
        again.onBackPressed();
        assertTrue(!again.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> again.isFinishing());
    }

    @Test
    public void aTagRatedFromAListRowKeepsThePostsStoredTags() throws Exception {
        Screens.start(U2);
        ClubPostListActivity club = openClub("c2");
        ListView docs = list(club, R.id.list);
        await(() -> rows(docs).getCount() == 3);
        int row = 0;
        // Item positions count the header rows, so the index into the posts starts after
        // getHeaderViewsCount().
        while (!"d3".equals(((DocBean) docs.getItemAtPosition(row + docs.getHeaderViewsCount())).uuid)) {
            row++;
        }
        // getChildAt needs the index among the visible children, so the first visible position is
        // subtracted.
        View rowView = docs.getChildAt(row + docs.getHeaderViewsCount() - docs.getFirstVisiblePosition());
        ((DocLabelView) rowView.findViewById(R.id.dv_doc_label_root)).getChildAt(1).performClick();
        // Tapping tag 1 in the row raises its count to 2 in the stored DocBean, while tag 0 keeps
        // its name 补番.
        await(() -> DocBean.readFromDB(ctx(), "d3").doc_tags.get(1).plus_num == 2);
        assertEquals("补番", DocBean.readFromDB(ctx(), "d3").doc_tags.get(0).tag_name);
    }

    @Test
    public void searchFindsACreatedClubAndPost() throws Exception {
        Screens.start(U1);
        ClubBean club = new ClubBean();
        club.title = "星空观测会";
        club.description = "一起看星星";
        club.tag = new String[]{"天文"};
        club.icon = new FileBean();
        // The club icon is a local file path, taken from a downloaded seed picture.
        club.icon.path = seedPicture("seed/club_c3.png").getPath();
        Reply clubMade = new Reply();
        ClubTask.createClub(ctx(), club, clubMade);
        // Reply.await returns the new club's id, and the post is created in that club.
        String clubId = clubMade.await();
        DocBean doc = new DocBean();
        doc.club_id = clubId;
        doc.content = "今晚星空很清楚";
        Reply docMade = new Reply();
        ClubTask.createDoc(ctx(), doc, docMade);
        String docId = docMade.await();

        SearchEntryActivity entry = open(SearchEntryActivity.class, new Intent());
        GridView hot = (GridView) entry.findViewById(R.id.grid_club_hot_tag);
        // The search waits until the hot tag grid holds its twelve tags.
        await(() -> hot.getCount() == 12);
        search(entry, "星空");
        ListView clubs = (ListView) entry.findViewById(R.id.list_search_club);
        ListView posts = (ListView) entry.findViewById(R.id.list_search_doc);
        // For 星空, each list holds exactly the new club or the new post. With a single post, the
        // more link stays hidden.
        await(() -> clubs.getCount() == 1 && posts.getCount() == 1);
        assertEquals(clubId, ((ClubBean) clubs.getItemAtPosition(0)).uuid);
        assertEquals(docId, ((DocBean) posts.getItemAtPosition(0)).uuid);

        assertEquals(View.GONE, entry.findViewById(R.id.tv_search_doc_more).getVisibility());

        // Tapping the first hot tag fills in 新番 and runs a club search whose only result is c2.
        hot.performItemClick(null, 0, 0);
        assertEquals("新番", text(entry, R.id.edt_search));
        await(() -> clubs.getCount() == 1 && "c2".equals(((ClubBean) clubs.getItemAtPosition(0)).uuid));
        search(entry, "的");
        // For the keyword 的, the entry page lists 4 posts, and the more link opens the full post
        // search with 5 rows.
        await(() -> posts.getCount() == 4);
        entry.findViewById(R.id.tv_search_doc_more).performClick();
        SearchOneTypeActivity more = follow(entry, SearchOneTypeActivity.class);
        await(() -> rows(list(more, R.id.list_search)).getCount() == 5);
    }

    @Test
    public void eventSearchListsTheMatchingEvents() throws Exception {
        Screens.start(null);
        // TYPE 2 opens the one-type search for events.
        SearchOneTypeActivity a = open(SearchOneTypeActivity.class, new Intent().putExtra("TYPE", 2));
        search(a, "同人展");
        ListView events = list(a, R.id.list_search);
        await(() -> rows(events).getCount() == 1);
        assertEquals("[北京]同人展", ((EventBean) rows(events).getItem(0)).title);

        search(a, "春季动漫展");
        // For this keyword, the first item is a List whose row view is a GridView. Tapping its
        // first cell starts ScheduleDetailActivity for e1.
        await(() -> rows(events).getItem(0) instanceof List);
        GridView recommended = (GridView) rows(events).getView(0, null, events);
        recommended.performItemClick(null, 0, 0);
        assertEquals("e1", started(ScheduleDetailActivity.class).getStringExtra("event_id"));
    }
}
