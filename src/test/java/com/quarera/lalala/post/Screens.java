package com.quarera.lalala.post;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the post screen tests: server and login, pull-to-refresh lists, the page menu. */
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

    /** Holds a finger on v for a second and lifts it, as a long press on a device. */
    static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter of a list, without the pull-to-refresh header. */
    static Adapter rows(ListView list) {
        Adapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Taps the action bar menu icon and returns the texts of the popup menu. */
    static List<String> openMenu(Activity a) {
        a.findViewById(R.id.iv_menu_1).performClick();
        ListView menu = (ListView) TestServer.popup().findViewById(R.id.list_menu_popup);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            texts.add(((MenuItem) menu.getItemAtPosition(i)).getItemText());
        }
        return texts;
    }
}
