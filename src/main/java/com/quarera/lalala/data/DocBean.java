/*
 * Carries one post of a club between three forms: server JSON, a row of the local Acg.Doc provider
 * table, and the JSON body sent to create a post. readFromJsonContent fills the fields from either
 * a flat layout or one whose keys carry a prefix, and only the flat form goes on to writeToDB.
 * writeToDB updates the row by uuid and inserts one when no row matched. readFromDB rebuilds a
 * bean from a cursor, turning the stored vote JSON back into Vote objects and the stored image
 * data back into FileBeans, and it can also load the club. Vote choices move between the list and
 * its JSON text through parseVoteJson and createVoteJson.
 */
package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuResource;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocBean extends ClassDataBean {
    private static final String TAG = "DocBean";

    /**
     * These are the content_type values that getDocType maps onto DOC_TYPE; the TEXT and HTML
     * constants below are a separate set, and getDocType turns both into NORMAL.
     */
    private static final String DOC_TYPE_NORMAL = "normal";
    private static final String DOC_TYPE_VOTE = "vote";
    private static final String DOC_TYPE_VEDIO = "vedio";

    public static final String CONTENT_TYPE_TEXT = "TEXT";
    public static final String CONTENT_TYPE_HTML = "HTML";
    public static enum DOC_TYPE {
        NORMAL,
        VOTE,
        VEDIO
    }

    /**
     * Local row _id, set only by readFromDB and never written by writeToDB or to JSON.
     */
    @JsonIgnore
    public long id;
    public String creator_nick_name;
    public String creator_id;
    public String creator_icon_id;
    public FileBean creator_icon;
    public long create_time;
    public String club_id;
    public String content;
    public String title;
    public String content_type;
    public String top_status;
    /**
     * Built from vote_choices by parseVoteJson; it is null, not empty, when that text is empty or
     * holds no entries.
     */
    public ArrayList<Vote> votes;
    @JsonIgnore
    public ArrayList<PersonBean> likers;
    public String nice_status;
    public String share_status;
    public String vote_status;
    public int vote_num;
    /**
     * Vote options as JSON array text, each object holding id, name and num.
     */
    public String vote_choices;
    public String vedio_url;
    public int comment_num;
    public String club_name;
    /**
     * Filled only when readFromDB is called with loadClub true.
     */
    @JsonIgnore
    public ClubBean club_bean;

    public ArrayList<DocTagBean> doc_tags;
    public int read_num;
    public int gift_num;
    public ArrayList<FileBean> icon;
    public String update_user_id;
    public long update_time;
    public String frozen_status;
    public long frozen_time;
    public int version;
    public String url;
    public boolean recommend;
    public String club_create_user;
    public String club_type;
    public String club_type_role;

    public int create_user_level;
	/**
	 * Parsed by readColorStr, with the main_title_cyan resource color passed as its second
	 * argument.
	 */
	public int create_user_level_color;
	public String create_user_level_name;

    /**
     * One vote option. It is an inner class, so each instance belongs to a DocBean, and it is
     * created inside instance methods such as parseVoteJson.
     */
    public class Vote {
        public String id;
        public String name;
        public int num;
    }

    /**
     * Null for a null or empty url; otherwise the stored value is handed to
     * OtakuResource.getDocShareUrl, and the url field itself stays unchanged.
     */
    public String getUrl() {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        return OtakuResource.getDocShareUrl(url);
    }

    /**
     * Example: content_type "vote" gives VOTE and "vedio" gives VEDIO, while "TEXT", "HTML",
     * "normal" or null all give NORMAL.
     */
    public DOC_TYPE getDocType() {
        if(DOC_TYPE_VEDIO.equals(content_type)){
            return DOC_TYPE.VEDIO;
        }else if(DOC_TYPE_VOTE.equals(content_type)){
            return DOC_TYPE.VOTE;
        }
        return DOC_TYPE.NORMAL;
    }

    /**
     * This flag and the next two are true only for the exact string "Y"; null, "" or "N" read as
     * false.
     */
    public boolean hasNiced() {
        return "Y".equals(nice_status);
    }

    public boolean hasVote() {
        return "Y".equals(vote_status);
    }

    public boolean isTopDoc() {
        return "Y".equals(top_status);
    }

    /**
     * Image uuids joined by StringUtils.toDbStr in writeToDB and split again by readDbConcatStr in
     * readFromDB; kept out of JSON.
     */
    @JsonIgnore
    public String icon_uuid;

    // 本地使用
    @JsonIgnore
    public long read_time;

    /**
     * Returns null for an empty uuid, a null context, a failed query or no matching row. Otherwise
     * it returns the first matching row with its club loaded, and closes the cursor here.
     */
    public static DocBean readFromDB(Context context,String uuid) {
        DocBean bean = null;
        if(TextUtils.isEmpty(uuid) || context == null) {
            return bean;
        }
        Cursor c = context.getContentResolver().query(Acg.Doc.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bean = readFromDB(context, c, true);
            }
            c.close();
        }
        return bean;
    }

    /**
     * Reads the row the cursor already points at; moving and closing the cursor is up to the
     * caller. A null cursor gives an empty bean, not null.
     */
    public static DocBean readFromDB(Context context,Cursor cursor, boolean loadClub) {
        DocBean bean = new DocBean();
        if(cursor != null) {
            bean.id = cursor.getLong(cursor.getColumnIndex("_id"));
            bean.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            bean.creator_id = cursor.getString(cursor.getColumnIndex("creator_id"));
            bean.creator_nick_name = cursor.getString(cursor.getColumnIndex("creator_nickname"));
            bean.creator_icon_id = cursor.getString(cursor.getColumnIndex("creator_icon_uuid"));
            bean.create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
            bean.url = cursor.getString(cursor.getColumnIndex("url"));
            bean.club_id = cursor.getString(cursor.getColumnIndex("club_id"));
            bean.content = cursor.getString(cursor.getColumnIndex("content"));
            bean.title = cursor.getString(cursor.getColumnIndex("title"));
            bean.content_type = cursor.getString(cursor.getColumnIndex("content_type"));
            bean.club_name = cursor.getString(cursor.getColumnIndex("club_name"));
            // 投票
            bean.vote_status = cursor.getString(cursor.getColumnIndex("vote_status"));
            bean.vote_choices = cursor.getString(cursor.getColumnIndex("vote_choice"));
            // Votes are rebuilt from the stored JSON so the list matches what a network parse
            // would give.
            bean.votes = bean.parseVoteJson(bean.vote_choices);
            bean.vote_num = cursor.getInt(cursor.getColumnIndex("vote_people_num"));
            // 视频
            bean.vedio_url = cursor.getString(cursor.getColumnIndex("vedio_url"));
            // 图片
            bean.icon_uuid = cursor.getString(cursor.getColumnIndex("icon_uuid"));
            String[] uuids = StringUtils.readDbConcatStr(bean.icon_uuid);
            // The icons column is tried first. Only when it yields null and icon_uuid splits into
            // at least one uuid is the list built, with one FileBean per uuid taken from the local
            // FileBean table or, when absent there, made from the bare uuid. Example: two stored
            // uuids with only the first known locally give two entries, the second made by
            // createByUuid.
            bean.icon = bean.readDbIconListStr(cursor.getString(cursor.getColumnIndex("icons")));
            if(bean.icon == null && !TextUtils.isEmpty(bean.icon_uuid)
                    && uuids != null && uuids.length > 0) {
                bean.icon = new ArrayList<>();
                for(String id : uuids) {
                    FileBean fb = FileBean.readFromDB(context, id);
                    if(fb == null) {
                        fb = FileBean.createByUuid(id);
                    }
                    bean.icon.add(fb);
                }
            }
            bean.share_status = cursor.getString(cursor.getColumnIndex("share_status"));
            // post
            bean.frozen_status = cursor.getString(cursor.getColumnIndex("frozen_status"));
            bean.frozen_time = cursor.getLong(cursor.getColumnIndex("frozen_time"));
            bean.read_time = cursor.getLong(cursor.getColumnIndex("local_read_time"));
            bean.gift_num = cursor.getInt(cursor.getColumnIndex("gift_num"));
            bean.comment_num = cursor.getInt(cursor.getColumnIndex("comment_num"));
            bean.read_num = cursor.getInt(cursor.getColumnIndex("read_num"));
            // The boolean that writeToDB stores in the recommand column comes back as 1 for true.
            bean.recommend = cursor.getInt(cursor.getColumnIndex("recommand")) == 1;
            bean.version = cursor.getInt(cursor.getColumnIndex("version"));

            bean.nice_status = cursor.getString(cursor.getColumnIndex("nice_status"));
            bean.top_status = cursor.getString(cursor.getColumnIndex("top_status"));
            // With loadClub false no ClubBean query runs and club_bean stays null.
            if(loadClub) {
                bean.club_bean = ClubBean.readFromDB(context, bean.club_id);
            }
            // Built from creator_icon_id at avatar thumb size even when that id is null; the block
            // below may replace it.
            bean.creator_icon = new FileBean(bean.creator_icon_id, BitmapUtils.WIDTH_AVATAR_THUMB, BitmapUtils.WIDTH_AVATAR_THUMB);
            bean.doc_tags = DocTagBean.readFromJsonString(cursor.getString(cursor.getColumnIndex("doc_tags")));

            // A post created locally by the current account may have no stored nickname. In that
            // case name and icon are filled from the local PersonBean of that account. A post with
            // no creator id is never taken for the account's own, a guest's included.
            if(TextUtils.isEmpty(bean.creator_nick_name) && !TextUtils.isEmpty(bean.creator_id)
                    && TextUtils.equals(bean.creator_id, AccountHelper.getAccountUUID(context))) {
            	PersonBean me = PersonBean.readFromDB(context, AccountHelper.getAccountUUID(context));
            	bean.creator_nick_name = me.name;
            	bean.creator_icon_id = me.icon_uuid;
            	bean.creator_icon = me.icon;
            }
        }
    	return bean;
    }

    /**
     * Upserts by uuid: it tries an update first and inserts only when no row changed. Values put
     * only under a condition keep what the row already holds on update. nice_status is written
     * only when "Y", so a stored "Y" is never cleared; local_read_time and read_num only above
     * zero; doc_tags only when non-null; icons and icon_uuid only for a non-empty list. Example: a
     * refresh with read_num 0 leaves the stored count as it is.
     */
    public void writeToDB(Context context, boolean versionControl) {
        if(context == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("creator_id", creator_id);
        values.put("creator_nickname", creator_nick_name);
        values.put("creator_icon_uuid", creator_icon_id);
        values.put("create_time", create_time);
        values.put("club_id", club_id);
        values.put("content", content);
        values.put("title", title);
        values.put("url", url);
        values.put("content_type", content_type);
        values.put("club_name", club_name);
        values.put("vedio_url", vedio_url);
        // 投票
        if(votes != null) {
        	// A present votes list is serialized back into vote_choices, so the field and the
        	// column agree; with votes null the existing text is stored unchanged.
        	vote_choices = createVoteJson(votes);
        }
        values.put("vote_choice", vote_choices);
        values.put("vote_status", vote_status);
        values.put("vote_people_num", vote_num);
        values.put("share_status", share_status);
        // post
        values.put("frozen_status", frozen_status);
        values.put("frozen_time", frozen_time);
        values.put("recommand", recommend);
        if("Y".equals(nice_status)) {
            values.put("nice_status", nice_status);
        }
        values.put("top_status", top_status);
        if(read_time >0) {
            values.put("local_read_time", read_time);
        }
        values.put("gift_num", gift_num);
        values.put("comment_num", comment_num);
        if(read_num > 0) {
            values.put("read_num", read_num);
        }
        values.put("version", version);
        if(doc_tags != null) {
            values.put("doc_tags", DocTagBean.toJsonString(doc_tags));
        }
        if(icon != null && icon.size() > 0) {
            values.put("icons", getDBIconListStr(icon));
            // icon_uuid is rebuilt from the FileBean uuids in list order, the form readFromDB
            // splits and falls back to.
            String[] uuids = new String[icon.size()];
            for(int i =0;i<uuids.length;i++) {
                FileBean one = icon.get(i);
                uuids[i] = one.uuid;
            }
            values.put("icon_uuid", StringUtils.toDbStr(uuids));
        }

        int row = context.getContentResolver().update(Acg.Doc.CONTENT_URI, values, "uuid=?", new String[]{uuid});
        if(row == 0) {
            context.getContentResolver().insert(Acg.Doc.CONTENT_URI, values);
        }
    }

    /**
     * Each array element goes through the prefix-free readFromJsonContent, so each one is also
     * written to the database. An exception, such as input that is not an array or an element that
     * is not an object, ends the loop. Beans added before it are still returned, and the list is
     * never null.
     */
    public static ArrayList<DocBean> readFromJsonList(Context context, String jsonContent) {
        ArrayList<DocBean> res = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            for(int i=0;i<array.length();i++) {
                JSONObject one = (JSONObject)array.get(i);
                DocBean bean = new DocBean();
                bean.readFromJsonContent(context, one.toString());
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        LogUtils.LOGD(TAG, "readFromJsonList = " + res.size());
        return res;
    }

    /**
     * Body for creating a post. name is "" when title is empty, and images lists only FileBean
     * uuids, as an empty array when there are no icons. org.json drops a key whose value is null,
     * so a null content or club_id is left out. Returns null if building fails.
     */
    public String getCreateJsonString() {
        String res = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", TextUtils.isEmpty(title) ? "" : title);
            json.put("content", content);
            json.put("club_id", club_id);
            // images
            JSONArray array = new JSONArray();
            if(icon != null && icon.size()>0) {
                for(FileBean fb : icon) {
                    array.put(fb.uuid);
                }
            }
            json.put("images", array);
            res = json.toString();
            LogUtils.LOGD(TAG, "getCreateJsonString = " + res);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res;
    }

    /**
     * True only when club_type is exactly "OFFICE" and club_type_role is exactly "PRIVATE".
     */
    public boolean isOfficePrivateDoc() {
        if("OFFICE".equals(club_type) && "PRIVATE".equals(club_type_role)) {
            return true;
        }
        return false;
    }

    /**
     * With a non-empty preFix most keys are read as preFix plus the name, so preFix "p_" reads
     * "p_id" and "p_name"; images then use filename, width and height, and creator data sits at
     * top level. Without it, images use name, w and h, and creator data sits in a nested
     * create_user object. The fields after the branch are read from plain keys in both layouts.
     * optString gives "" for a missing key, so absent strings become empty rather than null. Any
     * exception is logged and leaves the bean partly filled.
     */
    public void readFromJsonContent(Context context, String jsonContent, String preFix) {
        try {
            String res = null;
            JSONObject json = new JSONObject(jsonContent);
            // uuid comes from "id" only when not already set; the prefixed branch then overwrites
            // it with preFix plus "id" regardless.
            if(TextUtils.isEmpty(uuid)) {
            	uuid = json.optString("id");
            }
            if(!TextUtils.isEmpty(preFix)) {
                uuid = json.optString(preFix + "id");
                title = json.optString(preFix + "name");
                club_id = json.optString(preFix + "club_id");
                club_name = json.optString(preFix + "club_name");
                content = json.optString(preFix + "content");
                club_create_user = json.optString(preFix + "club_create_user");
                content_type = json.optString(preFix + "content_type");
                creator_id = json.optString(preFix + "create_user");
                create_time = StringUtils.getServerTime(json.optString(preFix + "create_time"));
                comment_num = json.optInt("comment_sum");
                gift_num = json.optInt(preFix + "nice_sum");

                // An images array, even an empty one, replaces the list. No array sets icon to
                // null, which makes writeToDB skip both image columns.
                JSONArray imageArray = json.optJSONArray(preFix + "images");
                if(imageArray != null) {
                    icon = new ArrayList<>();
                    for(int i=0;i<imageArray.length();i++) {
                        JSONObject oneIcon = imageArray.getJSONObject(i);
                        FileBean fb = new FileBean(oneIcon.optString("filename"), oneIcon.optInt("width"), oneIcon.optInt("height"));
                        icon.add(fb);
                    }
                }else {
                    icon = null;
                }

                creator_nick_name = json.optString(preFix + "create_user_nickname");
                creator_icon_id = json.optString(preFix + "create_user_icon");
                club_type = json.optString(preFix + "club_type");
                club_type_role = json.optString(preFix + "club_type_role");
                // creator_icon is replaced only for a non-empty icon id; otherwise it keeps any
                // earlier value.
                if(!TextUtils.isEmpty(creator_icon_id)) {
                    creator_icon = new FileBean(creator_icon_id,
                    		json.optInt(preFix + "create_user_icon_width"),
                    		json.optInt(preFix + "create_user_icon_height"));
                }
                nice_status = json.optString(preFix + "nice_status");
                create_user_level = json.optInt(preFix + "create_user_level");
                // Needs a non-null context for the resource color; a null one throws into the
                // catch block below.
                create_user_level_color = readColorStr(json.optString(preFix + "create_user_level_color"),
                		context.getResources().getColor(R.color.main_title_cyan));
                create_user_level_name = json.optString(preFix + "create_user_level_name");
                doc_tags = DocTagBean.readFromJsonString(json.optString(preFix + "tag_list"));
            }else{
                title = json.optString("name");
                club_id = json.optString("club_id");
                club_name = json.optString("club_name");
                club_type = json.optString("club_type");
                club_type_role = json.optString("club_type_role");
                content = json.optString("content");
                content_type = json.optString("content_type");
                create_time = StringUtils.getServerTime(json.optString("create_time"));
                comment_num = json.optInt("comment_sum");
                gift_num = json.optInt("nice_sum");

                JSONArray imageArray = json.optJSONArray("images");
                if(imageArray != null) {
                    icon = new ArrayList<>();
                    for(int i=0;i<imageArray.length();i++) {
                        JSONObject oneIcon = imageArray.getJSONObject(i);
                        FileBean fb = new FileBean(oneIcon.optString("name"), oneIcon.optInt("w"), oneIcon.optInt("h"));
                        icon.add(fb);
                    }
                }else {
                    icon = null;
                }

                nice_status = json.optString("nice_status");
                doc_tags = DocTagBean.readFromJsonString(json.optString("tag_list"));
                // get create user
                JSONObject user = json.optJSONObject("create_user");
                // A missing user or level reads as one with no fields, so the post is still stored.
                if (user == null) {
                    user = new JSONObject();
                }
                creator_id = user.optString("id");
                // This local icon is the creator's icon object, and it hides the image-list field
                // of the same name until the branch ends.
                JSONObject icon = user.optJSONObject("icon");
                // creator_icon_id is null when the icon object is missing, so the FileBean below
                // is built only when icon is non-null and has a name.
                creator_icon_id = icon == null ? null : icon.optString("name");
                if(!TextUtils.isEmpty(creator_icon_id)) {
                    creator_icon = new FileBean(creator_icon_id, icon.optInt("w"),
                            icon.optInt("h"));
                }
                JSONObject level = user.optJSONObject("level");
                if (level == null) {
                    level = new JSONObject();
                }
                create_user_level = level.optInt("value");
                create_user_level_color = readColorStr(level.optString("color"),
                		context.getResources().getColor(R.color.main_title_cyan));
                create_user_level_name = level.optString("name");
                creator_nick_name = user.optString("nickname");
            }
            // Read from plain keys whatever the layout.
            vote_num = json.optInt("vote_num");
            vote_choices = json.optString("vote_choices");
            vote_status = json.optString("vote_status");
            vedio_url = json.optString("vedio_url");
            // An empty vote_choices gives null votes.
            votes = parseVoteJson(vote_choices);
            url = json.optString("url");
            // post
            frozen_status = json.optString("frozen_status");
            frozen_time = StringUtils.getServerTime(json.optString("forzen_time"));
            share_status = json.optString("share_status");
            top_status = json.optString("top_status");
            update_user_id = json.optString("update_user");
            update_time = StringUtils.getServerTime(json.optString("update_time"));
            version = json.optInt("version");

            // Only the flat layout is persisted; a prefixed parse fills the bean alone.
            if(TextUtils.isEmpty(preFix)) {
            	writeToDB(context, true);
            }
            LogUtils.LOGD(TAG, "getCreateJsonString = " + res);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * Parses the flat layout and therefore also writes the bean to the database.
     */
    public void readFromJsonContent(Context context, String jsonContent) {
      readFromJsonContent(context, jsonContent, null);
    }

    /**
     * Returns null for empty text, unparseable text or an array with no entries. Entries parsed
     * before a failing element are kept. Example: [{"id":"a","name":"x","num":3}] gives one Vote
     * with num 3, and a missing num reads as 0.
     */
    private ArrayList<Vote> parseVoteJson(String content) {
        ArrayList<Vote> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Vote tmp = new Vote();
                    tmp.id = obj.optString("id");
                    tmp.name = obj.optString("name");
                    tmp.num = obj.optInt("num");
                    ret.add(tmp);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }

        if(ret.size() == 0) {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns null for a null or empty list, or if building throws. Otherwise it returns a JSON
     * array of id, name and num objects in list order, the form parseVoteJson reads.
     */
    private String createVoteJson(ArrayList<Vote> list) {
        String ret = null;
        if(list != null && list.size() > 0) {
            JSONArray array = new JSONArray();
            try {
                for (int i = 0; i < list.size(); i++) {
                    Vote v = list.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", v.id);
                    obj.put("name", v.name);
                    obj.put("num", v.num);
                    array.put(obj);
                }
                ret = array.toString();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }

        return ret;
    }
}
