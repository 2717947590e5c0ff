/*
 * Sets up process-wide state once when the application is created: screen metrics and a device id
 * go into static AppConfig fields, an optional server override is applied, and then the shared
 * helpers are started one after another with this application as their context. The class also
 * acts as the WebViewAppInterface host, supplying the account token, the user agent and the web
 * cache directory to the web view code.
 */
package com.quarera.lalala;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.imgloader.BitmapLoaderUtil;
import com.quarera.lalala.jpush.JpushUtils;
import com.quarera.lalala.login.RegisterInfo;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lbs.LbsUtils;
import com.quarera.lbs.WeatherUtils;
import com.quarera.log.LogUtils;
import com.quarera.webview.WebViewAppInterface;

import java.io.File;

/**
 * The app's start-up: fills AppConfig, points the server addresses at the server named by the
 * system property "lalala.server" when it is set, and starts the app's shared parts.
 */
public class LalalaApplication extends Application implements WebViewAppInterface {
    /** Base URL of a server replacement, e.g. http://127.0.0.1:8080/ */
    public static final String PROPERTY_SERVER = "lalala.server";

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AppConfig.SCREEN_WIDTH = metrics.widthPixels;
        AppConfig.DENSITY = metrics.density;
        // ANDROID_ID can come back null, so an empty string is stored instead; later readers of
        // AppConfig.IMEI then always get a non-null value.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.IMEI = androidId == null ? "" : androidId;

        // Only a non-empty property changes anything; without it the helpers keep their built-in
        // servers.
        String server = System.getProperty(PROPERTY_SERVER);
        if (server != null && server.length() > 0) {
            // The CDN base is the same text with "cdn/" appended directly, so the property should
            // end with "/": base "X/" gives "X/cdn/", while base "X" gives "Xcdn/".
            OtakuBasic.setServer(server, server + "cdn/");
            WeatherUtils.setServer(server);
        }

        // Logging starts before the other helpers, and the server override above is already in
        // place when they start.
        LogUtils.initLog(this, true, true);
        BitmapLoaderUtil.initLoader(this);
        AccountHelper.init(this);
        RegisterInfo.init(this);
        JpushUtils.init(this);
        ActorControl.init(this);
        GalControl.init(this);
        LbsUtils.init(this);
        // The location request comes after LbsUtils.init, in that order.
        LbsUtils.requestLocation(this);
    }

    @Override
    public String requestUserToken() {
        // The token is read from AccountHelper on every call, so the web view sees a login or
        // logout without being recreated.
        return AccountHelper.getAccessToken(this);
    }

    @Override
    public String getWebViewUserAgent() {
        // For example, channel "abc" gives the agent "lalala/abc".
        return "lalala/" + AppConfig.CHANNEL;
    }

    @Override
    public String getCacheDirPath() {
        // Only the path of the "web" folder under the app cache directory is returned; nothing
        // here creates the folder.
        return new File(getCacheDir(), "web").getAbsolutePath();
    }

    /**
     * Web view screens need no extra setup from the application, so this is empty.
     */
    @Override
    public void onWebViewActivityCreate(Activity webActivity) {
    }
}
