/*
 * Holds the server base addresses and the HTTP response handlers that turn raw responses into
 * ReqResultCallback calls. GzipHandler gunzips every response body and routes it by status code.
 * BasicHandler, which it extends, forwards start, finish and failures to the callback.
 * DefaultHandler unwraps the JSON envelope, passing on its data field or its error code. The URL
 * fields are shared mutable statics, so initUrls or setServer must run before any request reads
 * them. getTokenHeader supplies the access-token header.
 */
package com.quarera.lalala.otaku;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.log.LogUtils;
import com.ta.util.http.AsyncHttpResponseHandler;

import java.io.EOFException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class OtakuBasic {
    protected static final String TAG = "OtakuApi";
    public final static int OVER_TIME = 2000;

    protected static String URL = "https://203.0.113.10/";
    protected static String URL_QINIU = "http://cdn-prod.example/";
    /**
     * The derived URLs are concatenated from URL once, at class load. Changing URL alone would
     * leave them on the old host, which is why initUrls and setServer rebuild all three.
     */
    protected static String URL_QUERY_V2 = URL + "otakuhouse/query/v2";
    protected static String URL_QUERY = URL + "otakuhouse/query";
    protected static String URL_COMMAND = URL + "otakuhouse/command";
    /**
     * Built on each call, so it always follows the current URL_QINIU.
     */
    public static String getNewsSentenceUrls() {
        return URL_QINIU + "rookie_guide.txt";
    }

    public static void initUrls() {
        // URL is assigned before the three derived URLs, which are rebuilt from its new value.
        URL = "https://203.0.113.20/";
        URL_QINIU = "http://cdn-test.example/";
        URL_QUERY = URL + "otakuhouse/query";
        URL_COMMAND = URL + "otakuhouse/command";
        URL_QUERY_V2 = URL + "otakuhouse/query/v2";
    }

    /**
     * Points the API and the CDN at other hosts (the Application's server-address setting).
     */
    public static void setServer(String url, String urlQiniu) {
        // The paths are appended with no separator, so url needs a trailing slash or the host runs
        // straight into "otakuhouse".
        URL = url;
        URL_QINIU = urlQiniu;
        URL_QUERY = URL + "otakuhouse/query";
        URL_COMMAND = URL + "otakuhouse/command";
        URL_QUERY_V2 = URL + "otakuhouse/query/v2";
    }

    /**
     * onSuccess receives either the whole response body (BasicHandler) or only its data field
     * (DefaultHandler). onFail receives a server error code, "ERR_ID_CONNECTION" or an empty
     * string.
     */
    public static interface ReqResultCallback {
        public void onSuccess(String userfulData);
        public void onFail(String error);
        public void onStart();
        public void onFinish();
    }


    //==============================handlers===============

    private static class BasicHandler extends AsyncHttpResponseHandler {
        protected ReqResultCallback mCallback;
        public BasicHandler(ReqResultCallback callback){
            mCallback = callback;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content)
        {
            LogUtils.LOGD(TAG, content);
            // Only status 200 with ok equal to SERVER_OK reaches the callback, carrying the full
            // JSON text. Another ok value, another 2xx status or unparseable JSON gives no
            // callback at all; only the parse error is logged.
            if (statusCode == HttpStatus.SC_OK) {
                try {
                    JSONObject json = new JSONObject(content);
                    int ok = json.optInt("ok");
                    if (ok == SERVER_OK) {
                        if(mCallback != null){
                            mCallback.onSuccess(content);
                        }
                    }

                } catch(Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Whatever the Throwable, the callback only ever sees the single code
            // "ERR_ID_CONNECTION"; the details go to the log.
            LogUtils.LOGE(TAG, "onFailure ", error);
            if(mCallback != null){
                mCallback.onFail("ERR_ID_CONNECTION");
            }
        }

        @Override
        public void onStart() {
            LogUtils.LOGD(TAG, "onStart ");
            if(mCallback != null){
                mCallback.onStart();
            }
        }

        @Override
        public void onFinish() {
            LogUtils.LOGD(TAG, "onFinish ");
            if(mCallback != null){
                mCallback.onFinish();
            }
        }
    }

    protected static String readGzipResponse(HttpResponse response) {
        // The buffer starts at 100 KB and grows as needed. Data is read in 3 KB chunks until read
        // returns -1.
        ByteArrayBuffer byteBuffer = new ByteArrayBuffer(1024*100);

        try{
            HttpEntity entity = response.getEntity();

            GZIPInputStream gis = new GZIPInputStream(entity.getContent());
            byte[] buffer = new byte[3072];
            int length = 0;
            while ((length = gis.read(buffer)) > 0) {
                byteBuffer.append(buffer, 0, length);
            }

            gis.close();
        } catch(EOFException e3) {
            //ignore
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }

        // The bytes are decoded with the platform default charset.
        return new String(byteBuffer.toByteArray());
    }

    protected static class GzipHandler extends BasicHandler {
        public GzipHandler(ReqResultCallback callback) {
            super(callback);
        }

        @Override
        protected void sendResponseMessage(HttpResponse response) {
            StatusLine status = response.getStatusLine();
            String responseBody = readGzipResponse(response);
            LogUtils.LOGD(TAG, "handleGzipResult = " + responseBody + ", status = " + status);

            if(status.getStatusCode() >= 300) {
                sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
            } else {
                sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
            }
        }

    }

    protected static class DefaultHandler extends GzipHandler {

        public DefaultHandler(ReqResultCallback callback) {
            super(callback);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content)
        {
            if (statusCode == HttpStatus.SC_OK) {
                try {
                    JSONObject json = new JSONObject(content);
                    int ok = json.optInt("ok");
                    if (ok == SERVER_OK) {
                        if(mCallback != null){
                            // optString yields "" when data is absent, so a successful callback
                            // can receive an empty string.
                            mCallback.onSuccess(json.optString("data"));
                        }
                    } else {
                        // The error code is read from error_code, or from err_code when error_code
                        // is missing or empty. If both are absent, onFail gets an empty string.
                        String errorCode = json.optString("error_code");
                        if(TextUtils.isEmpty(errorCode)){
                            errorCode = json.optString("err_code");
                        }
                        LogUtils.LOGE("DefaultHandler", "get Server Error = " + errorCode);
                        if(mCallback != null){
                            mCallback.onFail(errorCode);
                        }
                    }

                } catch(Exception e) {
                    // A JSON parse error, for instance from the empty body left by a failed
                    // gunzip, is reported like a connection failure, as "ERR_ID_CONNECTION".
                    if(mCallback != null){
                        mCallback.onFail("ERR_ID_CONNECTION");
                    }
                    LogUtils.LOGE(TAG, e);
                }
            }
        }
    }

    public final static int SERVER_OK = 1;
    public final static int SERVER_ERROR = 0;
    public static final String SERVER_Y = "Y";
    public static final String SERVER_N = "N";
    public static final String X_ACCESS_TOKEN = "X-ACCESS-TOKEN";
    public static final String DOC_NICE = "DOC_NICE";
    public static final String DOC_COMMENT = "DOC_COMMENT";
    public static final String COMMENT_COMMENT = "COMMENT_COMMENT";
    public static final String SYSTEM = "SYSTEM";

    protected final static Header[] getTokenHeader(Context ctx){
        Header[] headers = null;
        // Returns null when no token is stored, so callers must accept a null header array.
        // Otherwise it returns a single X-ACCESS-TOKEN header and, as a side effect, marks the
        // token as used now.
        if (!TextUtils.isEmpty(AccountHelper.getAccessToken(ctx)))
        {
            BasicHeader header = new BasicHeader(X_ACCESS_TOKEN, AccountHelper.getAccessToken(ctx));
            headers = new Header[] { header };
            AccountHelper.updateAccessTokenTimeToNow();
        }
        return headers;
    }

    public static int LENGTH = 20;

}
