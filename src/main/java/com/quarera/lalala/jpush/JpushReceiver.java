package com.quarera.lalala.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * The app's JPush message receiver: JPush's service broadcasts each custom message the server
 * pushes (type in the content type, text in the message) and this hands it to
 * JpushUtils.receiveMessage.
 */
public class JpushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            JpushUtils.receiveMessage(context, intent.getStringExtra(JPushInterface.EXTRA_CONTENT_TYPE),
                    intent.getStringExtra(JPushInterface.EXTRA_TITLE),
                    intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
        }
    }
}
