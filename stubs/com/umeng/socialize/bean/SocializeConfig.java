package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the configuration that Umeng social's UMSocialService.getConfig() returns. The
 * stand-in shows no toasts of its own, and its sign-in starts no activity for a result, so no
 * handler ever waits for one.
 */
public class SocializeConfig {

    public void openToast() {
    }

    public void closeToast() {
    }

    public void setSsoHandler(UMSsoHandler handler) {
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
