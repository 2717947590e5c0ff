package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Stand-in for Umeng social's UMQQSsoHandler (com.umeng.socialize.sso): the QQ handler.
 */
public class UMQQSsoHandler extends UMSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }
}
