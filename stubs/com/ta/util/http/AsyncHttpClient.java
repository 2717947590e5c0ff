package com.ta.util.http;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for ThinkAndroid's AsyncHttpClient (com.ta.util.http). Each request really goes over
 * HTTP through the org.apache.http client on a worker thread; the handler's callbacks run on the
 * main looper. Bodies reach the handler as sent: nothing is decompressed for it.
 */
public class AsyncHttpClient {

    private static final int TIMEOUT = 15 * 1000;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncHttpClient");
            t.setDaemon(true);
            return t;
        }
    });

    private final CloseableHttpClient mHttpClient;

    public AsyncHttpClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build();
        mHttpClient = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager())
                .setDefaultRequestConfig(config)
                .disableContentCompression()
                .build();
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * The context is ignored here for every request. The library's client keeps each request under
     * its context so that cancelRequests can stop them together.
     */
    public void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        sendRequest(new HttpGet(url), responseHandler);
    }

    public void post(Context context, String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        post(context, url, null, params, null, responseHandler);
    }

    /**
     * Posts params as a UTF-8 url-encoded form with the given headers (either may be null).
     */
    public void post(Context context, String url, Header[] headers, RequestParams params,
                     String contentType, AsyncHttpResponseHandler responseHandler) {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            post.setEntity(params.getEntity());
        }
        if (headers != null) {
            post.setHeaders(headers);
        }
        if (contentType != null) {
            post.setHeader("Content-Type", contentType);
        }
        sendRequest(post, responseHandler);
    }

    private void sendRequest(final HttpUriRequest request, final AsyncHttpResponseHandler handler) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handler.sendStartMessage();
                CloseableHttpResponse response = null;
                try {
                    response = mHttpClient.execute(request);
                    handler.sendResponseMessage(response);
                } catch (Exception e) {
                    handler.sendFailureMessage(e, null);
                } finally {
                    if (response != null) {
                        EntityUtils.consumeQuietly(response.getEntity());
                        try {
                            response.close();
                        } catch (Exception ignored) {
                        }
                    }
                    handler.sendFinishMessage();
                }
            }
        });
    }
}
