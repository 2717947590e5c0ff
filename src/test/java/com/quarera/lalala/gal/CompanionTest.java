/*
 * Exercises the companion on MainActivity's class tab. The private start helper goes through
 * WelcomeActivity into MainActivity, with the guide skipped and an actor marked as chosen, so no
 * picker appears. Each test then taps the companion views and waits with TestServer.idleUntil for
 * lines that arrive asynchronously. The server is stopped after each test.
 */
package com.quarera.lalala.gal;

import static com.quarera.lalala.gal.Gal.ctx;
import static com.quarera.lalala.gal.Gal.indexes;
import static com.quarera.lalala.gal.Gal.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.lalala.WelcomeActivity;
import com.quarera.lalala.fragment.GalFragment;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.lalala.login.LoginActivity;
import com.quarera.utils.PreferenceHelper;
import com.quarera.view.SubtitleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The companion on the class tab: the splash shows its picture, its button opens the portrait,
 * a tap on the portrait gives the next line, hide closes it; a guest is sent to login; a line from
 * the server pops up in a bubble while the portrait is closed.
 */
@RunWith(AppTestRunner.class)
public class CompanionTest {

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void theButtonOpensThePortraitAndTapsGiveLines() throws Exception {
        MainActivity main = start(true);
        final SubtitleView subtitle = (SubtitleView) main.findViewById(R.id.subtitle_gal_loli);
        main.findViewById(R.id.iv_gal_show).performClick();
        // The first line is set after the button tap and must be of the first-run type.
        TestServer.idleUntil(() -> subtitle.getSentence() != null);
        Sentence first = subtitle.getSentence();
        assertEquals(Sentence.TYPE_FIRST_RUN, first.type);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_gal_loli).getVisibility());
        assertEquals("柚子", ((TextView) main.findViewById(R.id.tv_gal_loli_name)).getText().toString());

        main.findViewById(R.id.view_gal_loli_clickable).performClick();
        // The wait compares object identity, so any new Sentence ends it, even one with the same
        // text.
        TestServer.idleUntil(() -> subtitle.getSentence() != first);
        Sentence next = subtitle.getSentence();
        assertNotEquals(Sentence.TYPE_FIRST_RUN, next.type);
        // On failure, the sentence text is shown as the message.
        assertTrue(next.sentence, next.priority >= 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The text is compared only after five seconds of looper time, so any delayed subtitle
        // updates have already run.
        assertEquals(next.sentence, subtitle.getText().toString());

        main.findViewById(R.id.iv_gal_hide).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_gal_loli).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_gal_show).getVisibility());
    }

    @Test
    public void aGuestIsSentToLogin() throws Exception {
        MainActivity main = start(false);
        main.findViewById(R.id.iv_gal_show).performClick();
        TestServer.next(main, LoginActivity.class);
    }

    @Test
    public void aServerLinePopsUpAndIsMarkedRead() throws Exception {
        MainActivity main = start(true);
        final SubtitleView bubble = (SubtitleView) main.findViewById(R.id.subtitle_gal_pop);
        // The bubble's timer fires (a minute after the tab was built).
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalFragment) {
                // The handler is private and the timer's delay is a minute, so the test reaches
                // the field by reflection and sends message 3 itself.
                Field handler = GalFragment.class.getDeclaredField("mHandler");
                handler.setAccessible(true);
                ((Handler) handler.get(f)).sendEmptyMessage(3);
            }
        }
        TestServer.idleUntil(() -> bubble.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("今天的课表你看过了吗？", bubble.getText().toString());
        // The line is marked read in the in-memory map under yz and in the default shared
        // preferences under read_tsukkomi.
        assertEquals("yz-1", GalControl.sReadTsukkomi.get("yz"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx()).getString("read_tsukkomi", "").contains("yz-1"));
        // Seven more seconds of looper time let the bubble hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    /**
     * Starts the app as a user who has chosen the default companion: the splash shows one of its
     * loading pictures, then the class tab opens with the companion's lines loaded.
     */
    private static MainActivity start(boolean logIn) throws Exception {
        Gal.start(logIn);
        // Skipping the guide and marking an actor as chosen lets the welcome screen lead straight
        // to MainActivity, with no actor picker.
        PreferenceHelper.setNeedGo2GuideActivity(ctx(), false);
        PreferenceHelper.setHasSelectActor(ctx(), true);
        Activity welcome = TestServer.open(WelcomeActivity.class, null);
        // The splash picture must be one of the four yz loading pictures.
        assertTrue(picture((ImageView) welcome.findViewById(R.id.iv_start_pic)).matches("ic_loading_[1-4]_yz"));
        // Two seconds of looper time let the welcome screen start MainActivity, which follow then
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MainActivity main = TestServer.follow(welcome, MainActivity.class);
        if (logIn) {
            // Only a logged-in start waits here, so that the companion's lines are loaded before
            // the tests use them.
            TestServer.idleUntil(() -> indexes(100).contains(101));
        }
        return main;
    }
}
