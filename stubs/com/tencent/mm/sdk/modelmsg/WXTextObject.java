package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXTextObject (com.tencent.mm.sdk.modelmsg): a text message.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
