/*
 * Turns a pushed comment notification into a local message record: readFromJson parses the JSON
 * payload into this bean, then writeToDb copies the commenter, comment and document fields into a
 * MessageLocalBean and stores it. readFromJson returns null when the payload is not a JSON object,
 * and writeToDb reads the bean's fields directly, so callers must check for null between the two
 * calls.
 */
package com.quarera.lalala.data;

import android.content.Context;

import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessageBean {
    private static final String TAG = "CommentMessageBean";
    public String comment_id;
    public String comment_user_id;
    public String comment_user_nickname;
    public String comment_user_icon;
    public int comment_user_icon_width;
    public int comment_user_icon_height;
    public String comment_to_user_id;
    public String comment_to_user_nickname;
    public String comment_to_user_icon;
    public int comment_to_user_icon_width;
    public int comment_to_user_icon_height;
    public String comment_content;
    public long comment_time;
    public String doc_id;
    public String doc_content;
    public String doc_name;
    public String doc_icon;
    public int doc_icon_width;
    public int doc_icon_height;
    public String club_name;

    public long getcomment_time() {

        return comment_time;
    }

    /**
     * Takes the server's time string and stores it as a long through the same helper readFromJson
     * uses, so both paths keep comment_time in one format.
     */
    public void setcomment_time(String comment_time) {
        this.comment_time = StringUtils.getServerTime(comment_time);
    }

    /**
     * Only "COMMENT_COMMENT" and "DOC_COMMENT" set a message type here; any other value, including
     * null, leaves local.type as the new MessageLocalBean left it.
     */
    public static void writeToDb(Context context,  CommentMessageBean bean,String type){
        MessageLocalBean local = new MessageLocalBean();
        if ("COMMENT_COMMENT".equals(type)){
            local.type = MessageLocalBean.MessageType.COMMENT;
        }else if ("DOC_COMMENT".equals(type)){
            local.type = MessageLocalBean.MessageType.DOC;
        }
        local.name = bean.comment_user_nickname;
        // The stored text is the comment body after a fixed reply label, so an empty comment still
        // yields the label alone.
        local.msg_content = "回复你： "+ bean.comment_content;
        local.date = bean.comment_time;
        // The message targets the document and keeps the comment id as extra data, so both are
        // needed to locate the reply.
        local.target_uuid = bean.doc_id;
        local.target_extra = bean.comment_id;
        // The icon is the commenter's, not the document's, with the parsed size; a missing size
        // arrives here as 0.
        FileBean fb = new FileBean(bean.comment_user_icon, bean.comment_user_icon_width, bean.comment_user_icon_height);
        local.icon = fb;
        local.icon_uuid = bean.comment_user_icon;
        local.doc_content = bean.doc_content;
        local.club_name = bean.club_name;
        local.writeToDb(context);
    }

    /**
     * optString gives "" and optInt gives 0 for absent keys, so missing fields never throw; only
     * text that cannot be parsed as a JSON object does.
     */
    public static CommentMessageBean readFromJson(String jsonContent) {
        CommentMessageBean bean = new CommentMessageBean();

        try {
            JSONObject json = new JSONObject(jsonContent);
            bean.doc_id = json.optString("doc_id");

            bean.comment_id = json.optString("comment_id");

            bean.comment_user_id = json.optString("comment_user_id");
            bean.comment_user_nickname = json.optString("comment_user_nickname");
            bean.comment_user_icon = json.optString("comment_user_icon");
            bean.comment_user_icon_width = json.optInt("comment_user_icon_width");
            bean.comment_user_icon_height = json.optInt("comment_user_icon_height");

            bean.comment_to_user_id = json.optString("comment_to_user_id");
            bean.comment_to_user_nickname = json.optString("comment_to_user_nickname");
            bean.comment_to_user_icon = json.optString("comment_to_user_icon");
            bean.comment_to_user_icon_width = json.optInt("comment_to_user_icon_width");
            bean.comment_to_user_icon_height = json.optInt("comment_to_user_icon_height");

            bean.doc_content = json.optString("doc_content");

            bean.doc_name = json.optString("doc_name");
            bean.doc_icon = json.optString("doc_icon");
            bean.doc_icon_width = json.optInt("doc_icon_width");
            bean.doc_icon_height = json.optInt("doc_icon_height");
            bean.comment_time = StringUtils.getServerTime(json.optString("comment_time"));
            bean.comment_content = json.optString("comment_content");
            bean.club_name = json.optString("club_name");
        } catch (JSONException e) {
            // A parse failure returns null rather than a partly filled bean.
            bean = null;
            LogUtils.LOGE(TAG,e);
        }

        return bean;
    }
}
