package com.quarera.log;

/**
 * Records what the user does (the event ids of webview.UserLogger) as one log line each.
 */
public class UserLogWriter {
    private static final String TAG = "UserLog";

    public static void print(int eventId) {
        LogUtils.LOGD(TAG, "event " + eventId);
    }

    public static void printValue(int eventId, String value) {
        LogUtils.LOGD(TAG, "event " + eventId + " = " + value);
    }
}
