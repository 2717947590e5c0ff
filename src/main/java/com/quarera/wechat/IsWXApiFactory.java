/*
 * Chooses the WeChat app ID from the running package name and builds an IWXAPI with it, returning
 * null for any package without an ID.
 */
package com.quarera.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 *  IWXAPI的创建工厂
 */
public class IsWXApiFactory {
	private static final String ID_CAMSCANNER_CN = "YOUR_WECHAT_APP_ID_CN";
	private static final String ID_CAMSCANNER = "YOUR_WECHAT_APP_ID";

	/**
	 * 创建IsWXAPI
	 *
	 * @param context 传入Context，appId为空时返回null
	 * @return
	 */
	public static IWXAPI getNewInstace(Context context) {
		IWXAPI api = null;
		String appId =  getAppId(context);
		if (!TextUtils.isEmpty(appId)) {
			api = WXAPIFactory.createWXAPI(context, appId);
		}
		return api;
	}

	/**
	 * 获取给微信校验的appid
	 * @param context
	 * @return
	 */
	public static String getAppId(Context context) {
		// Only two exact package names map to an ID; every other package leaves appId null.
		String appId = null;
		String pkgName = context.getPackageName();
		if ("com.intsig.camscanner".equals(pkgName)) {
			appId = ID_CAMSCANNER;
		} else if ("com.intsig.camscanner_cn".equals(pkgName)) {
			appId = ID_CAMSCANNER_CN;
		}
		return appId;
	}


}
