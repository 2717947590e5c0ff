package com.quarera.lalala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quarera.lalala.login.RegisterInfo;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuId;
import com.quarera.lbs.WeatherUtils;

import java.util.concurrent.Callable;

import server.OtakuServer;

/**
 * Runs the server replacement (stubs/server) in-process for a test, on 127.0.0.1 with a free
 * port, and points the app's server addresses at it as the Application does for the system
 * property lalala.server.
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

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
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
