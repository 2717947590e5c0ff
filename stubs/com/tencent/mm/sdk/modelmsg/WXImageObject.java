package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.modelmsg): an image given by
 * its local path.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    private String mImagePath;

    public void setImagePath(String path) {
        mImagePath = path;
    }
}
