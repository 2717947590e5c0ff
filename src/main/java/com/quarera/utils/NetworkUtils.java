package com.quarera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return EnviromentUtils.isNetworkAvailable(context);
    }

    /** The active network is connected. */
    public static boolean isConnected(Context context) {
        NetworkInfo ni = getActiveNetwork(context);
        return ni != null && ni.isConnected();
    }

    /** The active network is Wi-Fi (large pictures are loaded then). */
    public static boolean isWifi(Context context) {
        NetworkInfo ni = getActiveNetwork(context);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
