package com.qiniu.android.http;

/**
 * Stand-in for Qiniu's ResponseInfo (com.qiniu.android.http): the outcome of an upload, from the
 * upload server's reply.
 */
public class ResponseInfo {

    private final int mStatusCode;
    private final String mError;

    /**
     * @param statusCode the reply's HTTP status, or -1 when no reply came
     * @param error      the reply's "error" field or what kept the reply from coming; null if none
     */
    public ResponseInfo(int statusCode, String error) {
        mStatusCode = statusCode;
        mError = error;
    }

    public boolean isOK() {
        return mStatusCode == 200 && mError == null;
    }
}
