/*
 * Builds explicit intents that open app screens, each for one fixed activity class. Every method
 * except getMainScheduleNotifyIntent starts its intent on the given Context at once. Extras use
 * literal string keys such as event_id, uuid and to_schedule_mine. go2Login stores a completion
 * callback in a static field on LoginTask before launching, and its two-argument overload forwards
 * with a null bundle.
 */
package com.quarera.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quarera.lalala.LocalEventActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.ScheduleDetailActivity;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.login.ChangePasswordActivity;
import com.quarera.lalala.login.LoginActivity;
import com.quarera.lalala.login.RegisterInfo;
import com.quarera.lalala.otaku.LoginTask;

public class IntentUtils {

    /**
     * Returns the intent without starting it, leaving the caller to launch or wrap it; the
     * to_schedule_mine extra is always true.
     */
    public static Intent getMainScheduleNotifyIntent(Context context){
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("to_schedule_mine", true);
        return intent;
    }

    /**
     * data must not be null. A null or empty url opens LocalEventActivity by event uuid. Otherwise
     * ScheduleDetailActivity gets the urls and uuid.
     */
    public static void go2EventDetailActivity(Context context, EventBean data) {
        // TextUtils.isEmpty treats both null and "" as empty, so an event whose url is "" takes
        // the local branch just like one with no url.
        if(TextUtils.isEmpty(data.url)){//活动
            Intent intent = new Intent(context, LocalEventActivity.class);
            intent.putExtra("event_id", data.uuid);
            context.startActivity(intent);
        }else{//新活动
            ScheduleDetailActivity.startActivity(context,data.getUrl(),data.getShareUrl(), data.uuid);
        }
    }

    public static void go2Login(Context context, Runnable onLoginFinish){
        go2Login(context, null, onLoginFinish);
    }

    public static void go2Login(Context context,Bundle bundle, Runnable onLoginFinish){
        // The callback goes into a static field, so each call replaces whatever callback an
        // earlier call stored, and passing null clears it.
        LoginTask.sOnLoginFinish = onLoginFinish;
        Intent i = new Intent(context, LoginActivity.class);
        // Bundle extras are copied into the intent only when a bundle is given; the Runnable-only
        // overload always passes null here.
        if(bundle != null) {
            i.putExtras(bundle);
        }
        context.startActivity(i);
    }

    public static void go2ChangePwdActivity(Context context){
        Intent i = new Intent(context, ChangePasswordActivity.class);
        // Both password screens use the same activity, and only the EXTRA_ACTION value differs
        // between change and find password.
        i.putExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_CHAGE_PASSWORD);
        context.startActivity(i);
    }

    public static void go2ResetPwdActivity(Context context){
        Intent i = new Intent(context, ChangePasswordActivity.class);
        i.putExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_FIND_PASSWORD);
        context.startActivity(i);
    }

    public static void go2NormalActivity(Context context, Class<?> cls){
        Intent i = new Intent(context, cls);
        context.startActivity(i);
    }

    /**
     * The key argument is always stored under the extra name uuid, whatever class is being opened.
     */
    public static void go2NormalActivityWithUUID(Context context, Class<?> cls, String key){
        Intent i = new Intent(context, cls);
        i.putExtra("uuid", key);
        context.startActivity(i);
    }
}
