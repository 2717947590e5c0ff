/*
 * Carries one comment on a post between server JSON, a row of the local Acg.DocComment table, and
 * the JSON body sent to create a comment. readFromJsonContent fills the fields, builds lightweight
 * PersonBeans for the author and the reply target, and then always saves through writeToDB.
 * writeToDB updates by uuid and inserts when no row matched. readFromDB reads a row back and looks
 * up both people in the local person table by id.
 */
package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quarera.lalala.R;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocCommentBean extends BasicBean {
    private static final String TAG = "DocCommentBean";

    public String content;
    public String creator_id;
    public long create_time;
    public String post_id; // post_id
    public String reply_to; // reply_id
    public String frozen_status;
    /**
     * Read from the JSON frozen_time key and stored in the frozen_time column.
     */
    public long delete_time;

    public int create_user_level;
	public int create_user_level_color;

    /**
     * Built from user_from when parsing JSON and loaded by PersonBean.readFromDB when reading a
     * row. writeToDB stores only creator_id and reply_id, not these objects.
     */
    @JsonIgnore
    public PersonBean creator;
    @JsonIgnore
    public PersonBean reply_person;

    @JsonIgnore
    public long id;
    /**
     * Read from JSON and sent on create, but it is not among the columns writeToDB stores, so a
     * bean read from the database has it null.
     */
    public String club_id;

    /**
     * Each element is parsed and saved. An exception ends the loop, and the comments added so far
     * are returned; the list is never null.
     */
    public static ArrayList<DocCommentBean> readFromJsonList(Context context, String jsonContent) {
        ArrayList<DocCommentBean> res = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            for(int i=0;i<array.length();i++) {
                JSONObject one = (JSONObject)array.get(i);
                DocCommentBean bean = new DocCommentBean();
                bean.readFromJsonContent(context, one.toString());
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        LogUtils.LOGD(TAG, "readFromJsonList = " + res.size());
        return res;
    }

    public void readFromJsonContent(Context context, String jsonContent) {
        String res = null;
        try {
            JSONObject json = new JSONObject(jsonContent);
            if (TextUtils.isEmpty(uuid)) {
                uuid = json.optString("id");
            }
            content = json.optString("content");

            // user_from
            JSONObject from = json.optJSONObject("user_from");
            // user_from must be present; without it this line throws and the catch block is
            // reached before anything is saved.
            creator_id = from.optString("id");
            if(!TextUtils.isEmpty(creator_id)) {
                creator = new PersonBean();
                creator.uuid = creator_id;
                creator.name = from.optString("nickname");
                // The icon is optional; without it the creator carries only id and name.
                JSONObject icon = from.optJSONObject("icon");
                if (icon != null) {
                    FileBean fb = new FileBean(icon.optString("name"), icon.optInt("w"), icon.optInt("h"));
                    creator.icon_uuid = fb.uuid;
                    creator.icon = fb;
                }
            }
            // The level comes from user_from even when its id is empty.
            JSONObject level = from.optJSONObject("level");
            // A missing level reads as one with no fields, so the comment is still stored.
            if (level == null) {
                level = new JSONObject();
            }
            create_user_level = level.optInt("value");
            create_user_level_color = readColorStr(level.optString("color"),
            		context.getResources().getColor(R.color.main_title_cyan));
            // user_to
            JSONObject to = json.optJSONObject("user_to");
            // reply_to is null when user_to is missing, and reply_person is built only for a
            // non-empty id.
            reply_to = to == null ? null : to.optString("id");
            if(!TextUtils.isEmpty(reply_to)) {
                reply_person = new PersonBean();
                reply_person.uuid = reply_to;
                reply_person.name = to.optString("nickname");
            }

            post_id = json.optString("doc_id");
            club_id = json.optString("club_id");

            frozen_status = json.optString("frozen_status");
            delete_time = StringUtils.getServerTime(json.optString("frozen_time"));
            create_time = StringUtils.getServerTime(json.optString("create_time"));

            // Every successful parse is saved; a null context has already failed at the resource
            // color above.
            writeToDB(context);
            LogUtils.LOGD(TAG, "getCreateJsonString = " + res);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * Body for creating a comment. org.json drops null values, so a comment with reply_to null
     * sends no comment_to key. Returns null if building fails.
     */
    public String getCreateJsonString() {
        String res = null;
        try {
            JSONObject json = new JSONObject();
            json.put("comment_to", reply_to);
            json.put("content", content);
            json.put("doc_id", post_id);
            json.put("club_id", club_id);
            res = json.toString();
            LogUtils.LOGD(TAG, "getCreateJsonString = " + res);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res;
    }

    /**
     * Returns null for an empty uuid, a null context, a failed query or no matching row; otherwise
     * it returns the first match. The cursor is closed here.
     */
    public static DocCommentBean readFromDB(Context context,String uuid) {
        DocCommentBean bean = null;
        if(TextUtils.isEmpty(uuid) || context == null) {
            return bean;
        }
        Cursor c = context.getContentResolver().query(Acg.DocComment.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bean = readFromDB(context, c);
            }
            c.close();
        }
        return bean;
    }

    /**
     * Reads the current cursor row; positioning and closing belong to the caller, and a null
     * cursor gives an empty bean.
     */
    public static DocCommentBean readFromDB(Context context,Cursor cursor) {
        DocCommentBean bean = new DocCommentBean();
        if(cursor != null) {
            bean.id = cursor.getLong(cursor.getColumnIndex("_id"));
            bean.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            bean.content = cursor.getString(cursor.getColumnIndex("content"));
            bean.creator_id = cursor.getString(cursor.getColumnIndex("creator_id"));
            bean.create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
            bean.post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            bean.reply_to = cursor.getString(cursor.getColumnIndex("reply_id"));
            // post
            bean.frozen_status = cursor.getString(cursor.getColumnIndex("frozen_status"));
            bean.delete_time = cursor.getLong(cursor.getColumnIndex("frozen_time"));

            // The author and the reply target come from the local person table by id, not from the
            // comment row.
            bean.creator = PersonBean.readFromDB(context, bean.creator_id);
            bean.reply_person = PersonBean.readFromDB(context, bean.reply_to);
        }
        return bean;
    }

    /**
     * Upserts by uuid: it tries an update first and inserts only when no row changed.
     */
    public void writeToDB(Context context) {
        if(context == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("creator_id", creator_id);
        values.put("create_time", create_time);
        values.put("post_id", post_id);
        values.put("content", content);
        values.put("reply_id", reply_to);

        values.put("frozen_status", frozen_status);
        values.put("frozen_time", delete_time);
        if(create_time > 0) {
            values.put("create_time", create_time);
        }

        int row = context.getContentResolver().update(Acg.DocComment.CONTENT_URI, values, "uuid=?", new String[]{uuid});
        if(row == 0) {
            context.getContentResolver().insert(Acg.DocComment.CONTENT_URI, values);
        }
    }
}
