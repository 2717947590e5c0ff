package com.quarera.lalala.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JpushUtils {

    public static final void init(Context context){
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
        // Resumes delivery in case push was stopped earlier, since init alone does not undo that.
        JPushInterface.resumePush(context);
    }

    public static void  receiveMessage(){

    }

    public static String getRegisterId(Context context){
        return JPushInterface.getRegistrationID(context);
    }
}
