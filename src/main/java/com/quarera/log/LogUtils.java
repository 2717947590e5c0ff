/*
 * Static logging facade over TALogger with one flag per level. Each level has three overloads that
 * all funnel into the (TAG, content, Throwable) form. Debug, info and warn turn a null content
 * into "" and append a newline and the stack trace when a Throwable is given. initLog toggles the
 * default logger and, when asked and given a context, adds one file logger that is created once
 * and reused.
 */
package com.quarera.log;

import android.content.Context;
import android.util.Log;

import com.ta.util.TALogger;
import com.ta.util.log.ILogger;

public class LogUtils {

    public static final String BASE_FILENAME = "neta.log";

    private static boolean LOG_DEBUG = true;
    private static boolean LOG_ERROR = true;
    private static boolean LOG_VERBOSE = true;
    private static boolean LOG_INFO = true;
    private static boolean LOG_WARN = true;

    private static ILogger fileLogger;

    public static void initLog(Context context, boolean LOG_CAT, boolean LOG_FILE) {
        TALogger.isOpenDefaultLogger(LOG_CAT);
        if(LOG_FILE && context != null){
            // The file logger is built only once; later initLog calls add the same instance again.
            if(fileLogger == null){
                fileLogger = new ITAPrintToDataLogger(context);
            }
            TALogger.addLogger(fileLogger);
        }
    }

    public static void isOpenLog(boolean isOpen) {
        TALogger.isOpenLog(isOpen);
    }

    public static void LOGD(String TAG, String content) {
        LOGD(TAG, content, null);
    }

    public static void LOGD(String TAG, Throwable tr) {
        LOGD(TAG, null, tr);
    }

    public static void LOGD(String TAG, String content, Throwable tr) {
        if (LOG_DEBUG) {
            content = content==null?"":content;
            String stackStr = tr != null ? "\n"+Log.getStackTraceString(tr) : "";
            TALogger.d(TAG, content + stackStr);
        }
    }

    public static void LOGI(String TAG, String content) {
        LOGI(TAG, content, null);
    }

    public static void LOGI(String TAG, Throwable tr) {
        LOGI(TAG, null, tr);
    }

    public static void LOGI(String TAG, String content, Throwable tr) {
        if (LOG_INFO) {
            content = content==null?"":content;
            String stackStr = tr != null ? "\n"+Log.getStackTraceString(tr) : "";
            TALogger.i(TAG, content + stackStr);
        }
    }

    public static void LOGW(String TAG, String content) {
        LOGW(TAG, content, null);
    }

    public static void LOGW(String TAG, Throwable tr) {
        LOGW(TAG, null, tr);
    }

    public static void LOGW(String TAG, String content, Throwable tr) {
        if (LOG_WARN) {
            content = content==null?"":content;
            String stackStr = tr != null ? "\n"+Log.getStackTraceString(tr) : "";
            TALogger.w(TAG, content + stackStr);
        }
    }

    public static void LOGE(String TAG, String content) {
        LOGE(TAG, content, null);
    }

    public static void LOGE(String TAG, Throwable tr) {
        LOGE(TAG, null, tr);
    }

    public static void LOGE(String TAG, String content, Throwable tr) {
        if (LOG_ERROR) {
            // Without a Throwable the content goes through unchanged; with one, the throwable's
            // string form, a newline and its stack trace are appended.
            if(tr == null){
                TALogger.e(TAG,content);
            }else{
                String stack = tr + "\n" + Log.getStackTraceString(tr);
                content = content==null?"":content;
                TALogger.e(TAG, content + stack);
            }
        }
    }


}
