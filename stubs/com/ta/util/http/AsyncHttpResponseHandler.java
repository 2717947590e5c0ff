package com.ta.util.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for ThinkAndroid's AsyncHttpResponseHandler (com.ta.util.http). The send* methods run
 * on AsyncHttpClient's worker thread; onStart, onSuccess / onFailure and onFinish run, in that
 * order, on the main looper.
 */
public class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler() {
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(int statusCode, Header[] headers, String content) {
    }

    public void onFailure(Throwable error) {
    }

    /**
     * Reads the body as text (UTF-8 unless the reply names its charset); a status of 300 or more
     * is a failure.
     */
    protected void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String responseBody = null;
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toString(entity, "UTF-8");
            }
        } catch (Exception e) {
            sendFailureMessage(e, null);
            return;
        }
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
        }
    }

    protected void sendSuccessMessage(final int statusCode, final Header[] headers, final String responseBody) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    protected void sendFailureMessage(final Throwable e, String responseBody) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // The body of a failed reply is dropped here, while the library also passes it on
                // through onFailure(Throwable, String).
                onFailure(e);
            }
        });
    }

    void sendStartMessage() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendFinishMessage() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    private static void postToMain(Runnable r) {
        // Callbacks always go to the main looper here. The library posts to the looper of the
        // thread that built the handler, or calls directly on the worker thread when that thread
        // had none.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
