/*
 * Wraps one process-wide IWXAPI that sends text, local images and web pages to WeChat, either to a
 * chat or, when requested and supported, to the timeline. The first getInstance call creates the
 * wrapper and registers its app ID, and later calls return that same instance and ignore their
 * arguments. Each send method builds a WXMediaMessage. Image and web page messages get a thumbnail
 * from setThumbData, and sendMessage2WX picks the scene and dispatches the request. Two static
 * helpers add a synthetic timeline entry to a share-target list and show that entry's label and
 * icon.
 */
package com.quarera.wechat;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.log.LogUtils;
import com.quarera.utils.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * 为各个APP提供 微信API，便于校验ID时统一修改;
 * 通过传入的Context，已知是哪个APP,
 * 只需要校验ID一次
 *
 */
public class WeChatApi {
    private static final String TAG = "WeChatApi";

    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String ACTIVITY_WECHAT = "com.tencent.mm.ui.tools.ShareImgUI";
    public static final String ACTIVITY_WECHAT_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    public static final int TIMELINE_SUPPORTED_VERSION = 553779201;  // 支持分享到朋友圈的最低API版本
    private static final int MAX_THUMB_LENGTH = 32 * 1024; // 略图长度上限 32K
    /**
     * Built by whichever getInstance overload runs first, which therefore decides the app ID.
     */
    private static WeChatApi sInstance = null;
    private IWXAPI mWeChatApi; // 微信对外的接口实例

    /**
     * 创建WeChatApi
     * @param context
     * @param appId
     */
    public static WeChatApi getInstance(Context context, String appId){
        // A later call with a different appId still returns the instance built with the first one.
        if(sInstance == null) {
            sInstance = new WeChatApi(context, appId);
        }
        return sInstance;
    }

    /**
     * 创建WeChatApi
     * @param context
     */
    public static WeChatApi getInstance(Context context) {
        if(sInstance == null) {
            // With a null context and no instance yet, null is returned. The ID comes from
            // IsWXApiFactory.getAppId, so it is null for packages without an ID.
            if(context != null) {
                sInstance = new WeChatApi(context, IsWXApiFactory.getAppId(context));
            }
        }
        return sInstance;
    }

    /**
     * 初始化应用程序，并注册APP_ID到微信
     * @param context
     * @param appId
     */
    private WeChatApi(Context context, String appId) {
        mWeChatApi = WXAPIFactory.createWXAPI(context, appId);
        mWeChatApi.registerApp(appId);
        LogUtils.LOGD(TAG, "create WeChatApi " + appId);
    }

    public IWXAPI getIwxapi() {
        return mWeChatApi;
    }
    /**
     * 分享本地图片到微信
     *
     * @param imgPath
     * @return
     */
    public boolean sendImage(String imgPath, String imgSnapPath, boolean isToTimeline) {
        boolean shareSuccess = false;
        if(!TextUtils.isEmpty(imgPath)) {
            File shareFile = new File(imgPath);
            if(shareFile.exists()) {
                WXImageObject imgObj = new WXImageObject();
                imgObj.setImagePath(imgPath);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // The thumbnail is read from imgSnapPath when given and otherwise from the shared
                // image itself; a missing file gives a message without a thumbnail.
                setThumbData(msg, (TextUtils.isEmpty(imgSnapPath) ? imgPath : imgSnapPath));
                shareSuccess = sendMessage2WX(msg, isToTimeline);
            } else {
                LogUtils.LOGE(TAG, "sendImage with illegal image path");
            }
        } else {
            LogUtils.LOGE(TAG, "sendImage with illegal image path");
        }
        return shareSuccess;
    }

    /**
     * 发送文件到微信终端
     * 可发送如下类型:文本，图片，多媒体文件
     *
     * @param msg
     */
    private boolean sendMessage2WX(WXMediaMessage msg, boolean isToTimeline) {
        boolean shareSuccess = false;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(null); // 生成唯一req表示
        req.message = msg;
        // The timeline needs both the request and an installed version at or above
        // TIMELINE_SUPPORTED_VERSION. Otherwise the message goes to a chat session, so on older
        // versions a timeline share becomes a chat share.
        if(isToTimeline && isTimeLineAvailable()) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        if(mWeChatApi.sendReq(req)){
            shareSuccess = true;
        }
        LogUtils.LOGD(TAG, "send2Weixin result=" + shareSuccess);
        return shareSuccess;
    }

    /**
     * 设置Message 略图，文件不存在或压缩后仍过大时，略图为空
     * @param msg 已设置 textObject或 imageObject
     * @param imgPath 保存 略图的路径 或 要分享的文件
     */
    private static void setThumbData(WXMediaMessage msg, String imgPath) {
        // 略图不能超过 32K
        if(!TextUtils.isEmpty(imgPath)){
            File shareFile = new File(imgPath);
            if(shareFile.exists()) {
                // 解码路径下的图片作为略图
                Bitmap thumbBmp = BitmapFactory.decodeFile(imgPath);
                if (thumbBmp != null) {
                    byte[] bytes = bmpToByteArray(thumbBmp, false); // 先加载一下
                    final int beforeLength = bytes.length;
                    // PNG byte size is treated as proportional to pixel area, so the square root
                    // of the size ratio gives a per-side scale: 131072 bytes gives sqrt(32768 /
                    // 131072) = 0.5.
                    double ratio = Math.sqrt(MAX_THUMB_LENGTH *1.0 / bytes.length); // 获取 最大值与当前值之比
                    if (ratio < 1) { // 当前值大于最大值，则要压缩
                        // Ratios above 0.2 lose a 0.1 margin, and smaller ones are cut to three
                        // quarters: 0.5 becomes 0.4, while 2097152 bytes gives 0.125, which
                        // becomes 0.09375.
                        float ratio_scale = (ratio > 0.2) ? (float) ratio - 0.1f : 3 * (float) ratio / 4;

                        Matrix matrix = new Matrix();
                        matrix.postScale(ratio_scale, ratio_scale);
                        Bitmap matrixBmp = Bitmap.createBitmap(thumbBmp, 0, 0, thumbBmp.getWidth(), thumbBmp.getHeight(), matrix, true);
                        bytes = bmpToByteArray(matrixBmp, false);
                        // Only the scaled copy is recycled here, because thumbBmp is still needed
                        // for a possible second pass; it is recycled at the end.
                        matrixBmp.recycle(); // 避免内存溢出
                        LogUtils.LOGD(TAG, "webpage thumb scale = " + ratio_scale + ", after length = " + bytes.length+ ", before length = "+ beforeLength);
                        if (bytes.length < MAX_THUMB_LENGTH) {
                            msg.thumbData = bytes;
                        } else { // 压缩后，仍然大了，那再压缩一次
                            LogUtils.LOGE(TAG, "setThumbData null after scale, still too large, scale again");
                            // The second pass cuts the scale by another quarter, so 0.4 becomes
                            // 0.3. If the result is still 32768 bytes or more, thumbData stays
                            // unset.
                            ratio_scale = 3 * ratio_scale / 4;
                            Matrix matrixAgain = new Matrix();
                            matrixAgain.postScale(ratio_scale, ratio_scale);
                            Bitmap matrixAgainBmp = Bitmap.createBitmap(thumbBmp, 0, 0, thumbBmp.getWidth(), thumbBmp.getHeight(), matrixAgain, true);
                            bytes = bmpToByteArray(matrixAgainBmp, false);
                            matrixAgainBmp.recycle(); // 避免内存溢出
                            LogUtils.LOGD(TAG, "webpage thumb again scale = " + ratio_scale + ", after length = " + bytes.length + ", before length = " + beforeLength);
                            if (bytes.length < MAX_THUMB_LENGTH) {
                                msg.thumbData = bytes;
                            } else { // 压缩后，仍然大了，放弃
                                LogUtils.LOGE(TAG, "setThumbData null after second scale, give up");
                            }
                        }
                    } else {
                        // Images of at most 32768 bytes are used unscaled.
                        msg.thumbData = bytes;
                    }
                    if (!thumbBmp.isRecycled()){
                        thumbBmp.recycle();
                    }
                }
            }
        }
        LogUtils.LOGD(TAG, "setThumbData length = " + ((msg.thumbData == null) ? "null" : msg.thumbData.length));
    }

    /**
     * Bitmap转换成byte[]，用于微信分享网页略图
     *
     * @param needRecycle
     * @return
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if(bmp != null) {
            // PNG is lossless, so the quality value 100 has no effect. A null bitmap yields an
            // empty array.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bmp.recycle();
            }
        }else {
            LogUtils.LOGE(TAG, "bmpToByteArray bmp is null");
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 生成唯一标识，代表某次请求，这个请求可能是 发送文本，还有网页
     * @param type 业务类型，关键字，例如：text(文本), webpage(网页)
     * @return
     */
    private static String buildTransaction(final String type) {
        // The only caller passes null, so the ID is just the current time in milliseconds, and two
        // requests in the same millisecond share an ID.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 发送文本信息到微信
     * @param txt 信息文本内容
     */
    public boolean sendText(String txt, boolean isToTimeline) {
        boolean shareSuccess = false;
        // Null or empty text returns false without building a request.
        if (!TextUtils.isEmpty(txt)) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = txt;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            shareSuccess = sendMessage2WX(msg, isToTimeline);
        }
        return shareSuccess;
    }

    /**
     * 发送网页给微信朋友及朋友圈，如果不支持朋友圈，则发送到微信聊天界面
     * @param title 网页标题
     * @param description 网页描述
     * @param webUrl 网页Url,
     * @param thumbPath 略图路径
     */
    public boolean sendWebPage(String title, String description, String webUrl, String thumbPath, boolean isToTimeline) {
        boolean shareSuccess = false;
        if(mWeChatApi == null){
            LogUtils.LOGD(TAG, "sendWebPage " + mWeChatApi);
        }else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webUrl;
            // The checkArgs result is only logged and does not stop the send.
            LogUtils.LOGD(TAG, "webpage check " + webpage.checkArgs());

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;

            // 当title空时，将url的值copy到title
            // 当title非空，description空时，将url的值copy到description
            if(TextUtils.isEmpty(msg.title)) {
                msg.title = webUrl;
            }else if(TextUtils.isEmpty(msg.description)) {
                msg.description = webUrl;
            }

            // A null or empty thumbPath sends the page without a thumbnail.
            setThumbData(msg, thumbPath);
            shareSuccess = sendMessage2WX(msg, isToTimeline);
        }
        return shareSuccess;
    }

    /**
     * 是否安装ANDROID微信
     *
     * @return true or false
     */
    public boolean isWeChatInstalled() {
        // Dereferences the wrapped API, so the instance must have been built from a non-null
        // context.
        return mWeChatApi.isWXAppInstalled();
    }

    /**
     * 微信接口是否支持 分享到朋友圈
     * @return true:code支持
     */
    public boolean isTimeLineAvailable() {
        // Compares the installed app's supported API level with the minimum; sendMessage2WX uses
        // this to fall back to chat sharing.
        return (mWeChatApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION);
    }

    /**
     * 若是分享到微信朋友圈的选项，将其标题和图标加载到 tv 和 iv
     * @param resolveInfo
     * @param tv
     * @param iv
     * @return
     */
    public static boolean loadWeChatTimelineShareRes(ResolveInfo resolveInfo, TextView tv, ImageView iv){
        boolean isTimeLine = false;
        // Recognizes the entry that insertWeChatTimelineResolveInfo builds by its label resource,
        // which belongs to this module. tv and iv change only on a match, taking the label and
        // icon ids from that entry.
        if(resolveInfo.activityInfo != null //再次校验
                && PACKAGE_WECHAT.equals(resolveInfo.activityInfo.packageName)
                && WeChatApi.ACTIVITY_WECHAT_TIMELINE.equals(resolveInfo.activityInfo.name)
                && R.string.util_a_label_send_to_wechat_timeline == resolveInfo.activityInfo.labelRes){
            tv.setText(resolveInfo.activityInfo.labelRes);
            iv.setImageResource(resolveInfo.activityInfo.icon);
            isTimeLine = true;
        }
        return isTimeLine;
    }

    /**
     * 向 ResolveInfo List插入，朋友圈的选项，条件是必需是微信，且未插入过
     * @param context
     * @param shareToList
     */
    public static void insertWeChatTimelineResolveInfo(Context context, List<ResolveInfo> shareToList) {
        WeChatApi weChatApi = WeChatApi.getInstance(context);
        // Nothing is added unless WeChat is installed. On the first call the context must be
        // non-null, because getInstance returns null otherwise.
        if(weChatApi.isWeChatInstalled()) {
            boolean isHasWeChatFriendZone = false; // 是否已有微信朋友圈
            // A timeline entry already present for the same package and activity prevents a
            // duplicate.
            for(ResolveInfo info : shareToList) {
                if(WeChatApi.PACKAGE_WECHAT.equals(info.activityInfo.packageName)
                        && WeChatApi.ACTIVITY_WECHAT_TIMELINE.equals(info.activityInfo.name)){
                    isHasWeChatFriendZone = true;
                    break;
                }
            }

            if (weChatApi.isTimeLineAvailable() && !isHasWeChatFriendZone) {
                // The entry carries this module's label and icon resources so that
                // loadWeChatTimelineShareRes can recognize it, and it is appended to the end of
                // the caller's list.
                ResolveInfo weChatTimeline = new ResolveInfo();
                weChatTimeline.resolvePackageName = WeChatApi.PACKAGE_WECHAT;
                ActivityInfo weChatActivityInfo = new ActivityInfo();
                weChatActivityInfo.packageName = WeChatApi.PACKAGE_WECHAT;
                weChatActivityInfo.name = WeChatApi.ACTIVITY_WECHAT_TIMELINE;
                weChatActivityInfo.labelRes = R.string.util_a_label_send_to_wechat_timeline;
                weChatActivityInfo.icon = R.drawable.ic_wechat_timeline;
                weChatTimeline.activityInfo = weChatActivityInfo;
                shareToList.add(weChatTimeline);
            }
        }
    }
}
