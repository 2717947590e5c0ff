package com.quarera.webview;

import android.app.Activity;

/**
 * web db交互接口
 * 
 */
public interface WebViewAppInterface {
    /**
     * 获取用户Token
     */
    String requestUserToken();
    
    /**
     * 获取WebView UserAgent
     */
    String getWebViewUserAgent();
    
    /**
     * 获取缓存目录地址
     */
    String getCacheDirPath();
    
    /**
     * WebViewActivity生命周期回调机制
     */
    void onWebViewActivityCreate(Activity webActivity);
}
