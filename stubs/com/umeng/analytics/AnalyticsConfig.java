package com.umeng.analytics;

/**
 * Stand-in for Umeng analytics' AnalyticsConfig (com.umeng.analytics): settings of a service that
 * is not reachable here; they are accepted and have no effect.
 */
public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }

    public static void setChannel(String channel) {
    }
}
