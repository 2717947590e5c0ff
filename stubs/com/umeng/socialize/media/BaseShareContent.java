package com.umeng.socialize.media;

/**
 * Stand-in for Umeng social's BaseShareContent (com.umeng.socialize.media): what a share carries.
 * The stand-in's share sends text, so the image is accepted and not sent.
 */
public abstract class BaseShareContent {

    private String mTitle;
    private String mShareContent;
    private String mTargetUrl;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareContent(String shareContent) {
        mShareContent = shareContent;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public void setShareImage(UMImage image) {
    }

    public String getTitle() {
        return mTitle;
    }

    public String getShareContent() {
        return mShareContent;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }
}
