package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's SHARE_MEDIA (com.umeng.socialize.bean): the platforms a share or a
 * sign-in goes to, each with the package of its Android program.
 */
public enum SHARE_MEDIA {
    QQ("com.tencent.mobileqq"),
    QZONE("com.qzone"),
    SINA("com.sina.weibo"),
    WEIXIN("com.tencent.mm");

    private final String mPackageName;

    SHARE_MEDIA(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
