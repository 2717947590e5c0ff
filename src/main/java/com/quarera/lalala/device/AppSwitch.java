/*
 * Compile-time switches for network permission, develop, editor, search-box and sandbox modes.
 */
package com.quarera.lalala.device;

/**
 * 开关
 */
public class AppSwitch {
    /** 开关是否打开网络权限 */
    public static final boolean NETWORK_PERMISSION = true;

    /**
     * Both !true flags evaluate to false.
     */
    public static final boolean IS_DEVELOP_MODE = !true;

    public final static boolean IS_EDITOR_VERSION = !true;

    private static final String TAG = "AppSwitch";

    // 是否搜索框在标题
    public static final boolean IS_SEARCH_OPEN = true;
    public final static boolean IS_SANDBOX = false;

}
