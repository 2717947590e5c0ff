package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for Umeng social's UMWXHandler (com.umeng.socialize.weixin.controller): the WeChat
 * handler, for chats or, with setToCircle(true), the timeline. The stand-in's share goes through
 * Android's share intent, so these settings change nothing.
 */
public class UMWXHandler extends UMSsoHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }

    public void showCompressToast(boolean show) {
    }
}
