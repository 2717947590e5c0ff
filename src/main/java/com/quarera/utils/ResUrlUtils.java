/*
 * Supplies web page addresses: two fixed ones, and a lottery page whose base address is fetched
 * from the server and cached in a static field. getLotteryUrl returns null until requestLotteryUrl
 * has succeeded once.
 */
package com.quarera.utils;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.log.LogUtils;

public class ResUrlUtils {

    private final static String TAG = "ResUrlUtils";

    //-----------------免责声明页------------------
    public static String getRegistPrivaceUrl(){
        return "http://cdn.example/nonresponsibility.html";
    }

    //----------------等级体系详细------------------
    public static String getLevelDetailsUrl(){
        return "http://res.example/app/html/integral-v2.html";
    }

    //----------------老虎机------------------
    private static String sLotteryUrl = null;

    public static String getLotteryUrl(Context context){
        if(!TextUtils.isEmpty(sLotteryUrl)){
            // For a cached base X and token T the result is X?_x_=T; the token is read on each
            // call rather than cached.
            return sLotteryUrl + "?_x_=" + AccountHelper.getAccessToken(context);
        }
        return null;
    }

    public static void requestLotteryUrl(Context context){
        OtakuQuery.querySlotMachineUrl(context, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                // Only a successful response updates the cache, so a failed request leaves the
                // previous value, or null, in place.
                sLotteryUrl = userfulData;
                LogUtils.LOGD(TAG, "LotteryUrl = " + sLotteryUrl);
            }
        });
    }
}
