package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Stand-in for Qiniu's UploadManager (com.qiniu.android.storage). put() sends the file's raw
 * bytes on a worker thread with POST to the upload endpoint, query parameters key and token: that
 * of the app's server replacement (system property lalala.server + "qiniu/upload") when the
 * property is set, otherwise http://upload.qiniu.com/. The handler hears the key and the reply
 * on the main thread.
 */
public class UploadManager {

    private static final String DEFAULT_UPLOAD_URL = "http://upload.qiniu.com/";

    public UploadManager() {
    }

    /**
     * @param options upload options; none are supported, callers pass null
     */
    public void put(final File file, final String key, final String token,
                    final UpCompletionHandler completionHandler, Object options) {
        // The options argument is ignored here. Qiniu takes UploadOptions there for a mime type,
        // extra params and progress or cancel callbacks.
        new Thread("UploadManager") {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                CloseableHttpClient client = HttpClients.createDefault();
                try {
                    HttpPost post = new HttpPost(uploadUrl() + "?key=" + URLEncoder.encode(key, "UTF-8")
                            + "&token=" + URLEncoder.encode(token, "UTF-8"));
                    // Qiniu's form upload sends a multipart form carrying the file, key and token.
                    // This one posts the bare file bytes with key and token in the query string,
                    // so only a server expecting that shape accepts it.
                    post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
                    HttpResponse reply = client.execute(post);
                    int status = reply.getStatusLine().getStatusCode();
                    String body = reply.getEntity() == null ? "" : EntityUtils.toString(reply.getEntity(), "UTF-8");
                    String error = null;
                    try {
                        response = new JSONObject(body);
                        if (response.has("error")) {
                            error = response.optString("error");
                        }
                    } catch (Exception e) {
                        error = "reply is not JSON";
                    }
                    if (status != 200 && error == null) {
                        error = reply.getStatusLine().getReasonPhrase();
                    }
                    info = new ResponseInfo(status, error);
                } catch (Exception e) {
                    info = new ResponseInfo(-1, e.toString());
                } finally {
                    try {
                        client.close();
                    } catch (Exception ignored) {
                    }
                }
                final ResponseInfo result = info;
                final JSONObject json = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, result, json);
                    }
                });
            }
        }.start();
    }

    private static String uploadUrl() {
        String server = System.getProperty("lalala.server");
        return server == null || server.isEmpty() ? DEFAULT_UPLOAD_URL : server + "qiniu/upload";
    }
}
