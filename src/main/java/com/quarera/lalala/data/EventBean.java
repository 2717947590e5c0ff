/*
 * Holds one event and moves it between server JSON, rows in the event content provider table, and
 * the bean's public fields. readFromJsonList parses an array and hands each element to
 * readFromJsonContent, which fills a bean and then calls writeToDB with version control, so
 * parsing also caches each event locally. readFromDB rebuilds a bean from a row and falls back to
 * FileBean for the icon. Tags share one column as comma-separated name:type pairs, written by
 * getTagDBString and read back by readTag through EventTag.
 */
package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventBean extends BasicBean {

	private static final String TAG = "EventData";

	public String brief;			//活动简短描述
	public String title;			//活动标题
	public String url;
	public String share_url;
	public String club_uuid;
	public int type_color;
	public String type_name;
	public long start;			//活动开始时间
	public long end;				//活动结束时间

	public EventTag[] tags;			//活动的所有标签

	public String doc_uuid;
	public int chapter_num;
	public FileBean icon;
	public int hot_size;
	public String end_status;
	public String icon_uuid;
	public String recommend_status;
	public String creator_id;			//作者id
	public long create_time;		//发布的服务器时间
	public String update_user;
	public long update_time;
	public int version;

	@JsonIgnore
	public long id;

	public long delete_time;
	public String frozen_status;

	public int relation;
	/**
	 * Returns url after OtakuResource.getEventUrl, not the raw field; getShareUrl does the same
	 * for share_url.
	 */
	public String getUrl() {
		return OtakuResource.getEventUrl(url);
	}

	public String getShareUrl() {
		return OtakuResource.getEventUrl(share_url);
	}

	/**
	 * Only the exact string "Y" counts, so null, empty or lowercase values give false; isEnd uses
	 * the same rule on end_status.
	 */
	public boolean isRecommand() {
		return "Y".equals(recommend_status);
	}


	public boolean isEnd() {
		return "Y".equals(end_status);
	}
	
	/**
	 * Builds a bean from the first row with this uuid and closes the cursor itself; returns null
	 * for a null context, empty uuid, null cursor or no match.
	 */
	public static final EventBean readFromDB(Context context, String uuid) {
		EventBean data = null;
		if (context != null && !TextUtils.isEmpty(uuid)) {
			Cursor cursor = context.getContentResolver().query(Acg.Event.CONTENT_URI, null, "uuid=?", new String[] { uuid }, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					data = readFromDB(context, cursor);
				}
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * Maps the row at the cursor's current position; the caller positions and closes the cursor.
	 * Some columns differ from fields: text fills title, type fills type_name, status fills
	 * recommend_status.
	 */
	public static final EventBean readFromDB(Context context, Cursor cursor) {
		EventBean data = null;
		if (cursor != null) {
			data = new EventBean();
			data.id = cursor.getLong(cursor.getColumnIndex("_id"));
			data.brief = cursor.getString(cursor.getColumnIndex("brief"));
			data.title = cursor.getString(cursor.getColumnIndex("text"));
			data.icon_uuid = cursor.getString(cursor.getColumnIndex("icon_uuid"));
			data.club_uuid = cursor.getString(cursor.getColumnIndex("club_uuid"));
			data.doc_uuid = cursor.getString(cursor.getColumnIndex("doc_uuid"));
			data.end_status = cursor.getString(cursor.getColumnIndex("end_status"));
			data.chapter_num = cursor.getInt(cursor.getColumnIndex("chapter_num"));
			data.hot_size = cursor.getInt(cursor.getColumnIndex("hot_size"));
			data.icon = data.readDbIconStr(cursor.getString(cursor.getColumnIndex("icon")));
			// The inline icon string wins; only when it yields null is the file table queried by
			// icon_uuid.
			if (data.icon == null) {
				data.icon = FileBean.readFromDB(context, data.icon_uuid);
			}
			data.start = cursor.getLong(cursor.getColumnIndex("start_time"));
			data.end = cursor.getLong(cursor.getColumnIndex("end_time"));
			data.tags = readTag(cursor.getString(cursor.getColumnIndex("tag")));
			data.type_name = cursor.getString(cursor.getColumnIndex("type"));
			data.type_color = cursor.getInt(cursor.getColumnIndex("type_color"));
			data.url = cursor.getString(cursor.getColumnIndex("url"));
			data.share_url = cursor.getString(cursor.getColumnIndex("share_url"));
			data.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
			data.recommend_status = cursor.getString(cursor.getColumnIndex("status"));
			data.relation = cursor.getInt(cursor.getColumnIndex("relation"));
			data.version = cursor.getInt(cursor.getColumnIndex("version"));
		}
		return data;
	}

	/**
	 * Reports whether at least one row with this uuid was deleted; an empty uuid skips the delete
	 * and returns false.
	 */
	public boolean removeDBRecord(Context context) {
		boolean ret = false;
		if (!TextUtils.isEmpty(uuid)) {
			int removeCount = context.getContentResolver().delete(Acg.Event.CONTENT_URI, "uuid=?", new String[] { uuid });
			ret = (removeCount > 0);
			LogUtils.LOGD(TAG, "removeDBRecord " + uuid + " = " + removeCount);
		}
		return ret;
	}

	public void writeToDB(Context context, boolean useVersionControl) {
		int serverVersion = DbServerDataUtils.getServerVersion(context, Acg.Event.CONTENT_URI, uuid);
		// With version control, writes only when this version is newer than the stored one or is
		// zero or below: stored 3 with bean 3 skips, bean 4 writes. Without it, always writes.
		if (!useVersionControl || (version > serverVersion) || version <= 0) {
			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			values.put("brief", brief);
			values.put("text", title);
			values.put("url", url);
			values.put("share_url", share_url);
			values.put("club_uuid", club_uuid);
			values.put("doc_uuid", doc_uuid);
			values.put("chapter_num", chapter_num);
			values.put("end_status", end_status);
			values.put("hot_size", hot_size);
			values.put("start_time", start);
			values.put("end_time", end);
			values.put("tag", getTagDBString());
			values.put("type", type_name);
			values.put("type_color", type_color);
			values.put("icon_uuid", icon_uuid);
			values.put("icon", getDBIconStr(icon));
			values.put("status", recommend_status);
			values.put("relation", relation);
			values.put("version", version);

			// Update first and insert only when no row matched, so repeated writes keep one row
			// per uuid.
			int updateCount = context.getContentResolver().update(Acg.Event.CONTENT_URI, values, "uuid=?", new String[]{uuid});
			if (updateCount == 0) {
				context.getContentResolver().insert(Acg.Event.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Each element is re-serialised and passed to readFromJsonContent. An exception ends the loop,
	 * but beans added so far are still returned.
	 */
	public static ArrayList<EventBean> readFromJsonList(Context context, String jsonContent) {
		ArrayList<EventBean> res = new ArrayList<EventBean>();
		try {
			JSONArray array = new JSONArray(jsonContent);
			for (int i = 0; i < array.length(); i++) {
				JSONObject one = (JSONObject) array.get(i);
				EventBean data = new EventBean();
				data.readFromJsonContent(context, one.toString());
				res.add(data);
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
		
		LogUtils.LOGD(TAG, "readFromJsonList = " + res.size());
		
		return res;
	}

	/**
	 * Keeps an existing uuid, taking id only when uuid is empty. optString and optInt give empty
	 * strings and 0 for absent keys, so missing fields become empty or zero, not null. Errors are
	 * logged, not thrown.
	 */
	public void readFromJsonContent(Context context, String jsonContent) {
		try {
			JSONObject json = new JSONObject(jsonContent);
			if(TextUtils.isEmpty(uuid)) {
				uuid = json.optString("id");
			}
			title = json.optString("name");
			url = json.optString("url");
			type_name = json.optString("type");
			type_color = readColorStr(json.optString("type_color"), context.getResources().getColor(R.color.main_title_cyan));
			//简介
			brief = json.optString("desc");

			doc_uuid = json.optString("doc_id");
			chapter_num = json.optInt("chapter_num");
			JSONObject jsonIcon = json.optJSONObject("icon");
			if (jsonIcon != null) {
				icon_uuid = jsonIcon.optString("name");
				icon = new FileBean(icon_uuid, jsonIcon.optInt("w"), jsonIcon.optInt("h"));
			}
			start = StringUtils.getServerTime(json.optString("begin_time"));
			end_status = json.optString("end_status");
			hot_size = json.optInt("hot_size");
			end = StringUtils.getServerTime(json.optString("end_time"));


			share_url = json.optString("share_url");
			club_uuid = json.optString("club_id");
			//是否收藏
			relation = "Y".equals(json.optString("mark_status")) ? ClubBean.Relation.FOLLOWER.ordinal() : ClubBean.Relation.NONE.ordinal();

			JSONArray tagArray = json.optJSONArray("types");
			if (tagArray != null) {
				tags = new EventTag[tagArray.length()];
				for (int i = 0; i < tagArray.length(); i++) {
					EventTag tag = new EventTag();
					tag.type = tagArray.getJSONObject(i).optString("type_id");
					tag.name = tagArray.getJSONObject(i).optString("type_name");
					// A tag with a name but no type_id takes the name as its type, so the stored
					// pair never has an empty type while a name exists.
					if (TextUtils.isEmpty(tag.type) && !TextUtils.isEmpty(tag.name)) {
						tag.type = tag.name;
					}
					tags[i] = tag;
				}
			}

			recommend_status = json.optString("recommend_status");
			creator_id = json.optString("create_user");
			create_time = StringUtils.getServerTime(json.optString("create_time"));
			update_user = json.optString("update_user");
			update_time = StringUtils.getServerTime(json.optString("update_time"));
			version = json.optInt("version");
			writeToDB(context, true);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
	}
	
	/**
	 * Null or empty input gives null, not an empty array. For "Sale:s1,News" this gives two tags:
	 * Sale with type s1, and News with name and type both News.
	 */
	public static final EventTag[] readTag(String db) {
		EventTag[] tags = null;
		if (!TextUtils.isEmpty(db)) {
			String[] ts = db.split(",");
			if (ts != null && ts.length > 0) {
				tags = new EventTag[ts.length];
				for (int i = 0; i < ts.length; i++) {
					tags[i] = EventTag.read(ts[i]);
				}
			}
		}
		return tags;
	}
	
	/**
	 * Joins each tag's name:type with commas and drops the last comma; tags A:1 and B:2 give
	 * "A:1,B:2", and null tags give an empty string.
	 */
	public String getTagDBString() {
		String db = "";
		if (tags != null) {
			for (EventTag et : tags) {
				db += (et.write() + ",");
			}
		}
		if (db != null && db.endsWith(",") ) {
			db = db.substring(0, db.length() - 1);
		}
		return db;
	}
}
