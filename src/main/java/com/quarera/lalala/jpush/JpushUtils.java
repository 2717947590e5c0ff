package com.quarera.lalala.jpush;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.lalala.R;
import com.quarera.lalala.data.CommentMessageBean;
import com.quarera.lalala.data.MessageLocalBean;
import com.quarera.lalala.data.NiceMsgBean;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.log.LogUtils;

import cn.jpush.android.api.JPushInterface;

public class JpushUtils {

    public static final void init(Context context){
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
        // Resumes delivery in case push was stopped earlier, since init alone does not undo that.
        JPushInterface.resumePush(context);
    }

    /**
     * Stores a pushed custom message as a row of the local messages table, by its type: DOC_NICE
     * (a like) and DOC_COMMENT / COMMENT_COMMENT (a comment) carry the parsers' JSON, SYSTEM a
     * notice's text under its title, SCHEDULE a page's address under its title. Unknown types and
     * unreadable JSON are dropped.
     */
    public static void  receiveMessage(Context context, String type, String title, String message){
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (OtakuBasic.DOC_NICE.equals(type)) {
            NiceMsgBean bean = NiceMsgBean.readFromJson(message);
            if (bean != null) {
                NiceMsgBean.writeToDb(context, bean, type);
            }
        } else if (OtakuBasic.DOC_COMMENT.equals(type) || OtakuBasic.COMMENT_COMMENT.equals(type)) {
            CommentMessageBean bean = CommentMessageBean.readFromJson(message);
            if (bean != null) {
                CommentMessageBean.writeToDb(context, bean, type);
            }
        } else if (OtakuBasic.SYSTEM.equals(type)) {
            MessageLocalBean bean = new MessageLocalBean();
            bean.type = MessageLocalBean.MessageType.SYSTEM;
            bean.name = TextUtils.isEmpty(title) ? context.getString(R.string.a_label_message_system_doc) : title;
            bean.msg_content = message;
            bean.date = System.currentTimeMillis();
            bean.writeToDb(context);
        } else if (MessageLocalBean.MessageType.SCHEDULE.name().equals(type)) {
            MessageLocalBean bean = new MessageLocalBean();
            bean.type = MessageLocalBean.MessageType.SCHEDULE;
            bean.name = title;
            bean.target_extra = message;
            bean.date = System.currentTimeMillis();
            bean.writeToDb(context);
        } else {
            LogUtils.LOGD("JpushUtils", "unknown push message type = " + type);
        }
    }

    public static String getRegisterId(Context context){
        return JPushInterface.getRegistrationID(context);
    }
}
