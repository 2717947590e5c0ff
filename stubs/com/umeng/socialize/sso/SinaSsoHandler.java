package com.umeng.socialize.sso;

/**
 * Stand-in for Umeng social's SinaSsoHandler (com.umeng.socialize.sso): the Sina Weibo handler.
 */
public class SinaSsoHandler extends UMSsoHandler {
}
