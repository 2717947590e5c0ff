package com.ta.util.log;

/**
 * Stand-in for ThinkAndroid's ILogger (com.ta.util.log): one destination of TALogger's lines.
 * priority is one of android.util.Log's levels (Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR).
 */
public interface ILogger {
    void print(int priority, String tag, String message);
}
