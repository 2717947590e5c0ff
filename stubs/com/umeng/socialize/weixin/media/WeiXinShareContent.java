package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

/**
 * Stand-in for Umeng social's WeiXinShareContent (com.umeng.socialize.weixin.media): a share to
 * WeChat.
 */
public class WeiXinShareContent extends BaseShareContent {
}
