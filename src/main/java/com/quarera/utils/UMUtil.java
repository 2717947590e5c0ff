/*
 * Wraps the Umeng social SDK for sharing and OAuth login on the QQ, QZONE, SINA and WEIXIN
 * platforms, and also sets up Umeng analytics. A share call first registers the platform's handler
 * through addPlatformConfig. It then builds a platform-specific BaseShareContent holding a title,
 * text, target URL and one image taken from a path, Bitmap or resource id, sets it on the share
 * controller, posts it, and turns the SDK result code into UMShareListener calls. Login runs on a
 * separate controller keyed by UM_LOGIN: OAuth verification yields a user id, which is carried
 * into a platform-info request whose outcome reaches UMOAuthListener. onBackResult hands activity
 * results to the SSO handler registered for the request code, and insertNecessaryResolveInfo pads
 * a chooser list with synthetic entries for platforms it lacks.
 */
package com.quarera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UMUtil {

    public static final String TAG = "UMUtil";
    /**
     * QQ_APPID and QQ_APPKEY are passed to every QQ and QZONE SSO handler built in this class,
     * both in the add*Platform methods and in addPlatformConfig.
     */
    public static final String QQ_APPID  = "YOUR_QQ_APPID";
    public static final String QQ_APPKEY = "YOUR_QQ_APPKEY";
    public static final String WX_APPID  = "YOUR_WX_APPID";
    public static final String WX_APPKEY = "YOUR_WX_APPKEY";

    /**
     * Bundle key read for the user id after OAuth on every platform except SINA, which reads "uid"
     * instead.
     */
    public static final String USER_ID  = "openid";
    /**
     * Default text for SINA posts: doUrlContent puts it in place of empty text and prefixes it to
     * text that is itself an http or https URL.
     */
    public static final String TEXT_NETA = "来自捏ta的分享";

    /**
     * Descriptors for the two controllers; the share flows, toast switch and onBackResult use
     * UM_SHARE, while the OAuth and user-info flow uses UM_LOGIN.
     */
    public static final String UM_SHARE = "com.umeng.share";
    public static final String UM_LOGIN = "com.umeng.login";

    /**
     * These package names are used both as keys in getPlatform and as ActivityInfo package names
     * in insertNecessaryResolveInfo, so a chooser entry's package maps straight back to a
     * SHARE_MEDIA value.
     */
    public static final String SINA = "com.sina.weibo";
    public static final String QZONE = "com.qzone";
    public static final String QQ = "com.tencent.mobileqq";
    public static final String WEIXIN = "com.tencent.mm";

    /**
     * 自定义回调处理
     */
    public interface UMShareListener {
        /**
         * Driven by postUMShare: onStart when the SDK starts posting, then onSuccess for result
         * code 200 or onFail for any other code; nothing is called when the listener is null.
         */
        void onStart();
        void onSuccess();
        void onFail();
    }

    /**
     * Receives login events from postUMAuth and getUserInfo; onSuccess carries the platform info
     * map plus the user id taken from the OAuth bundle, and onFail covers both an OAuth error and
     * a failed info request.
     */
    public interface UMOAuthListener {
        void onStart();
        void onSuccess(Map<String, Object> info, String userId);
        void onFail();
        void onCancel();
        void getUserId(String userId);
    }
    /**
     * 获取UM分享
     * @return UMSocialService
     */
    private static UMSocialService getUMController() {
        return UMServiceFactory.getUMSocialService(UM_SHARE);
    }

    /**
     * 获取登录信息
     * @return UMSocialService
     */
    private static UMSocialService getUMLoginController() {
        return UMServiceFactory.getUMSocialService(UM_LOGIN);
    }

    /**
     * Toggles toast messages on the UM_SHARE controller's config only; the login controller's
     * config is not touched here.
     */
    public static void isOpenUMToast(boolean isOpen) {
        UMSocialService umController = getUMController();
        if (isOpen) {
            umController.getConfig().openToast();
        } else {
            umController.getConfig().closeToast();
        }
    }

    /**
     * Builds a new WEIXIN handler just to set its compress-toast flag; this handler is not added
     * to the SDK here.
     */
    public static void isOpenWXToast(Context context, boolean isOpen) {
        UMWXHandler umwxHandler = new UMWXHandler(context,WX_APPID,WX_APPKEY);
        umwxHandler.showCompressToast(isOpen);
    }

    /**
     * 根据包名选择分享平台
     * @param platformName
     * @return SHARE_MEDIA
     */
    public static SHARE_MEDIA getPlatform(String platformName) {
        // Maps a package name to its platform; any other name, including null (equals on a
        // constant never throws), yields null, and a null platform must not reach
        // addPlatformConfig or the content builders, which switch on it.
        if (QQ.equals(platformName)){
            return SHARE_MEDIA.QQ;
        } else if (QZONE.equals(platformName)){
            return SHARE_MEDIA.QZONE;
        } else if (SINA.equals(platformName)){
            return SHARE_MEDIA.SINA;
        } else if (WEIXIN.equals(platformName)){
            return SHARE_MEDIA.WEIXIN;
        } else {
            return null;
        }
    }

    /**
     * 增加qq平台
     */
    public static void addQQPlatform(Activity context) {
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context, QQ_APPID, QQ_APPKEY);
        qqSsoHandler.addToSocialSDK();
    }

    public static void addQZonePlatform(Activity context) {
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context, QQ_APPID, QQ_APPKEY);
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * Registers two WEIXIN handlers, a plain one and one flagged with setToCircle(true), each
     * added to the SDK separately.
     */
    public static void addWXPlatform(Context context) {

        UMWXHandler wxHandler = new UMWXHandler(context,WX_APPID,WX_APPID);
        wxHandler.addToSocialSDK();

        UMWXHandler wxCircleHandler = new UMWXHandler(context,WX_APPID,WX_APPID);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * The SINA SSO handler is built with no context or keys.
     */
    public static void addSINAPlatform() {
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
        sinaSsoHandler.addToSocialSDK();
    }

    /**
     *
     * 分享/授权 增加平台
     * @param activity
     * @param platform SHARE_MEDIA
     */
    public static void addPlatformConfig(Activity activity, SHARE_MEDIA platform) {
        // Registration step run before every shareUM and oauth call; platform must be non-null,
        // because a switch on a null enum throws NullPointerException.
        UMSsoHandler handler = null;
        switch (platform){
            case QQ:
                handler = new UMQQSsoHandler(activity,QQ_APPID,QQ_APPKEY);
                break;
            case QZONE:
                handler = new QZoneSsoHandler(activity,QQ_APPID,QQ_APPKEY);
                break;
            case WEIXIN:
                handler = new UMWXHandler(activity,WX_APPID,WX_APPKEY);
                break;
            // SINA is not added through addToSocialSDK; its handler is set on the share
            // controller's config, the same config onBackResult searches by request code.
            case SINA:
                UMSocialService umController = getUMController();
                umController.getConfig().setSsoHandler(new SinaSsoHandler());
                break;
            default :
                break;
        }
        // handler stays null for SINA and for any platform outside the four cases, so nothing more
        // is registered in those cases.
        if (handler!=null) handler.addToSocialSDK();
    }

    /**
     * 根据分享平台,选择对应的分享类型
     * @param context
     * @param platform SHARE_MEDIA
     * @return BaseShareContent
     */
    private static BaseShareContent getUMBaseShareContent(
            Context context, SHARE_MEDIA platform) {
        // Picks the content subclass for the platform; any other platform returns null, and every
        // setter below then does nothing and passes the null along.
        BaseShareContent shareContent = null;
        switch (platform) {
            /**qq单聊*/
            case QQ:
                shareContent = new QQShareContent();
                break;
            /**qq空间*/
            case QZONE:
                shareContent = new QZoneShareContent();
                break;
            /** 微信平台(好友及朋友圈)*/
            case WEIXIN:
                shareContent = new WeiXinShareContent();
                break;
            /**新浪微博*/
            case SINA:
                shareContent  = new SinaShareContent();
                break;
            default:
                break;
        }
        return shareContent;
    }

    /**
     * 设置分享标题,自定判断
     * @param shareContent BaseShareContent
     * @param shareTitle   String
     * @return BaseShareContent
     */
    private static BaseShareContent setSafeTitle(BaseShareContent shareContent, String shareTitle) {
        // Each setter skips null content and null or empty values, leaving that field unset, and
        // returns the same object it received so calls can be chained.
        if (shareContent != null
                && !TextUtils.isEmpty(shareTitle)) {
            shareContent.setTitle(shareTitle);
        }
        return shareContent;
    }

    /**
     * 分享正文
     * @param shareContent  BaseShareContent
     * @param shareText     String
     * @return BaseShareContent
     */
    private static BaseShareContent setShareContent(BaseShareContent shareContent, String shareText) {
        if (shareContent != null
                && !TextUtils.isEmpty(shareText)) {
            shareContent.setShareContent(shareText);
        }
        return shareContent;
    }

    /**
     * 目标地址url
     * @param shareContent  BaseShareContent
     * @param targetUrl     String
     * @return BaseShareContent
     */
    private static BaseShareContent setSafeTargetUrl(BaseShareContent shareContent, String targetUrl) {
        if (shareContent != null
                && !TextUtils.isEmpty(targetUrl)) {
            shareContent.setTargetUrl(targetUrl);
        }
        return shareContent;
    }

    /**
     * 分享文字内容
     * @param shareContent  BaseShareContent
     * @param platform      SHARE_MEDIA
     * @param title         String
     * @param text          String
     * @param targetUrl     String
     * @return BaseShareContent
     */
    private static BaseShareContent setUMShareTxtContent(BaseShareContent shareContent,SHARE_MEDIA platform,
                                                           String title,String text,String targetUrl) {
        // setSafeTitle returns the object it was given, so this reassignment changes nothing; the
        // results of the text setters below are ignored because they mutate in place.
        shareContent = setSafeTitle(shareContent, title);
        //新浪微博把链接拼在正文后
        if (platform == SHARE_MEDIA.SINA) {
            setShareContent(shareContent, doUrlContent(text)+targetUrl);
        }else {
            // Other platforms get text and target URL as separate fields, each skipped when empty.
            setShareContent(shareContent, text);
            setSafeTargetUrl(shareContent,targetUrl);
        }
        return shareContent;
    }

    /**
     * 按路径设置分享图片
     * @param shareContent  BaseShareContent
     * @param context       Context
     * @param path          String
     * @return BaseShareContent
     */
    private static BaseShareContent setUMShareImage(BaseShareContent shareContent,
                                                      Context context,String path) {
        // A path image is set only with a non-null context and a non-empty path; the string is
        // handed to UMImage as is, whether a local path or a URL.
        if (shareContent != null
                && context != null
                && !TextUtils.isEmpty(path)) {
            UMImage image = new UMImage(context,path);
            shareContent.setShareImage(image);
        }
        return shareContent;
    }

    private static BaseShareContent setUMShareImage(BaseShareContent shareContent,
                                                    Context context,Bitmap bitmap) {
        if (shareContent != null
                && context != null
                && bitmap != null) {
            UMImage image = new UMImage(context,bitmap);
            shareContent.setShareImage(image);
        }
        return shareContent;
    }

    private static BaseShareContent setUMShareImage(BaseShareContent shareContent,
                                                    Context context,int resourceId) {
        // No range check on resourceId, so any int, including 0, is handed to UMImage whenever
        // content and context are non-null.
        if (shareContent != null
                && context != null) {
            UMImage image = new UMImage(context,resourceId);
            shareContent.setShareImage(image);
        }
        return shareContent;
    }

    /**
     * 根据参数预设定UMShareContent
     * @param context       Context
     * @param platform      SHARE_MEDIA
     * @param title         String
     * @param text          String
     * @param targetUrl     String
     * @param path          String
     * @return BaseShareContent
     */
    private static BaseShareContent setUMShareContent(Context context, SHARE_MEDIA platform, String title,
                                                   String text, String targetUrl, String path){
        // All three overloads follow the same order: choose the content type, fill the text
        // fields, then attach at most one image; they differ only in the image source.
        BaseShareContent shareContent = getUMBaseShareContent(context, platform);
        setUMShareTxtContent(shareContent,platform,title,text,targetUrl);
        setUMShareImage(shareContent, context, path);
        return shareContent;
    }

    private static BaseShareContent setUMShareContent(Context context, SHARE_MEDIA platform, String title,
                                              String text, String targetUrl, Bitmap bitmap){

        BaseShareContent shareContent = getUMBaseShareContent(context, platform);
        setUMShareTxtContent(shareContent,platform,title,text,targetUrl);
        setUMShareImage(shareContent, context, bitmap);
        return shareContent;
    }

    private static BaseShareContent setUMShareContent(Context context, SHARE_MEDIA platform, String title,
                                              String text, String targetUrl, int resourceId){

        BaseShareContent shareContent = getUMBaseShareContent(context, platform);
        setUMShareTxtContent(shareContent,platform,title,text,targetUrl);
        setUMShareImage(shareContent, context, resourceId);
        return shareContent;
    }

    /**
     * 分享类
     * @param context       Context
     * @param platform      SHARE_MEDIA
     * @param umController  UMSocialService
     * @param listener      UMShareListener
     */
    private static void postUMShare(final Context context, final SHARE_MEDIA platform, UMSocialService umController,
                                    final UMShareListener listener) {

        // postShare reports through SnsPostListener; only eCode 200 counts as success, and with a
        // null listener the outcome is not reported anywhere.
        umController.postShare(context, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int eCode, SocializeEntity socializeEntity) {
                if (listener != null) {
                    if (eCode == 200) {
                        listener.onSuccess();
                    } else {
                        listener.onFail();
                    }
                }
            }
        });

    }

    /**
     * 直接调用postShare无需选择分享平台
     * @param context
     * @param platform
     * @param title
     * @param text
     * @param targetUrl
     * @param picPath
     */
    public static void shareUMContent(Context context, SHARE_MEDIA platform, String title, String text,
                                      String targetUrl, String picPath, final UMShareListener listener){

        // The share controller is shared state: setShareMedia replaces whatever content an earlier
        // share left on it, and postUMShare then posts for the same platform through that
        // controller.
        UMSocialService umController = getUMController();
        BaseShareContent shareContent = setUMShareContent(context, platform, title, text, targetUrl,picPath);
        umController.setShareMedia(shareContent);
        postUMShare(context, platform, umController, listener);
    }

    public static void shareUMContent(Context context, SHARE_MEDIA platform, String title, String text,
                                      String targetUrl, Bitmap bitmap, final UMShareListener listener){
        UMSocialService umController = getUMController();
        BaseShareContent shareContent = setUMShareContent(context, platform, title, text, targetUrl,bitmap);
        umController.setShareMedia(shareContent);
        postUMShare(context, platform, umController, listener);
    }

    public static void shareUMContent(Context context, SHARE_MEDIA platform, String title, String text,
                                      String targetUrl, int resourceId, final UMShareListener listener){
        UMSocialService umController = getUMController();
        BaseShareContent shareContent = setUMShareContent(context, platform, title, text, targetUrl,resourceId);
        umController.setShareMedia(shareContent);
        postUMShare(context, platform, umController, listener);
    }

    /**
     * 内容分享 先添加平台配置再分享
     * @param platform      SHARE_MEDIA
     * @param title         String
     * @param text          String
     * @param targetUrl     String
     * @param activity      Activity
     * @param picPath       String
     * @param listener      UMShareListener
     */
    public static void shareUM(SHARE_MEDIA platform,String title,String text, String targetUrl,
                               Activity activity, String picPath, final UMShareListener listener) {
        // The Activity is needed because addPlatformConfig builds the QQ, QZONE and WEIXIN
        // handlers from it; calling shareUMContent directly performs no registration.
        addPlatformConfig(activity, platform);
        shareUMContent(activity, platform, title, text, targetUrl,picPath, listener);

    }

    public static void shareUM(SHARE_MEDIA platform,String title,String text, String targetUrl,
                               Activity activity, Bitmap bitmap, final UMShareListener listener) {
        addPlatformConfig(activity, platform);
        shareUMContent(activity, platform, title, text, targetUrl,bitmap, listener);
    }

    public static void shareUM(SHARE_MEDIA platform,String title,String text, String targetUrl,
                               Activity activity, int resourceId, final UMShareListener listener) {
        addPlatformConfig(activity, platform);
        shareUMContent(activity, platform,title,text,targetUrl,resourceId,listener);
    }

    /**
     * 返回结果
     * @param requestCode   int
     * @param resultCode    int
     * @param data
     */
    public static void onBackResult(final int requestCode,final int resultCode,final Intent data){
        // Looks up the handler on the share controller's config even for login results;
        // addPlatformConfig stores the SINA handler on this same config.
        UMSocialService umController = getUMController();
        //把SSO授权结果交给对应的处理器
        UMSsoHandler ssoHandler = umController.getConfig().getSsoHandler(requestCode) ;
        // A request code with no registered handler is ignored.
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }


    /**
     *
     * 授权登录
     * @param activity
     * @param platform SHARE_MEDIA
     * @param listener UMOAuthListener
     */
    public static void oauth(Activity activity, SHARE_MEDIA platform, final UMOAuthListener listener) {
        // Same registration as the share path, then OAuth on the UM_LOGIN controller.
        addPlatformConfig(activity, platform);
        UMSocialService umLoginController = getUMLoginController();
        postUMAuth(umLoginController, activity, platform, listener);
    }

    /**
     * Bridges the SDK's UMAuthListener to UMOAuthListener; success is not reported here but only
     * after getUserInfo completes, so a login takes two SDK calls in sequence.
     */
    private static void postUMAuth(UMSocialService umLoginController, final Activity activity, final SHARE_MEDIA platform, final UMOAuthListener listener) {
        umLoginController.doOauthVerify(activity, platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                if (listener != null) {
                    listener.onFail();
                }
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                if (listener!=null) {
                    String userId = "";
                    // SINA returns the id under "uid", other platforms under USER_ID; a missing
                    // key makes Bundle.getString return null, which is then passed on as the user
                    // id.
                    if (platform==SHARE_MEDIA.SINA){
                        userId = value.getString("uid");
                    }else {
                        userId = value.getString(USER_ID);
                    }

                    // The info request starts only when a listener exists, since the whole body
                    // sits inside the null check.
                    getUserInfo(activity,platform,userId,listener);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                if (listener!=null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {
                if (listener!=null) {
                    listener.onStart();
                }
            }
        });
    }

    private static void getUserInfo(Context context, final SHARE_MEDIA platform
            , final String userId, final UMOAuthListener listener) {
        UMSocialService umLoginController = getUMLoginController();
        // The inner onStart is empty, so UMOAuthListener.onStart fires once, from the OAuth step,
        // and not again for this request.
        umLoginController.getPlatformInfo(context, platform, new SocializeListeners.UMDataListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (listener!=null) {
                    // Success needs status 200 and a non-null map; anything else goes to onFail,
                    // the same callback used for an OAuth error.
                    if (status == 200 && info != null) {
                        listener.onSuccess(info, userId);
                    } else {
                        listener.onFail();
                    }
                }
            }
        });
    }

    /**
     * 把列表中缺少的分享平台补进去
     * @param context
     * @param list
     * @param lackPackageNameList
     */
    public static void insertNecessaryResolveInfo(Context context, List<ResolveInfo> list, ArrayList<String> lackPackageNameList) {
        // Mutates both arguments: first removes from lackPackageNameList each package already
        // present in list, then appends to list a synthetic ResolveInfo for each name left.
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo ri = list.get(i);
            String packageName = ri.activityInfo.packageName;
            for (int j = 0; j < lackPackageNameList.size(); j++) {
                if (packageName.equals(lackPackageNameList.get(j))) {
                    // break removes only one match per entry of list; e.g. a lack list of [QQ, QQ]
                    // checked against a single QQ entry keeps one QQ, so a synthetic QQ entry is
                    // still added.
                    lackPackageNameList.remove(j);
                    break;
                }
            }
        }
        // Names other than the four platform packages yield null and are skipped, as does WEIXIN,
        // whose builder returns null.
        for (int i = 0; i < lackPackageNameList.size(); i++) {
            ResolveInfo ri = null;
            String lackPackageName = lackPackageNameList.get(i);
            if (lackPackageName.equals(QQ)) {
                ri = getQQResolveInfo();
            } else if (lackPackageName.equals(QZONE)) {
                ri = getQZONEResolveInfo();
            } else if (lackPackageName.equals(WEIXIN)) {
                ri = getWEIXINResolveInfo();
            } else if (lackPackageName.equals(SINA)) {
                ri = getSINAResolveInfo();
            }
            if (null != ri) {
                list.add(ri);
            }
        }
    }

    /**
     * Synthetic entries fill only the activityInfo package name, name, label and icon; the package
     * name lets getPlatform map a chosen entry back to its platform.
     */
    private static ResolveInfo getQQResolveInfo() {
        ResolveInfo qqInfo = new ResolveInfo();
        qqInfo.resolvePackageName = "";
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = QQ;
        ai.name = "QQ";
        ai.labelRes = R.string.share_default_qq;
        ai.icon = R.drawable.icon_qq;
        qqInfo.activityInfo = ai;
        return qqInfo;
    }

    private static ResolveInfo getQZONEResolveInfo() {
        ResolveInfo qzoneInfo = new ResolveInfo();
        qzoneInfo.resolvePackageName = "";
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = QZONE;
        ai.name = "QZONE";
        ai.labelRes = R.string.share_default_qzone;
        ai.icon = R.drawable.icon_qzone;
        qzoneInfo.activityInfo = ai;
        return qzoneInfo;
    }

    /**
     * Returns null, so insertNecessaryResolveInfo never adds a WEIXIN entry.
     */
    private static ResolveInfo getWEIXINResolveInfo() {
        return null;
    }

    private static ResolveInfo getSINAResolveInfo() {
        ResolveInfo sinaInfo = new ResolveInfo();
        sinaInfo.resolvePackageName = "";
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = SINA;
        ai.name = "SINA";
        ai.labelRes = R.string.share_default_sina;
        ai.icon = R.drawable.icon_sina;
        sinaInfo.activityInfo = ai;
        return sinaInfo;
    }

    /**
     * 判断  是否为网络URL
     * @param url
     * @return
     */
    public static boolean isNetUrl(String url) {
        // Case-sensitive prefix check; url must be non-null, which doUrlContent ensures by testing
        // for empty text first.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * 默认文本内容
     * @param defaultShareTxt
     */
    private static String doUrlContent(String defaultShareTxt) {
        if (TextUtils.isEmpty(defaultShareTxt)) {
            defaultShareTxt = TEXT_NETA;
        } else if (isNetUrl(defaultShareTxt)) {
            defaultShareTxt = TEXT_NETA + defaultShareTxt;
        }
        return defaultShareTxt;
    }

    /**
     * Analytics setup, independent of the sharing and login code; the channel string is passed to
     * AnalyticsConfig as given, with no empty check.
     */
    public static void init(Context context,String chnnel) {
        //开启统计数据加密
        AnalyticsConfig.enableEncrypt(true);
        //设置渠道
        AnalyticsConfig.setChannel(chnnel);
        //更新在线参数
        MobclickAgent.updateOnlineConfig(context);
    }
}
