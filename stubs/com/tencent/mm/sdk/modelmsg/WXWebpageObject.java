package com.tencent.mm.sdk.modelmsg;

import android.text.TextUtils;

/**
 * Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.modelmsg): a link to a web
 * page.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    /**
     * A web page message needs its address.
     */
    public boolean checkArgs() {
        return !TextUtils.isEmpty(webpageUrl);
    }
}
