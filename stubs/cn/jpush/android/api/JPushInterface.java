package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api). Push is a server that
 * commands devices, and none is reachable here: the calls do nothing and the device has no
 * registration id.
 */
public class JPushInterface {
    /**
     * The broadcast JPush's service sends to the app (category: the app's package) for each custom
     * message, with the extras below.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void resumePush(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Empty while the device is not registered with the push service, which it never is here.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
