/*
 * Entry activity that inherits all behaviour from WXCallbackActivity.
 */
package com.quarera.lalala.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
