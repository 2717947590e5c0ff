/*
 * Checks the actor picker that MainActivity shows to a logged-in user who has not chosen a
 * companion. Before each test, Gal.start logs in and the setup waits until GalControl.sActorPool
 * holds four actors. A test builds MainActivity, takes the picker as the latest dialog, swipes it
 * with nextPage and confirms. The test then checks the chosen nick in ActorControl, the saved
 * preference and the companion picture.
 */
package com.quarera.lalala.gal;

import static com.quarera.lalala.gal.Gal.ctx;
import static com.quarera.lalala.gal.Gal.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.utils.PreferenceHelper;
import com.quarera.view.SubtitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A logged-in user without a companion picks one in the full-screen picker. */
@RunWith(AppTestRunner.class)
public class ActorChoiceTest {

    @Before
    public void logIn() throws Exception {
        Gal.start(true);
        // nextPage maps pager positions to actor tags modulo 4, so it relies on this count.
        TestServer.idleUntil(() -> GalControl.sActorPool.size() == 4);
    }

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void theChosenActorBecomesTheCompanion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Back on the picker only shows the must-select toast; the picker stays open.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ctx().getString(R.string.a_msg_must_select_actor), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());

        View page = nextPage(picker);
        page.findViewById(R.id.view_actor_switch).performClick();
        // One second of looper time lets the switch's delayed work run before the detail panel is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_actor_detail_pannel).getVisibility());
        String name = ((TextView) page.findViewById(R.id.view_actor_name)).getText().toString();
        picker.findViewById(R.id.btn_select_actor_confirm).performClick();

        String nick = ActorControl.getsSelectActorNickName();
        // The confirmed nick must not be yz, and the pool entry under it must carry the name shown
        // on the swiped page.
        assertNotEquals("yz", nick);
        assertEquals(GalControl.sActorPool.get(nick).getName(), name);
        assertFalse(picker.isShowing());
        assertTrue(PreferenceHelper.hasSelectActor(ctx()));
        // The button picture is named btn_gal_show_ followed by the nick.
        assertEquals("btn_gal_show_" + nick, picture((ImageView) main.findViewById(R.id.iv_gal_show)));
        // On the first start the companion opens and speaks at once.
        final SubtitleView line = (SubtitleView) main.findViewById(R.id.subtitle_gal_loli);
        // The line is set asynchronously, so the test waits before comparing its speaker with the
        // chosen name.
        TestServer.idleUntil(() -> line.getSentence() != null);
        assertEquals(name, line.getSentence().name);
    }

    @Test
    public void choosingOnAnotherTabChangesTheClassTabsCompanion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ctx(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_KEY_TO_SCHEDULE_MINE, true)).setup().get();
        Dialog picker = ShadowDialog.getLatestDialog();
        nextPage(picker);
        picker.findViewById(R.id.btn_select_actor_confirm).performClick();
        String nick = ActorControl.getsSelectActorNickName();
        assertNotEquals("yz", nick);

        main.findViewById(R.id.tv_bottom_class).performClick();
        // Runs the tab switch at once, so that iv_gal_show is found in the class tab's view.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals("btn_gal_show_" + nick, picture((ImageView) main.findViewById(R.id.iv_gal_show)));
    }

    /** Swipes the picker to the next actor; returns that actor's page. */
    private static View nextPage(Dialog picker) {
        ViewPager pages = (ViewPager) picker.findViewById(R.id.pager_select_actor);
        // Jumps without a smooth scroll, and the idle lets the pager lay out its pages before they
        // are searched.
        pages.setCurrentItem(pages.getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Pages within three of the current one are built; the actor index is each page's tag.
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The tag is compared with the position modulo 4: position 5 matches the page tagged
            // 1.
            if (pages.getChildAt(i).getTag().equals(pages.getCurrentItem() % 4)) {
                return pages.getChildAt(i);
            }
        }
        // Fails the test when no built page carries the current actor's tag.
        throw new AssertionError("no page");
    }
}
