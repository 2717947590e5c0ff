package com.umeng.socialize.media;

/**
 * Stand-in for Umeng social's QQShareContent (com.umeng.socialize.media): a share to QQ.
 */
public class QQShareContent extends BaseShareContent {
}
