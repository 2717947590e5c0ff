/*
 * Holds one club and converts it between three shapes: a row of the Acg.Club table, the server's
 * club JSON (optionally with a key prefix), and the create-request JSON. Parsing JSON fills the
 * fields, derives the current account's relation, and can upsert the row at once; readFromJsonList
 * does this for each element of an array. Writing to the DB updates by uuid and inserts only when
 * no row matched, with an optional version check. Equality and hashing use the uuid alone.
 */
package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Club (社团) model kept in two forms: the Acg.Club table (readFromDB/writeToDB) and the server's
 * club JSON (readFromJsonContent). The member count is stored as follower_num and the post count
 * as post_num.
 */
public class ClubBean extends ClassDataBean {
    private static final String TAG = "ClubBean";

    /**
     * The type value that marks an official club; combined with type_role PRIVATE it marks an
     * official private club.
     */
    private static final String TYPE_OFFICE = "OFFICE";
    private static final String TYPE_ROLE_PRIVATE = "PRIVATE";

    /**
     * The current account's relation to a club (or an event). Stored as the ordinal in the
     * "relation" columns, so the order must not change: NONE is the column default 0.
     */
    public static enum Relation {
        NONE,
        FOLLOWER,
        CREATOR
    }

    public String title;
    public String description;
    /**
     * Stored in one column through StringUtils.toDbStr and split again by readDbConcatStr.
     */
    public String[] tag;
    public String type;
    public String type_role;
    public FileBean icon;
    /**
     * The icon key, kept even when icon is null; when both are set, icon.uuid wins on writing.
     */
    public String icon_uuid;
    /** Set only for official clubs, which are then shown with this list background. */
    public FileBean list_bg;
    public String creator_id;
    public long create_time;
    public long last_doc_time;
    /**
     * Holds a Relation ordinal, not the enum itself.
     */
    public int relation;
    /**
     * Maps to the post_num column and the JSON doc_sum key; follower_num comes from mark_sum.
     */
    public int doc_num;
    public int follower_num;
    public String top_status;
    public long top_start_time;
    public long top_end_time;
    public int top_num;
    public int hot_num;
    public String frozen_status;
    public int version;

    public boolean isOfficalClub() {
        // The constant is on the left, so a null type gives false.
        return TYPE_OFFICE.equals(type);
    }

    public boolean isOfficePrivateClub() {
        return isOfficalClub() && TYPE_ROLE_PRIVATE.equals(type_role);
    }

    /**
     * Null for an empty uuid, a null context or no matching row.
     */
    public static ClubBean readFromDB(Context context, String uuid) {
        ClubBean bean = null;
        if (context == null || TextUtils.isEmpty(uuid)) {
            return bean;
        }
        // All columns are fetched because the cursor reader below looks up each column by name.
        Cursor c = context.getContentResolver().query(Acg.Club.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bean = readFromDB(context, c);
            }
            c.close();
        }
        return bean;
    }

    /**
     * The caller positions the cursor and keeps ownership of it.
     */
    public static ClubBean readFromDB(Context context, Cursor c) {
        ClubBean bean = new ClubBean();
        // getColumnIndex returns -1 for a missing column, so the cursor must come from a query
        // that includes every column read here.
        bean.uuid = c.getString(c.getColumnIndex("uuid"));
        bean.title = c.getString(c.getColumnIndex("title"));
        bean.description = c.getString(c.getColumnIndex("description"));
        bean.tag = StringUtils.readDbConcatStr(c.getString(c.getColumnIndex("tag")));
        bean.type = c.getString(c.getColumnIndex("type"));
        bean.type_role = c.getString(c.getColumnIndex("type_role"));
        bean.icon_uuid = c.getString(c.getColumnIndex("icon_uuid"));
        if (!TextUtils.isEmpty(bean.icon_uuid)) {
            // A DB icon carries only its key; unlike list_bg, no width or height is stored for it.
            bean.icon = FileBean.createByUuid(bean.icon_uuid);
        }
        String listBg = c.getString(c.getColumnIndex("list_bg_uuid"));
        if (!TextUtils.isEmpty(listBg)) {
            // A background is built only when the uuid column is non-empty; otherwise list_bg
            // stays null.
            bean.list_bg = new FileBean(listBg, c.getInt(c.getColumnIndex("list_bg_width")),
                    c.getInt(c.getColumnIndex("list_bg_height")));
        }
        bean.creator_id = c.getString(c.getColumnIndex("creator_id"));
        bean.create_time = c.getLong(c.getColumnIndex("create_time"));
        bean.last_doc_time = c.getLong(c.getColumnIndex("last_doc_time"));
        bean.relation = c.getInt(c.getColumnIndex("relation"));
        bean.doc_num = c.getInt(c.getColumnIndex("post_num"));
        bean.follower_num = c.getInt(c.getColumnIndex("follower_num"));
        bean.top_status = c.getString(c.getColumnIndex("top_status"));
        bean.top_start_time = c.getLong(c.getColumnIndex("top_start_time"));
        bean.top_end_time = c.getLong(c.getColumnIndex("top_end_time"));
        bean.top_num = c.getInt(c.getColumnIndex("top_num"));
        bean.hot_num = c.getInt(c.getColumnIndex("hot_num"));
        bean.frozen_status = c.getString(c.getColumnIndex("frozen_status"));
        bean.version = c.getInt(c.getColumnIndex("version"));
        return bean;
    }

    /**
     * Upsert keyed on uuid. With version control the row is written only when this version is
     * newer than the stored one, or is 0 or less.
     */
    public void writeToDB(Context context, boolean versionControl) {
        if (context == null || TextUtils.isEmpty(uuid)) {
            return;
        }
        // With version control, an incoming version 5 against a stored 5 is skipped, and 6 is
        // written. A version of 0 or less is always written.
        if (versionControl && version > 0
                && version <= DbServerDataUtils.getServerVersion(context, Acg.Club.CONTENT_URI, uuid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("title", title);
        values.put("description", description);
        values.put("tag", StringUtils.toDbStr(tag));
        values.put("type", type);
        values.put("type_role", type_role);
        values.put("icon_uuid", icon != null ? icon.uuid : icon_uuid);
        // The background columns are left out when there is no list_bg, so an update keeps any
        // background already stored.
        if (list_bg != null) {
            values.put("list_bg_uuid", list_bg.uuid);
            values.put("list_bg_width", list_bg.width);
            values.put("list_bg_height", list_bg.height);
        }
        values.put("creator_id", creator_id);
        // A time of 0 or less is left out, so an update keeps the stored time instead of zeroing
        // it.
        if (create_time > 0) {
            values.put("create_time", create_time);
        }
        if (last_doc_time > 0) {
            values.put("last_doc_time", last_doc_time);
        }
        values.put("relation", relation);
        values.put("post_num", doc_num);
        values.put("follower_num", follower_num);
        values.put("top_status", top_status);
        values.put("top_start_time", top_start_time);
        values.put("top_end_time", top_end_time);
        values.put("top_num", top_num);
        values.put("hot_num", hot_num);
        values.put("frozen_status", frozen_status);
        values.put("version", version);

        // The row is updated first; an insert happens only when no row matched the uuid.
        int row = context.getContentResolver().update(Acg.Club.CONTENT_URI, values, "uuid=?", new String[]{uuid});
        if (row == 0) {
            context.getContentResolver().insert(Acg.Club.CONTENT_URI, values);
        }
    }

    /**
     * Never returns null; stops at the first bad entry and keeps those read so far. Every club read
     * is also written to the DB.
     */
    public static ArrayList<ClubBean> readFromJsonList(Context context, String jsonContent) {
        ArrayList<ClubBean> res = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            for (int i = 0; i < array.length(); i++) {
                ClubBean bean = new ClubBean();
                // Each element is parsed with writeDB true, and that path writes without the
                // version check.
                bean.readFromJsonContent(context, array.getJSONObject(i).toString(), true);
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        LogUtils.LOGD(TAG, "readFromJsonList = " + res.size());
        return res;
    }

    public void readFromJsonContent(Context context, String jsonContent, boolean writeDB) {
        // An empty prefix reads the plain key names.
        readFromJsonContent(context, jsonContent, "", writeDB);
    }

    /**
     * Reads the club shape, every key carrying the prefix ("club_" in the classroom list). The
     * relation is CREATOR for the current account's own club, FOLLOWER when marked, else NONE.
     */
    public void readFromJsonContent(Context context, String jsonContent, String preFix, boolean writeDB) {
        if (preFix == null) {
            preFix = "";
        }
        try {
            JSONObject json = new JSONObject(jsonContent);
            // optString gives "" for a missing key, so a club without an id gets an empty uuid,
            // and writeToDB then skips it.
            uuid = json.optString(preFix + "id");
            title = json.optString(preFix + "name");
            description = json.optString(preFix + "desc");
            type = json.optString(preFix + "type");
            type_role = json.optString(preFix + "type_role");
            JSONArray tags = json.optJSONArray(preFix + "tags");
            // When tags are absent, the previous tag array is kept.
            if (tags != null) {
                tag = new String[tags.length()];
                for (int i = 0; i < tags.length(); i++) {
                    tag[i] = tags.optString(i);
                }
            }
            JSONObject img = json.optJSONObject(preFix + "icon");
            // A missing icon keeps the previous icon, while a missing list_bg resets it to null on
            // the next line.
            if (img != null) {
                icon = readIcon(img);
                icon_uuid = icon.uuid;
            }
            img = json.optJSONObject(preFix + "list_bg");
            list_bg = img != null ? readIcon(img) : null;
            creator_id = json.optString(preFix + "create_user");
            create_time = StringUtils.getServerTime(json.optString(preFix + "create_time"));
            last_doc_time = StringUtils.getServerTime(json.optString(preFix + "last_doc_time"));
            follower_num = json.optInt(preFix + "mark_sum");
            doc_num = json.optInt(preFix + "doc_sum");
            top_status = json.optString(preFix + "top_status");
            top_start_time = StringUtils.getServerTime(json.optString(preFix + "top_start_time"));
            top_end_time = StringUtils.getServerTime(json.optString(preFix + "top_end_time"));
            top_num = json.optInt(preFix + "top_num");
            hot_num = json.optInt(preFix + "hot_num");
            frozen_status = json.optString(preFix + "frozen_status");
            version = json.optInt(preFix + "version");

            String me = AccountHelper.getAccountUUID(context);
            // The creator test comes first, so the account's own club is CREATOR even when
            // mark_status is "Y". An empty account uuid never matches.
            if (!TextUtils.isEmpty(me) && me.equals(creator_id)) {
                relation = Relation.CREATOR.ordinal();
            } else if ("Y".equals(json.optString(preFix + "mark_status"))) {
                relation = Relation.FOLLOWER.ordinal();
            } else {
                relation = Relation.NONE.ordinal();
            }
            if (writeDB) {
                // Written with version control off, so this server data replaces the local row
                // whatever its version.
                writeToDB(context, false);
            }
        } catch (Exception e) {
            // Fields set before the failure keep their new values, and no DB write happens.
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * Request body of CLUB/ADD: name, description, tags and the uploaded icon key. Null if building
     * fails.
     */
    public String getCreateJsonString() {
        String res = null;
        try {
            JSONObject json = new JSONObject();
            json.put("name", title);
            json.put("desc", description);
            JSONArray array = new JSONArray();
            if (tag != null) {
                for (String t : tag) {
                    array.put(t);
                }
            }
            // tags is always sent, as an empty array when tag is null.
            json.put("tags", array);
            // org.json drops a key that is put with a null value, so icon is omitted when neither
            // icon nor icon_uuid is set.
            json.put("icon", icon != null ? icon.uuid : icon_uuid);
            res = json.toString();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        // Two beans whose uuids are both null also count as equal.
        return o instanceof ClubBean && TextUtils.equals(uuid, ((ClubBean) o).uuid);
    }

    @Override
    public int hashCode() {
        // Uses only the uuid, matching equals.
        return uuid == null ? 0 : uuid.hashCode();
    }
}
