/*
 * Parses a like notification from JSON and stores it as an unread LIKE message through
 * MessageLocalBean. The message carries the liker's nickname and avatar and the liked document.
 */
package com.quarera.lalala.data;

import android.content.Context;

import com.quarera.lalala.R;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NiceMsgBean {
    private final static String TAG = "NcieMsgBean";

    public String doc_id;
    public String doc_content;
    public String club_id;
    public String club_name;
    public String user_id;
    public String user_nickname;
    public String user_icon;
    public int user_icon_width;
    public int user_icon_height;
    public long nice_time;

    /**
     * Missing keys become empty strings or 0 through the opt accessors, so only text that fails to
     * parse yields null.
     */
    public static NiceMsgBean readFromJson(String jsonContent) {
        NiceMsgBean bean = new NiceMsgBean();
        try {
            JSONObject json = new JSONObject(jsonContent);
            bean.doc_id = json.optString("doc_id");
            bean.doc_content = json.optString("doc_content");
            bean.club_id = json.optString("club_id");
            bean.club_name = json.optString("club_name");
            bean.user_id = json.optString("user_id");
            bean.user_nickname = json.optString("user_nickname");
            bean.user_icon = json.optString("user_icon");
            bean.user_icon_width = json.optInt("user_icon_width");
            bean.user_icon_height = json.optInt("user_icon_height");
            // Converted by StringUtils.getServerTime; this becomes the stored message date.
            bean.nice_time = StringUtils.getServerTime(json.optString("nice_time"));
        } catch (JSONException e) {
            bean = null;
            LogUtils.LOGE(TAG, e);
        }
        return bean;
    }

    /**
     * bean must be non-null, so readFromJson's result needs checking first. The avatar becomes a
     * FileBean with its reported size so MessageLocalBean can persist it. The message text is a
     * fixed string resource, not text from the payload.
     */
    public static void writeToDb(Context context, NiceMsgBean bean, String type) {
        MessageLocalBean local = new MessageLocalBean();
        local.type = MessageLocalBean.MessageType.LIKE;
        local.name = bean.user_nickname;
        local.msg_content = context.getString(R.string.a_label_someone_like_doc);
        local.date = bean.nice_time;
        local.target_uuid = bean.doc_id;
        FileBean fb = new FileBean(bean.user_icon, bean.user_icon_width, bean.user_icon_height);
        local.icon = fb;
        local.icon_uuid = bean.user_icon;
        // 文档内容
        local.doc_content = bean.doc_content;
        local.club_name = bean.club_name;
        local.writeToDb(context);
    }
}
