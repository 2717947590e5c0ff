/*
 * Fills a share record from a web page's URL, title, description and icon, then fetches the icon
 * into a local cache file on a background thread. parseFromHtmlString sets the public fields and
 * calls saveThumbToFile. That method skips all work once the thumb is marked OK, deletes any
 * earlier file at the cache path and hands off to downloadIcon. The download thread then sets the
 * OK flag from the download result.
 */
package com.quarera.webview;

import android.text.TextUtils;
import android.webkit.WebView;

import com.quarera.log.LogUtils;

import java.io.File;

/**
 * 分享的信息对象
 * 
 */
public class UrlShareItem {
    private static final String TAG = "UrlShareItem";

    public String url;
    public String title;
    public String description;
    public String thumb;
    public String thumbUrl;

    /**
     * Set only by the download thread. Once it is true, later parses keep the existing thumb and
     * start no new download.
     */
    private boolean mIsThumbOK = false;

    public void setThumbOK(boolean isOK) {
        mIsThumbOK = isOK;
    }

    public static void parseFromHtmlString(WebView webView, String url, String webTitle, String metaDescription, String webIcon, UrlShareItem autoShareInfo) {
        if (autoShareInfo == null) {
            LogUtils.LOGD(TAG, "pareseFromHtmlString illegal argurement " + autoShareInfo + ", title = " + webTitle);
            return;
        }
        long time = System.currentTimeMillis();
        autoShareInfo.url = url;
        autoShareInfo.title = webTitle;
        autoShareInfo.description = metaDescription;
        autoShareInfo.thumbUrl = WebViewUtils.calculateIconUrl(url, webIcon);

        saveThumbToFile(autoShareInfo, webView);
        
        LogUtils.LOGD(TAG, "url = " + autoShareInfo.url + ", title = " + autoShareInfo.title
                + ", des = " + autoShareInfo.description + ", thumb = " + autoShareInfo.thumbUrl
                + "; isLoadfinish =  cost " + (System.currentTimeMillis() - time));
    }
    
    private static void saveThumbToFile(UrlShareItem autoShareInfo, WebView webView) {
        if (autoShareInfo.mIsThumbOK) {
            return;
        }
        
        autoShareInfo.thumb = WebViewUtils.getCacheThumb(autoShareInfo.thumbUrl);

        if (autoShareInfo.thumb == null) {
            LogUtils.LOGD(TAG, "error thumb file path; return");
            return;
        }

        // Any earlier file at the cache path is removed before a new download writes there.
        File thumbFile = new File(autoShareInfo.thumb);
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
        
        // With no icon URL nothing is downloaded, so the flag stays false and the cache file stays
        // deleted.
        if (TextUtils.isEmpty(autoShareInfo.thumbUrl)){
            return;
        }
        
        downloadIcon(autoShareInfo);
    }
    
    private static void downloadIcon(UrlShareItem autoShareInfo) {
        if (autoShareInfo == null || autoShareInfo.thumbUrl == null
                || autoShareInfo.mIsThumbOK){
            LogUtils.LOGD(TAG, "downLoadIcon() not execute by illegal arguement");
            return;
        }
        
        // The flag changes only when the download finishes. Until then, another parse of the same
        // item still sees false and goes through the same steps again.
        final UrlShareItem item = autoShareInfo;
        new Thread() {
            public void run() {
                boolean res = WebViewUtils.downloadIcon(item.thumbUrl, item.thumb);
                item.setThumbOK(res);
            }   
        }.start();
    }
}
