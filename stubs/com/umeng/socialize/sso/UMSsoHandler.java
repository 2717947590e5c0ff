package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stand-in for Umeng social's UMSsoHandler (com.umeng.socialize.sso): a platform's sign-in and
 * share handler. The stand-in's share and sign-in need no handler added and start no activity
 * for a result, so both calls have nothing to do.
 */
public class UMSsoHandler {

    public void addToSocialSDK() {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
