package com.quarera.webview;

/**
 * 记录用户的日志行为
 * 
 */
class UserLogger {
    
    /**
     * 访问页面
     */
    public static final int EVENT_WEB_VISIT_PAGE = 300000;
    
    /**
     * 访问页面的配置的初始URL
     */
    public static final int EVENT_WEB_VISIT_PAGE_URL = 300001;
    
    /**
     * 访问页面失败
     */
    public static final int EVENT_WEB_VISIT_PAGE_FAIL = 300002;
    
    /**
     * 访问页面失败时的URL
     */
    public static final int EVENT_WEB_VISIT_PAGE_FAIL_URL = 300003;
    
    /**
     * 按钮：刷新
     */
    public static final int EVENT_BTN_VIEW_REFRESH = 300004;

    /**
     * 按钮：返回
     */
    public static final int EVENT_BTN_GO_BACK_PAGE = 300005;

    /**
     * 按钮：返回时关闭
     */
    public static final int EVENT_BTN_GO_BACK_CLOSE_WEBVIEW = 300006;

    /**
     * 按钮：关闭WebView
     */
    public static final int EVENT_BTN_CLOSE_WEBVIEW = 300007;

    /**
     * 按钮：更多
     */
    public static final int EVENT_BTN_MENU_MORE = 300008;

    /**
     * 菜单：刷新
     */
    public static final int EVENT_MENU_REFRESH = 300009;

    /**
     * 菜单：拷贝链接
     */
    public static final int EVENT_MENU_COPY_LINK = 300010;

    /**
     * 菜单：发送到CC
     */
    public static final int EVENT_MENU_SEND_TO_CC = 300011;

    /**
     * 菜单：发送到CC完成
     */
    public static final int EVENT_MENU_SEND_TO_CC_FINISH = 300012;

    /**
     * 菜单：分享
     */
    public static final int EVENT_MENU_SHARE = 300013;

    /**
     * Action: to App
     */
    public static final int EVENT_ACTION_TO_APP = 300018;

    /**
     * 分享： 打开应用
     */
    public static final int EVENT_SHARE_TO_APP_START = 300014;

    /**
     * 分享：开始打开具体某个应用
     */
    public static final int EVENT_SHARE_TO_APP_WHICH = 300017;

    /**
     * 分享：找不到打开的应用
     */
    public static final int EVENT_SHARE_NO_APP = 300016;

    /**
     * Action: 当前APP无法处理
     */
    public static final int EVENT_ACTION_CURR_APP_CANT_HANDLE = 300019;
    
    /**
     * Action: App处理失败
     */
    public static final int EVENT_ACTION_TO_APP_FAIL = 300020;
    
    /**
     * 初始化过程开始
     */
    public static final int EVENT_INIT_START = 300021;
    
    /**
     * 初始化开始的URL
     */
    public static final int EVENT_INIT_START_URL = 300022;
}
