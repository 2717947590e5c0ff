/*
 * Sends OtakuQuery and OtakuResource requests over real HTTP to a JDK HttpServer on a free local
 * port. The server records the request path and body and answers with a fixed status and a
 * gzip-compressed JSON body. serve() also points OtakuBasic at the server, so it must run before
 * any request is made. The callback logs its start, success, fail and finish calls into one list.
 * awaitFinish pumps the main looper until the finish call arrives, and the tests then compare the
 * whole list.
 */
package com.quarera.lalala.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarera.lalala.AppTestRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * OtakuQuery's requests going over real HTTP to a local server, through the ThinkAndroid
 * stand-in, and the replies reaching the callback on the main thread.
 */
@RunWith(AppTestRunner.class)
public class OtakuTransportTest {

    private HttpServer mServer;
    /**
     * Written on the server's handler thread and read by the test after awaitFinish returns.
     */
    private String mRequestPath;
    private String mRequestBody;
    /**
     * The events are compared as one string, so both the order of the callbacks and their number
     * are checked.
     */
    private final List<String> mEvents = new ArrayList<>();

    private void serve(final int status, final String json) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequestPath = exchange.getRequestURI().getPath();
            mRequestBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
            // Each reply body is gzipped whatever the request asked for, so every test also
            // exercises the client's decompression.
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(json.getBytes("UTF-8"));
            }
            // The length sent in the headers is the compressed size, and it must be sent before
            // the body is written.
            exchange.sendResponseHeaders(status, gz.size());
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(gz.toByteArray());
            }
        });
        mServer.start();
        // The base URL ends in a slash, so request paths such as otakuhouse/query are appended
        // directly to it.
        OtakuBasic.setServer("http://127.0.0.1:" + mServer.getAddress().getPort() + "/", "http://127.0.0.1/cdn/");
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at end of stream. The > 0 check also stops the loop on a zero-length
        // read.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private final OtakuBasic.ReqResultCallback mCallback = new OtakuBasic.ReqResultCallback() {
        public void onSuccess(String data) { mEvents.add("success " + data); }
        public void onFail(String error) { mEvents.add("fail " + error); }
        public void onStart() { mEvents.add("start"); }
        public void onFinish() { mEvents.add("finish"); }
    };

    private void awaitFinish() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // After ten seconds the loop gives up instead of throwing, so a missing finish shows up as
        // a wrong event list in the assertion.
        while (!mEvents.contains("finish") && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper. Without this, the results would stay
            // queued and finish would never be recorded.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void searchPostsUtf8FormAndGetsGzippedData() throws Exception {
        // The data field is itself a JSON string, and the success callback receives it unescaped
        // as [{"club_id":"c1"}].
        serve(200, "{\"ok\":1,\"data\":\"[{\\\"club_id\\\":\\\"c1\\\"}]\"}");
        Context context = RuntimeEnvironment.getApplication();

        OtakuQuery.searchClub(context, 0, 20, "东方", mCallback);
        awaitFinish();

        assertEquals("/otakuhouse/query", mRequestPath);
        assertTrue(mRequestBody, mRequestBody.contains("Q=CLUB_SEARCH"));
        // The regex keeps only the value of the DATA form field. That value is URL-decoded and
        // parsed as JSON to check that the UTF-8 keyword arrived intact.
        String data = URLDecoder.decode(mRequestBody.replaceAll(".*DATA=([^&]*).*", "$1"), "UTF-8");
        assertEquals("东方", new JSONObject(data).getString("key"));
        assertEquals("[start, success [{\"club_id\":\"c1\"}], finish]", mEvents.toString());
    }

    @Test
    public void serverErrorStatusIsAConnectionFailure() throws Exception {
        serve(500, "{\"ok\":0}");

        OtakuQuery.searchClub(RuntimeEnvironment.getApplication(), 0, 20, "东方", mCallback);
        awaitFinish();

        // A 500 status produces ERR_ID_CONNECTION even though the body is valid JSON, and finish
        // still follows the failure.
        assertEquals("[start, fail ERR_ID_CONNECTION, finish]", mEvents.toString());
    }

    @Test
    public void aMissingDownloadFailsAndKeepsTheOldFile() throws Exception {
        serve(404, "{}");
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/rookie_guide.txt";
        File old = File.createTempFile("news", ".txt");
        Files.write(old.toPath(), "old".getBytes("UTF-8"));

        // Both download methods must return false on a 404 and leave the existing file's contents
        // as they were.
        assertFalse(OtakuResource.downloadFile(url, old.getPath()));
        assertFalse(OtakuResource.downloadFileNew(url, old.getPath()));
        assertEquals("old", new String(Files.readAllBytes(old.toPath()), "UTF-8"));
    }
}
