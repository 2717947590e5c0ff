/*
 * Models one notification row in the Acg.Message provider and the screen it leads to. writeToDb
 * always inserts a new unread row. readFromDB rebuilds a bean by id or from a positioned cursor,
 * and setReaded clears the unread state of the row with this id. go2MessageContent opens an
 * activity chosen by type, using target_uuid and target_extra as parameters. The type is stored by
 * ordinal, and the icon as BasicBean's icon string, with icon_uuid as a fallback lookup through
 * FileBean.
 */
package com.quarera.lalala.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.NewsDetailActivity;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.webview.WebViewActivity;

public class MessageLocalBean extends BasicBean {
    private static final String TAG = "MessageLocalBean";

    /**
     * Provider _id used by setReaded to address the row. writeToDb does not fill it, so it is only
     * valid on beans read back from the provider.
     */
    public long id;
    // 头像文件
    public String icon_uuid;
    /**
     * Parsed icon; when the stored string yields nothing, readFromDB looks it up by icon_uuid
     * instead.
     */
    public FileBean icon;
    public String name;
    public String msg_content;
    // 点击消息后，是否已浏览
    public boolean hasRead;
    // 最新消息数目，用来计算最新消息个数
    public int new_num;
    // 关联展示uuid，比如 文档uuid，俱乐部id
    public String target_uuid;
    // 关联展示url，比如 活动的url, 新评论编号
    public String target_extra;
    /**
     * like：推送中包含的文档内容
     */
    public String doc_content;
    /**
     * like: 俱乐部名字
     */
    public String club_name;
    // 收到时间
    public long date;
    /**
     * Persisted as its ordinal, so it must be non-null before writeToDb.
     */
    public MessageType type;

    /**
     * Constant order is stored in the database; reordering or inserting constants remaps existing
     * rows.
     */
    public static enum MessageType {
        SYSTEM, DOC, SCHEDULE, COMMENT, LIKE;
    }

    /**
     * 跳转到详情页
     */
    public void go2MessageContent(Context context) {
        // LIKE opens the same document screen as DOC, and COMMENT also passes target_extra as
        // comment_uuid. SCHEDULE with an empty target_extra does nothing, and so does a null type.
        if (type == MessageType.SYSTEM) {
            Intent intent = new Intent(context, NewsDetailActivity.class);
            intent.putExtra("key_title", name);
            intent.putExtra("key_content", msg_content);
            context.startActivity(intent);
        } else if (type == MessageType.DOC || type == MessageType.LIKE) {
            // 进入DocDetail（DetailActivity）
            Intent intent = new Intent(context, DocDetailActivity.class);
            intent.putExtra("uuid", target_uuid);
            context.startActivity(intent);
        } else if (type == MessageType.SCHEDULE) {
            // 根据target_extra中的uri，跳转到纯web界面
            if (!TextUtils.isEmpty(target_extra)) {
                WebViewActivity.startActivity(context, target_extra);
            }
        } else if (type == MessageType.COMMENT) {
            Intent intent = new Intent(context, DocDetailActivity.class);
            intent.putExtra("uuid", target_uuid);
            intent.putExtra("comment_uuid", target_extra);
            context.startActivity(intent);
        }
    }

    public static final MessageLocalBean readFromDB(Context context, long id) {
        MessageLocalBean bean = null;
        // A null context or an id of 0 or less returns null without querying. The cursor is closed
        // here after its first row is read.
        if (context != null && id > 0) {
            Cursor c = context.getContentResolver().query(Acg.Message.CONTENT_URI, null,
                    "_id=?",new String[] {id + ""}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    bean = readFromDB(context, c);
                }
                c.close();
            }
        }
        return bean;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first.
     * Column names differ from fields: text is name, content is msg_content, time is date,
     * news_num is new_num.
     */
    public static final MessageLocalBean readFromDB(Context context, Cursor c) {
        MessageLocalBean bean = null;
        if (c != null) {
            bean = new MessageLocalBean();
            bean.id = c.getLong(c.getColumnIndex("_id"));
            bean.msg_content = c.getString(c.getColumnIndex("content"));
            bean.name = c.getString(c.getColumnIndex("text"));
            bean.icon_uuid = c.getString(c.getColumnIndex("icon_uuid"));
            bean.date = c.getLong(c.getColumnIndex("time"));
            bean.new_num = c.getInt(c.getColumnIndex("news_num"));
            bean.target_extra = c.getString(c.getColumnIndex("target_extra"));
            bean.target_uuid = c.getString(c.getColumnIndex("target_uuid"));
            bean.icon = bean.readDbIconStr(c.getString(c.getColumnIndex("icon")));
            bean.doc_content = c.getString(c.getColumnIndex("doc_content"));
            bean.club_name = c.getString(c.getColumnIndex("club_name"));
            if (bean.icon == null && !TextUtils.isEmpty(bean.icon_uuid)) {
                bean.icon = FileBean.readFromDB(context, bean.icon_uuid);
            }
            // The stored ordinal indexes values(); a number outside the constants throws
            // ArrayIndexOutOfBoundsException.
            bean.type = MessageLocalBean.MessageType.values()[c.getInt(c.getColumnIndex("type"))];
            bean.hasRead = (c.getInt(c.getColumnIndex("has_read")) != 0);
        }
        return bean;
    }

    /**
     * 标记已浏览
     */
    public void setReaded(Context context) {
        // Memory is updated before the provider; the update targets the row URI built from id, and
        // row is 0 when no row has that id.
        hasRead = true;
        new_num = 0;
        // 通知数据库更新
        ContentValues values = new ContentValues();
        values.put("has_read", hasRead);
        values.put("news_num", new_num);
        int row = context.getContentResolver().update(ContentUris.withAppendedId(Acg.Message.CONTENT_URI, id),
                values, null, null);

        LogUtils.LOGD(TAG, "set readed = " + row + "; values = " + values);
    }

    /**
     * Always inserts a new row rather than updating. It forces the message unread and raises a
     * zero counter to 1 while keeping larger counts. The new row's id is not copied back into id.
     */
    public void writeToDb(Context context) {
        hasRead = false;
        // 设置最新消息加1
        if (new_num == 0) {
            new_num = 1;
        }
        // 通知数据库更新
        ContentValues values = new ContentValues();
        values.put("text", name);
        values.put("content", msg_content);
        values.put("has_read", hasRead ? 1 : 0);
        values.put("icon_uuid", icon_uuid);
        values.put("icon", getDBIconStr(icon));
        values.put("news_num", new_num);
        values.put("target_uuid", target_uuid);
        values.put("target_extra", target_extra);
        values.put("time", date);
        values.put("type", type.ordinal());
        values.put("doc_content", doc_content);
        values.put("club_name", club_name);

        Uri uri = context.getContentResolver().insert(Acg.Message.CONTENT_URI, values);
        LogUtils.LOGD(TAG, "writeToDb message insert result = " + uri);
    }
}
