/*
 * Clipboard and network helpers that report their outcome to the user with a short toast and also
 * return a boolean. checkNetworkAndShowError builds on isNetworkAvailable, so both share the same
 * rule for what counts as connected.
 */
package com.quarera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.quarera.log.LogUtils;

public class EnviromentUtils {
    private final static String TAG = "EnviromentUtils";

    /**
     * 拷贝链接到剪切板
     *
     * @param context
     * @param text
     */
    @SuppressWarnings("deprecation")
    public static boolean copyStringToClipBoard(Context context,String text) {
        boolean res = false;
        // Returns true only if both the copy and the success toast complete. It returns false when
        // the service is missing or when either step throws.
        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (c != null) {
            try {
                c.setText(text);
                Toast.makeText(context, R.string.util_a_msg_copy_url_success, Toast.LENGTH_SHORT).show();
                res = true;
            } catch (Exception ex) {
                LogUtils.LOGE(TAG, "go2CopyLink Exception ", ex);
                res = false;
            }
        }
        return res;
    }
    /**
     * 当前网络是否已经连通
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Stays false when the context, the connectivity service or an active network is missing.
        boolean isAvailable = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    // Only the active network is checked. Other networks the device may have are
                    // ignored.
                    isAvailable = ni.isAvailable();
                    LogUtils.LOGI(TAG, "isNetworkAvailable = " + isAvailable);
                }
            }
        }
        return isAvailable;
    }

    /**
     * 如果没有联网，弹个吐司显示网络无法连接
     *
     * @param context
     *
     * */
    public static boolean checkNetworkAndShowError(Context context) {
        // Returns true when the network is available. Otherwise it shows an error toast and
        // returns false, so callers can stop before making a request.
        boolean res = true;
        if (!isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.a_msg_network_unavailable, Toast.LENGTH_SHORT)
                    .show();
            res = false;
        }
        return res;
    }
}
