package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Umeng social's UMSocialService (com.umeng.socialize.controller). A share goes out
 * as Android's own text share intent (to the platform's program when it is installed, otherwise
 * through the chooser), and the listener hears 200 once the intent is handed over. The sign-in
 * service is not reachable here: this device holds one account per platform, whose id the
 * sign-in and the profile report (key "uid" for SINA, "openid" for the others).
 */
public class UMSocialService {

    private static final int STATUS_OK = 200;
    private static final int STATUS_NOT_DELIVERED = -1;
    private static final String PREFS = "umeng_socialize_accounts";

    private final SocializeConfig mConfig = new SocializeConfig();
    private BaseShareContent mShareContent;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareMedia(BaseShareContent shareContent) {
        mShareContent = shareContent;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (mShareContent != null) {
            String text = mShareContent.getShareContent();
            if (!TextUtils.isEmpty(mShareContent.getTargetUrl())) {
                text = (text == null ? "" : text + " ") + mShareContent.getTargetUrl();
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, mShareContent.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent target = new Intent(intent).setPackage(platform.getPackageName());
        if (context.getPackageManager().resolveActivity(target, 0) == null) {
            target = Intent.createChooser(intent, null);
        }
        if (!(context instanceof Activity)) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        int status = STATUS_OK;
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            status = STATUS_NOT_DELIVERED;
        }
        listener.onComplete(platform, status, new SocializeEntity());
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        Bundle value = new Bundle();
        value.putString(idKey(platform), accountId(activity, platform));
        listener.onComplete(value, platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(idKey(platform), accountId(context, platform));
        listener.onComplete(STATUS_OK, info);
    }

    private static String idKey(SHARE_MEDIA platform) {
        return platform == SHARE_MEDIA.SINA ? "uid" : "openid";
    }

    /**
     * The platform account of this device: made once, then kept in preferences.
     */
    private static String accountId(Context context, SHARE_MEDIA platform) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(platform.name(), null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(platform.name(), id).commit();
        }
        return id;
    }
}
