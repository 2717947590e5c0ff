package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.data.BasicBean;
import com.quarera.lalala.login.RegisterInfo;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuId;
import com.quarera.lbs.WeatherUtils;
import com.quarera.menu.MenuItem;
import com.quarera.view.MoePullToRefreshListView;
import com.ta.util.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.OtakuServer;

/**
 * Runs the server replacement (stubs/server) in-process for a test, on 127.0.0.1 with a free
 * port, and points the app's server addresses at it as the Application does for the system
 * property lalala.server; and the steps the screen tests share: opening and following screens,
 * typing, popup menus, waiting with the paused main looper.
 */
public final class TestServer {
    /** Password of the seed users (stubs/server/seed.json), e.g. mobile 13800000001 (u1). */
    public static final String PASSWORD = "lalala123";
    private static OtakuServer server;

    /** Starts a fresh server with the seed data; returns its base URL. */
    public static String start() throws Exception {
        stop();
        server = OtakuServer.start("127.0.0.1", 0);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty("lalala.server", base);
        OtakuBasic.setServer(base, base + "cdn/");
        WeatherUtils.setServer(base);
        return base;
    }

    /**
     * Stops the server once the requests still running, in the app's HTTP client and in the
     * server, have finished and their callbacks have run on the main looper, so that none comes
     * back in a later test; fails after 10 s.
     */
    public static void stop() {
        if (server != null) {
            try {
                ThreadPoolExecutor client = pool(AsyncHttpClient.class, "sExecutor", null);
                ThreadPoolExecutor served = pool(OtakuServer.class, "executor", server);
                idleUntil(() -> {
                    Thread.sleep(10); // a request handed to a pool thread just now shows as active by then
                    return client.getActiveCount() == 0 && served.getActiveCount() == 0
                            && shadowOf(Looper.getMainLooper()).isIdle();
                });
            } catch (Exception e) {
                throw new AssertionError(e);
            } finally {
                server.stop();
                server = null;
            }
        }
    }

    private static ThreadPoolExecutor pool(Class<?> owner, String name, Object of) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (ThreadPoolExecutor) field.get(of);
    }

    /** Logs a seed user in through the app's own login call. */
    public static void logIn(Context context, String mobile) throws Exception {
        RegisterInfo.account = mobile;
        RegisterInfo.password = PASSWORD;
        Reply reply = new Reply();
        OtakuId.login(context, reply);
        reply.await();
    }

    /** Runs the paused main looper until done is true; fails after 10 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out waiting for the server", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the main looper and moves its clock on until done (for timers and throttles); fails after 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Opens the screen as the system would for that intent (null: a plain start). */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent of the screen that from started last; checks its class. */
    public static Intent next(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    /** Opens the screen that from started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, next(from, cls));
    }

    /** Idles until the app starts an activity of cls; returns its intent. */
    public static Intent started(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Types the texts into the fields: id, text, id, text ... */
    public static void type(Activity a, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
    }

    /** The uuids of the clubs or docs the pull-to-refresh list under root shows, in order. */
    public static List<String> listed(View root) {
        ListView list = ((MoePullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        List<String> uuids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BasicBean) {
                uuids.add(((BasicBean) item).uuid);
            }
        }
        return uuids;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the entry with that text in the popup menu shown last. */
    public static void pick(Activity a, int text) {
        ListView menu = (ListView) popup().findViewById(R.id.list_menu_popup);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemText().equals(a.getString(text))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + a.getString(text));
    }

    /** A callback that keeps what the server answered. */
    public static class Reply implements OtakuBasic.ReqResultCallback {
        public volatile String data, error;

        public void onSuccess(String data) {
            this.data = data;
        }

        public void onFail(String error) {
            this.error = error;
        }

        public void onStart() {
        }

        public void onFinish() {
        }

        /** Waits for a success and returns its data. */
        public String await() throws Exception {
            idleUntil(() -> data != null || error != null);
            assertNull("error reply", error);
            return data;
        }

        /** Waits for a failure and checks its error code. */
        public void awaitError(String code) throws Exception {
            idleUntil(() -> data != null || error != null);
            assertEquals(code, error);
        }
    }
}
