package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Stand-in for Qiniu's UpCompletionHandler (com.qiniu.android.storage): hears the end of an
 * upload, on the main thread; response is the reply's JSON, or null.
 */
public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
