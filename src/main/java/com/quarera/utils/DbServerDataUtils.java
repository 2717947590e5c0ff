/*
 * Reads, updates and deletes rows in the app's content provider tables (clubs, docs, persons,
 * events, doc comments and messages), mostly matching rows on their "uuid" column and sometimes on
 * the row id. Each method returns a neutral default (0, null, false or an empty map), or does
 * nothing, when the context or key is missing, and it closes any cursor it opens. Club writes, and
 * doc writes when asked, notify observers on a uuid-based URI after at least one row changes, so
 * views watching that URI can reload. The TYPE_ constants choose the table whose URI
 * getContentUriByType builds, and that URI can be passed to getServerVersion.
 */
package com.quarera.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;

import java.util.HashMap;

public class DbServerDataUtils {
	/**
	 * Tag passed to every LogUtils call in this class.
	 */
	private final static String TAG = "DbServerDataUtils";

	/**
	 * Type codes read only by getContentUriByType; a value outside 0..3 makes that method return
	 * null.
	 */
	public static final int TYPE_POST = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_AVATAR = 2;
	public static final int TYPE_EVENT = 3;

	/**
	 * 获取Uri
	 *
	 * @param type
	 * @param id
	 * @return
	 */
	public static Uri getContentUriByType(int type, long id) {
		// Stays null for an unknown type code. For example, type 7 returns null, and
		// getServerVersion then returns 0 for it.
		Uri uri = null;
		if (type == TYPE_GROUP) {
			// For example, TYPE_GROUP with id 42 gives the Club CONTENT_URI with "/42" appended.
			uri = ContentUris.withAppendedId(Acg.Club.CONTENT_URI, id);
		}else if (type == TYPE_POST) {
			uri = ContentUris.withAppendedId(Acg.Doc.CONTENT_URI, id);
		}else if (type == TYPE_AVATAR){
			uri = ContentUris.withAppendedId(Acg.Person.CONTENT_URI, id);
		}else if (type == TYPE_EVENT){
			uri = ContentUris.withAppendedId(Acg.Event.CONTENT_URI, id);
		}
		return uri;
	}

	/**
	 * 从数据库读取版本号
	 *
	 * @param context
	 * @param uri
	 * @param uuid
	 * @return
	 */
	public static int getServerVersion(Context context,Uri uri, String uuid) {
		// 0 is returned for missing arguments, for a null cursor and for no matching row, so
		// callers cannot tell an absent row from a stored version of 0.
		int version = 0;
		if (context == null || uri == null|| TextUtils.isEmpty(uuid)) {
			return version;
		}
		// The table comes from the uri argument, the row is matched by the bound uuid, and only
		// the first matching row is read.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{"version"}, "uuid=?",
				new String[]{uuid}, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				version = cursor.getInt(0);
			}
			cursor.close();
		}
		return version;
	}

	/**
	 * 从数据库读取ClubTitle
	 *
	 * @param context
	 * @param uuid
	 * @return
	 */
	public static String getClubTitle(Context context, String uuid) {
		// Stays null when no club has this uuid.
		String res = null;
		if (context == null || TextUtils.isEmpty(uuid)) {
			return res;
		}
		Cursor cursor = context.getContentResolver().query(Acg.Club.CONTENT_URI,
				new String[]{"title"}, "uuid=?",
				new String[]{uuid}, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = cursor.getString(0);
			}
			cursor.close();
		}
		// The log line includes the title that was found, or null.
		LogUtils.LOGD(TAG, "getClubTitle uuid = " + uuid + " = " + res);
		return res;
	}

	/**
	 * 从数据库读取群组已读内涵总数
	 * @param context
	 * @return
	 */
	public static HashMap<String, Integer> getMyClubLocalDocNums(Context context) {
		// Maps each club uuid to its stored read count, for clubs whose relation is anything other
		// than NONE.
		HashMap<String, Integer> res = new HashMap<String, Integer>();
		if (context == null) {
			return res;
		}
		Cursor cursor = context.getContentResolver().query(Acg.Club.CONTENT_URI,
				new String[]{"uuid","doc_num_local_readed"}, "relation<>?",
				new String[]{""+ClubBean.Relation.NONE.ordinal()}, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// If two rows share a uuid, the row read later overwrites the earlier entry in the
				// map.
				res.put(cursor.getString(0),cursor.getInt(1));
			}
			cursor.close();
		}
		return res;
	}
	/**
	 * 从数据库读取群组已读内涵总数
	 * @param context
	 * @param club_id
	 * @return
	 */
	public static int getClubLocalDocNum(Context context, String club_id) {
		// 0 also covers a club that is not stored.
		int ret = 0;
		if (context == null || TextUtils.isEmpty(club_id)) {
			return ret;
		}
		Cursor cursor = context.getContentResolver().query(Acg.Club.CONTENT_URI,
				new String[]{"doc_num_local_readed"}, "uuid=?",
				new String[]{club_id}, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * 保存群组已读内涵总数到数据库
	 *
	 * @param context
	 * @param club_id
	 * @param num
	 */
	public static void saveClubLocalDocNum(Context context, String club_id, int num) {
		// Delegates to saveClubValue, which sends the change notification.
		saveClubValue(context, club_id, "doc_num_local_readed",num);
	}

	/**
	 * 保存群组某个值到数据库
	 *
	 * @param context
	 * @param club_id
	 * @param columnName
	 * @param columnValue
	 */
	public static void saveClubValue(Context context, String club_id, String columnName, int columnValue) {
		// A missing context, club id or column name makes this a silent no-op.
		if (context == null || TextUtils.isEmpty(club_id)|| TextUtils.isEmpty(columnName)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(columnName, columnValue);
		// Every row with this uuid is updated, and row is the number of rows changed.
		int row = context.getContentResolver().update(Acg.Club.CONTENT_URI, values, "uuid=?",
				new String[]{""+club_id});
		// The notification goes to Club.CONTENT_UUID with the uuid appended, not to the
		// CONTENT_URI that was updated, so observers must register on the uuid path. No
		// notification is sent when no row matched.
		if (row > 0) {
			context.getContentResolver().notifyChange(Uri.withAppendedPath(Acg.Club.CONTENT_UUID, club_id), null);
		}
		LogUtils.LOGD(TAG, "saveClubValue club " + club_id + ", " + columnName + " =  "+columnValue +" = " + row);
	}
	/**
	 * 保存Doc某个值到数据库
	 *
	 * @param context
	 * @param doc_id
	 * @param columnName
	 * @param columnValue
	 */
	public static void saveDocValue(Context context, String doc_id, String columnName, int columnValue,boolean needNotify) {
		// needNotify lets callers that write many docs skip the observer notification for each
		// write.
		if (context == null || TextUtils.isEmpty(doc_id)|| TextUtils.isEmpty(columnName)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(columnName, columnValue);
		int row = context.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?",
				new String[]{""+doc_id});
		if (row > 0&&needNotify) {
			context.getContentResolver().notifyChange(Uri.withAppendedPath(Acg.Doc.CONTENT_UUID, doc_id), null);
		}
		LogUtils.LOGD(TAG, "saveDocValue doc " + doc_id + ", " + columnName + " =  "+columnValue +" = " + row);
	}


    /**
     * String overload of the method above. It follows the same steps but stores the value as text.
     */
    public static void saveDocValue(Context context, String doc_id, String columnName, String columnValue,boolean needNotify) {
        if (context == null || TextUtils.isEmpty(doc_id)|| TextUtils.isEmpty(columnName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(columnName, columnValue);
        int row = context.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?",
                new String[]{""+doc_id});
        if (row > 0&&needNotify) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(Acg.Doc.CONTENT_UUID, doc_id), null);
        }
        LogUtils.LOGD(TAG, "saveDocValue doc " + doc_id + ", " + columnName + " =  "+columnValue +" = " + row);
    }




    /**
     * 保存Event某个值到数据库
     *
     * @param context
     * @param event_id
     * @param columnName
     * @param columnValue
     */
    public static void saveEventValue(Context context, String event_id, String columnName, String columnValue) {
        if (context == null || TextUtils.isEmpty(event_id)|| TextUtils.isEmpty(columnName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(columnName, columnValue);
        // Event updates never send a change notification, unlike the club and doc updates.
        int row = context.getContentResolver().update(Acg.Event.CONTENT_URI, values, "uuid=?",
                new String[]{event_id});
        LogUtils.LOGD(TAG, "saveEventValue event " + event_id + ", " + columnName + " =  "+columnValue +" = " + row);
    }
	/**
	 * 保存Event某个值到数据库
	 *
	 * @param context
	 * @param event_id
	 * @param columnName
	 * @param columnValue
	 */
	public static void saveEventValue(Context context, String event_id, String columnName, int columnValue) {
		if (context == null || TextUtils.isEmpty(event_id)|| TextUtils.isEmpty(columnName)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(columnName, columnValue);
		// Integer overload of the event update. It also sends no change notification.
		int row = context.getContentResolver().update(Acg.Event.CONTENT_URI, values, "uuid=?",
				new String[]{event_id});
		LogUtils.LOGD(TAG, "saveEventValue event " + event_id + ", " + columnName + " =  "+columnValue +" = " + row);
	}

	/**
	 * 保存人物头像信息到数据库
	 *
	 * @param context
	 * @param uuid
	 * @param icon_uuid
	 */
	public static void savePersonIcon(Context context, String uuid, String icon_uuid) {
		// An empty icon_uuid is skipped, so this method cannot clear a stored icon.
		if (context == null || TextUtils.isEmpty(uuid)|| TextUtils.isEmpty(icon_uuid)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("icon_uuid", icon_uuid);
		int row = context.getContentResolver().update(Acg.Person.CONTENT_URI, values, "uuid=?",
				new String[]{""+uuid});
		LogUtils.LOGD(TAG, "savePersonIcon person " + uuid + ", icon_uuid  =  "+icon_uuid+" = " + row);
	}

	/**
	 * 检测数据库中是否有该用户信息
	 *
	 * @param context
	 * @param user_id
	 * @return
	 */
	public static boolean hasUserData(Context context, String user_id) {
		boolean res = false;
		if (context == null || TextUtils.isEmpty(user_id)) {
			return res;
		}
		// Only _id is fetched because the row count alone decides the result.
		Cursor cursor = context.getContentResolver().query(Acg.Person.CONTENT_URI, new String[]{"_id"},
				"uuid=?", new String[]{user_id}, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				res = true;
			}
			cursor.close();
		}
		return res;
	}
	/**
	 * 检测数据库中是否有我创建的群
	 *
	 * @param context
	 * @return
	 */
	public static boolean hasCreatedClubs(Context context) {
		boolean res = false;
		if (context == null) {
			return res;
		}
		Cursor cursor = context.getContentResolver().query(Acg.Club.CONTENT_URI, new String[]{"_id"},
				"relation=?", new String[]{""+ClubBean.Relation.CREATOR.ordinal()}, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				res = true;
			}
			cursor.close();
		}
		return res;
	}
	/**
	 * 保存Doc的本地读取时间
	 *
	 * @param context
	 * @param doc_uuid
	 */
	public static void saveDocReadTime(Context context, String doc_uuid) {
		if (context == null || TextUtils.isEmpty(doc_uuid)) {
			return;
		}
		ContentValues values = new ContentValues();
		// Stores the current time in epoch milliseconds.
		values.put("local_read_time",System.currentTimeMillis());
		int row = context.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?",
				new String[]{doc_uuid});
		LogUtils.LOGD(TAG, "saveDocReadTime doc_uuid " + doc_uuid + " = " +row);
	}
	/**
	 * 冻结某条内涵
	 *
	 * @param context
	 * @param doc_uuid
	 */
	public static void frozenDoc(Context context, String doc_uuid) {
		if (context == null || TextUtils.isEmpty(doc_uuid)) {
			return;
		}
		ContentValues values = new ContentValues();
		// Sets the "Y" flag on the doc and leaves the row in place.
		values.put("frozen_status","Y");
		int row = context.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?",
				new String[]{doc_uuid});
		LogUtils.LOGD(TAG, "frozenDoc " + doc_uuid + " = " +row);
	}
	/**
	 * 冻结某条日志评论
	 *
	 * @param context
	 * @param comment_uuid
	 */
	public static void frozenDocComment(Context context, String comment_uuid) {
		if (context == null || TextUtils.isEmpty(comment_uuid)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("frozen_status","Y");
		// Sets the same "Y" flag on a doc comment row.
		int row = context.getContentResolver().update(Acg.DocComment.CONTENT_URI, values, "uuid=?",
				new String[]{comment_uuid});
		LogUtils.LOGD(TAG, "frozenDoc " + comment_uuid + " = " +row);
	}

	/**
	 * 获取未读消息条数
	 *
	 * @param context
	 * @return
	 */
	public static int getNewsMessageNum(Context context){
		int num = 0;
		if (context == null) {
			return num;
		}
		// Counts each unread row once, whereas getUnreadMessageNum adds up their news_num values.
		Cursor cursor = context.getContentResolver().query(Acg.Message.CONTENT_URI, new String[]{"_id"},
				"has_read=?", new String[]{"0"}, null);
		if (cursor != null) {
			num = cursor.getCount();
			cursor.close();
		}
		return num;
	}


	/**
	 * 通知消息全部已读
	 *
	 * @param context
	 */
	public static void updateMessageAllRead(Context context){
		if (context == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("has_read", 1);
		// A null selection marks every message row as read.
		int row = context.getContentResolver().update(Acg.Message.CONTENT_URI, values, null, null);
		LogUtils.LOGD(TAG, "updateMessageAllRead = " + row);
	}
	/**
	 * 消息已读
	 *
	 * @param context
	 * @param id
	 */
	public static void updateMessageRead(Context context,long id){
		if (context == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("has_read", 1);
		values.put("news_num", 0);
		// The row is addressed by appending its id to the URI rather than by a selection, and
		// news_num is reset together with has_read.
		int row = context.getContentResolver().update(ContentUris.withAppendedId(Acg.Message.CONTENT_URI,id), values, null, null);
		LogUtils.LOGD(TAG, "updateMessageRead "+id+" = " + row);
	}


	/**
	 * 清除全部消息系统消息
	 */
	public static void clearAllMessage(Context context){
		if (context == null) {
			return ;
		}
		// A null selection deletes every message row.
		int row = context.getContentResolver().delete(Acg.Message.CONTENT_URI, null,
					null);
		LogUtils.LOGD(TAG, "clearAllMessage = " + row);
	}
	/**
	 * 清除一条消息系统消息
	 */
	public static void removeOneMessage(Context context,long id){
		if (context == null) {
			return ;
		}
		// Here the row is matched by an _id selection, not by appending the id to the URI.
		int row = context.getContentResolver().delete(Acg.Message.CONTENT_URI, "_id=?",
				new String[]{""+id});
		LogUtils.LOGD(TAG, "remodeOneMessage "+id+" = " + row);
	}

	/**
	 * 获取未读消息总数(按news_num累加)
	 *
	 * @param context
	 * @return
	 */
	public static int getUnreadMessageNum(Context context){
		int num = 0;
		if (context == null) {
			return num;
		}
		Cursor cursor = context.getContentResolver().query(Acg.Message.CONTENT_URI, new String[]{"_id","news_num"},
				"has_read=?", new String[]{"0"}, null);
		if (cursor != null) {
			// For example, unread rows with news_num 3, 0 and 2 give 3 + 1 + 2 = 6.
			while(cursor.moveToNext()){
				int count = cursor.getInt(1);
				if(count == 0)count = 1;//news_num为0时按一条计
				num += count;
			}
			cursor.close();
		}
		return num;
	}
}
