package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api). Push is a server that
 * commands devices, and none is reachable here: the calls do nothing and the device has no
 * registration id.
 */
public class JPushInterface {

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
