/*
 * Static helpers for the in-app browser. init stores the Application, which must implement
 * WebViewAppInterface, as the shared callback and creates its cache directory; getCacheThumb and
 * handleUrlWithUserToken read that callback, so init must run before either of them. The other
 * methods keep no state. They snapshot a WebView into a Bitmap, save it as a JPEG, download a
 * resource to a file, and rewrite URLs by adding or removing the token, adding a missing http
 * scheme, resolving icon paths or extracting the host. Failures are logged and become false, null
 * or the unchanged input rather than exceptions.
 */
package com.quarera.webview;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quarera.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 辅助工具类
 *
 *
 */
class WebViewUtils {
    private static final String TAG = "WebViewUtils";

    public static final String APP_NAME_CAMSCANNER = "CamScanner";
    public static final String APP_NAME_CAMCARD = "CamCard";

    // 为分享webpage时，生成缩略图
    // true: 用WebView的快照作为缩略图
    static final boolean SWITCH_SHARE_THUMB_USE_SNAP = false;

    public static String sBackUrl = null;

    /**
     * Set only by init and null until then, so methods that read it throw a NullPointerException
     * if called earlier.
     */
    public static WebViewAppInterface sWebDbInterface; // 给CS使用的回调接口

    /**
     * 初始化
     * @param app
     */
    static void init(Application app) {
        if(app instanceof WebViewAppInterface) {
            sWebDbInterface = (WebViewAppInterface) app;
        } else {
            throw new IllegalArgumentException("使用浏览器模块，Application必须继承 WebViewApplication 接口");
        }

        // 初始化目录
        File cache = new File(sWebDbInterface.getCacheDirPath());
        // getCacheThumb repeats this check, so the directory is recreated there if it is removed
        // after init.
        if (!cache.exists()) {
            cache.mkdirs();
            LogUtils.LOGD(TAG, "init mkdirs " + cache);
        }
    }

    /**
     * 保存Bitmap到文件，返回成功还是失败
     *
     * @param path 要保存到的文件路径
     * @param bitmap 要保存的位图
     * @return 是否保存成功，如果没有位图或无文件路径，则失败
     */
    static boolean saveBitmapToJPEGFile(String path, Bitmap bitmap) {
        // Stays false when bitmap is null, path is empty, the file cannot be opened or compress
        // reports failure.
        boolean isSuccess = false;
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                LogUtils.LOGE(TAG, e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }
            }
        }
        LogUtils.LOGD(TAG, "saveBitmapToJPEGFile " + path + " = " + isSuccess);
        return isSuccess;
    }
    /**
     * 获取WebView的图片快照
     * @param webView
     * @return
     */
    static Bitmap getWebViewSnapshot(WebView webView) {
        Bitmap bitmap = null;
        try {
            // The bitmap matches the view's current size. Catching OutOfMemoryError lets a very
            // large page yield null instead of crashing the caller.
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
        } catch (OutOfMemoryError e) {
            LogUtils.LOGD(TAG, "getWebviewSnapshot oom", e);
        }
        LogUtils.LOGD(TAG, "getWebviewSnapshot to " + bitmap);
        return bitmap;
    }

    /**
     * 获取缩略图的缓存所存的地址
     * @param sameFileName 与它同一文件夹的文件，
     * @return 该缩略图的缓存文件路径
     */
    static String getCacheThumb(String sameFileName) {
        File thumbDir = new File(sWebDbInterface.getCacheDirPath());
        if (!thumbDir.exists()) {
            thumbDir.mkdirs(); // 创建目录
        }

        // Only the extension of sameFileName is kept: "a/b.png" gives "<cache>/thumb123.png", and
        // null or a name without a dot gives "<cache>/thumb123.jpg". The base name is fixed, so
        // later thumbnails with the same extension overwrite earlier ones.
        String tail = ".jpg";
        if(sameFileName != null && sameFileName.contains(".")) {
            tail = sameFileName.substring(sameFileName.lastIndexOf('.'));
        }
        File thumb = new File(thumbDir, "thumb123" + tail);
        return thumb.getAbsolutePath();
    }

    /**
     * 获取某一链接的域名(sourcse或来源，就是域名)，形如www.google.com，取google.com
     * @param url
     * @return 域名
     */
    static String getUrlSource(String url) {
        String source = null;
        if(!TextUtils.isEmpty(url)){
            try {
                URL parsedUrl = new URL(url); // 确定url有域名和协议，否则没办法解析
                source = parsedUrl.getHost();
                if(source != null && source.startsWith("www.")){ // 去掉www.
                    source = source.substring(4, source.length());
                }
            } catch (MalformedURLException e) {
                LogUtils.LOGE(TAG, e);
            }
        }
        LogUtils.LOGD(TAG, "getUrlSource source = " + url + " to " + source);
        return source;
    }

    /**
     * 获取非敏感的网页分享出去的URL，去掉 token=....
     * @param oriUrl 原始网页
     * @return 去掉token后的可分享路径
     */
    static String getSharableUrl(String oriUrl) {
        String sharableUrl = oriUrl;
        // Only URLs whose host passes isIntsigWebUrl are stripped; any other URL is returned
        // unchanged even if it contains "token=".
        if(!TextUtils.isEmpty(sharableUrl) && oriUrl.contains("token=")) {
            if(isIntsigWebUrl(oriUrl)) {
                // 去掉token=1234567&，无论token所在的位置
                int startIdx = sharableUrl.indexOf("token=");
                int endIdx = sharableUrl.indexOf('&', startIdx + 1);
                boolean hasLeadingAmpersand = false;
                // A preceding '&' is cut together with the token and the trailing '&' is kept:
                // "?a=1&token=T&b=2" loses "&token=T" and becomes "?a=1&b=2".
                if(startIdx - 1 >= 0 && sharableUrl.charAt(startIdx - 1) == '&') {
                    hasLeadingAmpersand = true;
                    startIdx -= 1;
                }
                if(endIdx < 0) { // token=1234（结尾） 的情况
                    endIdx = sharableUrl.length();
                    // When the token is the only parameter, the '?' is cut too, so "p?token=T"
                    // becomes "p".
                    if(!hasLeadingAmpersand && sharableUrl.charAt(startIdx - 1) == '?') {
                        startIdx -= 1;
                    }
                }else{ // token=123&page=XXX 的情况
                    if(hasLeadingAmpersand) {

                    }else {
                        // With no leading '&', the trailing one is cut instead: "?token=T&b=2"
                        // loses "token=T&" and becomes "?b=2".
                        endIdx += 1;
                    }
                }
                String token = sharableUrl.substring(startIdx,endIdx);
                // replace removes every occurrence of the cut-out text, not only the one found at
                // startIdx.
                sharableUrl = sharableUrl.replace(token, "");
            }

        }
        LogUtils.LOGD(TAG, "getSharableUrl to " + sharableUrl);
        return sharableUrl;
    }

    /**
     * 解析html中的转义字符串
     * @param htmlStr
     * @return
     */
    static String htmlDecode(String htmlStr){
        // Returns null, not "", for null or empty input. fromHtml also drops tags, so
        // "&amp;<b>x</b>" becomes "&x".
        String htmlStr2 = null;
        if(!TextUtils.isEmpty(htmlStr)) {
            htmlStr2 = Html.fromHtml(htmlStr).toString();
        }
        return htmlStr2;
    }

    /**
     * 通过网页URL组成icon的url
     * @param pageUrl 网页url
     * @param iconUrl 通过网页分析到的icon图标url
     * @return
     */
    static String calculateIconUrl(String pageUrl, String iconUrl) {
        // Null arguments and icon URLs starting with "http" are returned unchanged, as is iconUrl
        // when pageUrl fails to parse.
        String realIconUrl = iconUrl;
        if(iconUrl != null && pageUrl != null) {
            if(!iconUrl.startsWith("http")) { // 非绝对路径
                try {
                    URL url = new URL(pageUrl);
                    if(iconUrl.startsWith("/")) { // 以 / 开头的，要拼接上域名
                        realIconUrl = url.getProtocol() + "://" + url.getAuthority() + iconUrl;
                    }else { // 相对路径
                        realIconUrl = url.getProtocol() + "://" + url.getAuthority() + url.getPath().substring(0, url.getPath().lastIndexOf('/') + 1); // 去掉参数和文件名部分
                        if(!realIconUrl.endsWith("/")) {
                            realIconUrl += "/";
                        }
                        realIconUrl += iconUrl;
                    }
                } catch (MalformedURLException e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
            LogUtils.LOGD(TAG, "calculateIconUrl: from " + iconUrl + " to " + realIconUrl);
        }
        return realIconUrl;
    }

    private static Pattern sIntsigWebUrlPattern = null; // 不用每次都生成

    /**
     * 判断该网络是否是自家的访问地址
     * @param host 待判断的host
     * @return
     */
    static boolean isIntsigWebUrl(String host) {
        boolean isOwnUrl = false;
        if(!TextUtils.isEmpty(host)) {
            if(sIntsigWebUrlPattern == null) {
                // Anchoring with (^|\.) and $ accepts a listed host or any subdomain of it,
                // case-insensitively, but not a name that only ends with the same letters and has
                // no dot before them.
                sIntsigWebUrlPattern = Pattern.compile("(^|\\.)(pagegrab\\.example|pagegrab-alt\\.example|contactsnap-alt\\.example|contactsnap\\.example)$", Pattern.CASE_INSENSITIVE);
            }
            String hostName = extractHost(host);
            if(!TextUtils.isEmpty(hostName)) {
                Matcher matcher = sIntsigWebUrlPattern.matcher(hostName);
                if(matcher.find()) {
                    isOwnUrl = true;
                }
            }
        }
        return isOwnUrl;
    }

    /**
     * 取出URL中的域名；传入的本身就是域名时原样返回
     * @param value URL或域名
     * @return 域名，无法解析时为null
     */
    private static String extractHost(String value) {
        try {
            return new URL(value).getHost();
        } catch (MalformedURLException e) {
            return value.matches("[A-Za-z0-9.-]+") ? value : null;
        }
    }

    /**
     * 给自家网址的原始URL加上token字段
     * @param originalUrl
     * @return
     */
    static String handleUrlWithUserToken(String originalUrl) {
        String result = originalUrl;
        if(!TextUtils.isEmpty(originalUrl)) {
            // The token is requested from the Application callback on every call; an empty token
            // leaves the URL unchanged.
            String token = sWebDbInterface.requestUserToken();
            if(!TextUtils.isEmpty(token)) {
                if(originalUrl.startsWith("http")) {
                    if(isIntsigWebUrl(originalUrl)) { // 仅对自家网址
                        if(originalUrl.contains("?")) {
                            result += "&token=" + token;
                        }else {
                            if(result.endsWith("/")) {
                                result = result.substring(0, result.length() - 1);
                            }
                            result += "?token=" + token;
                        }
                        LogUtils.LOGD(TAG, "handleUrlWithUserToken for " + originalUrl);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断该URL是否有协议，如果没有，则在前面加上 "http://"
     * @param oriUrl 原始URL
     * @return 最终可请求的URL
     */
    static String addHttpProtocolIfNotExist(String oriUrl) {
        // A string without a scheme, such as "example.com", makes the constructor throw and leaves
        // hasProtocol false.
        boolean hasProtocol = false;
        try {
            URL url = new URL(oriUrl);
            if(url.getProtocol() != null) {
                hasProtocol = true;
            }
        } catch (MalformedURLException e) {
            LogUtils.LOGD(TAG, "addHttpSchemeIfNo: " + e.getMessage()); // 没有协议时会抛出该异常
        }
        String result = oriUrl;
        // Strings that contain ':' but fail to parse, such as "host:8080", are returned without
        // the prefix, and null stays null.
        if(!hasProtocol && oriUrl != null && !oriUrl.contains(":")) { // 没有协议且不含 ':' 时，前面加上 http://
            result = "http://" + oriUrl;
            LogUtils.LOGD(TAG, "addHttpProtocolIfNotExist = " + result);
        }
        return result;
    }

    /**
     * 下载某一网页资源，例如，网站收藏的图标
     * @param urlStr 网页资源的地址
     * @param path 要保存到的文件路径
     * @return true 代表下载成功 false 代表下载失败
     */
    static boolean downloadIcon(String urlStr, String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(urlStr) && !TextUtils.isEmpty(path)) {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                LogUtils.LOGI(TAG, "downLoadIcon from " + urlStr + "start");
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection(); // 联网
                // Redirects are not followed, so a redirect response fails the HTTP_OK check and
                // nothing is written.
                conn.setInstanceFollowRedirects(false); // 不跟随重定向，只对这一个连接
                int retCode = conn.getResponseCode();
                is = conn.getInputStream();
                LogUtils.LOGI(TAG, "downLoadIcon from " + urlStr + ", responseCode=" + retCode + ", is = " + is);
                // Only a 200 response is saved, copied in 10 KB chunks until read returns -1.
                if (retCode == HttpURLConnection.HTTP_OK && is != null) {
                    fos = new FileOutputStream(path);
                    byte[] buffer = new byte[10240];
                    int readSize = -1;
                    while((readSize = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, readSize);
                    }
                    fos.close(); // 关闭流
                    is.close();
                    result = true;
                    LogUtils.LOGI(TAG, "downLoadIcon success");
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "downLoadIcon()", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "illegal downLoadIcon from " + urlStr + " to " + path);
        }

        return result;
    }
}
