package com.ta.util;

import android.util.Log;

import com.ta.util.log.ILogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ThinkAndroid's TALogger (com.ta.util): hands each line to every added ILogger; the
 * default logger, open from the start, prints to logcat.
 */
public class TALogger {

    private static final ILogger DEFAULT_LOGGER = new ILogger() {
        @Override
        public void print(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    };

    private static final List<ILogger> sLoggers = new CopyOnWriteArrayList<ILogger>();
    private static volatile boolean sOpenLog = true;

    static {
        sLoggers.add(DEFAULT_LOGGER);
    }

    public static void isOpenDefaultLogger(boolean isOpen) {
        if (isOpen) {
            addLogger(DEFAULT_LOGGER);
        } else {
            sLoggers.remove(DEFAULT_LOGGER);
        }
    }

    public static void addLogger(ILogger logger) {
        if (!sLoggers.contains(logger)) {
            sLoggers.add(logger);
        }
    }

    public static void isOpenLog(boolean isOpen) {
        sOpenLog = isOpen;
    }

    public static void d(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    private static void print(int priority, String tag, String message) {
        if (!sOpenLog) {
            return;
        }
        // Log.println refuses a null message, which LogUtils.LOGE may pass on.
        String text = String.valueOf(message);
        for (ILogger logger : sLoggers) {
            logger.print(priority, tag, text);
        }
    }
}
