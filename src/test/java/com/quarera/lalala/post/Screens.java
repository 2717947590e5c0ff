package com.quarera.lalala.post;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.quarera.lalala.R;
import com.quarera.lalala.TestServer;
import com.quarera.menu.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the post screen tests: server and login, screens, waiting, popup menus. */
final class Screens {
    private Screens() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh server; the seed user with that mobile logs in through the app (null: a guest). */
    static void start(String mobile) throws Exception {
        TestServer.start();
        if (mobile != null) {
            TestServer.logIn(ctx(), mobile);
        }
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(ctx(), cls)).setup().get();
    }

    /** The intent of the screen that from started last; checks its class. */
    static Intent next(Activity from, Class<? extends Activity> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    /** Opens the screen that from started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, next(from, cls));
    }

    /** Runs the main looper (and its clock) until done; fails after 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Drags a pull-to-refresh list by dy pixels (positive: down from the top) and lets go. */
    static void pull(View list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + dy * i / 40f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 41, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The adapter of a list, without the pull-to-refresh header. */
    static Adapter rows(ListView list) {
        Adapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Taps the action bar menu icon and returns the texts of the popup menu. */
    static List<String> openMenu(Activity a) {
        a.findViewById(R.id.iv_menu_1).performClick();
        ListView menu = menuList();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            texts.add(((MenuItem) menu.getItemAtPosition(i)).getItemText());
        }
        return texts;
    }

    /** Taps the entry with that text in the open popup menu. */
    static void pick(Activity a, int text) {
        ListView menu = menuList();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemText().equals(a.getString(text))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + a.getString(text));
    }

    private static ListView menuList() {
        return (ListView) popup().findViewById(R.id.list_menu_popup);
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
