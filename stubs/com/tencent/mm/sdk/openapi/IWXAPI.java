package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi): the app's line to the WeChat
 * program.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();
}
