/*
 * Builds MainActivity fully with Robolectric, with a fresh TestServer per test. The tab test
 * clicks each bottom tab and checks that only it is selected and that the visible MainAbsFragment
 * reports that tab's type. The back test presses Back twice and expects a toast after the first
 * press and the finish only after the second.
 */
package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.quarera.lalala.fragment.MainAbsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's bottom tabs and its two-press Back exit. */
@RunWith(AppTestRunner.class)
public class MainTabsTest {
    /**
     * A tab's index here equals the type its fragment reports, as the loop below asserts.
     */
    private static final int[] TABS = {R.id.tv_bottom_class, R.id.tv_bottom_schedule,
            R.id.tv_bottom_group, R.id.tv_bottom_personal};

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void bottomTabsSwitchTheShownFragment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ending on 0 comes back to the class tab, after three other tabs have been shown.
        for (int type : new int[]{1, 2, 3, 0}) {
            main.findViewById(TABS[type]).performClick();
            // Commits the fragment switch so that isVisible reflects it.
            main.getSupportFragmentManager().executePendingTransactions();
            for (int i = 0; i < TABS.length; i++) {
                assertEquals(i == type, main.findViewById(TABS[i]).isSelected());
            }
            MainAbsFragment shown = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment of type 4 can be visible alongside the tab's fragment, so it is left
                // out; the last other match wins.
                if (f.isVisible() && f instanceof MainAbsFragment && ((MainAbsFragment) f).getType() != 4) {
                    shown = (MainAbsFragment) f;
                }
            }
            assertEquals(type, shown.getType());
        }
    }

    @Test
    public void backExitsOnlyOnTheSecondPress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.a_msg_click_twice_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
