package com.quarera.lalala.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quarera.lalala.R;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

import org.json.JSONObject;

/**
 * A user (the account itself or another person), kept in the Acg.Person table and read from the
 * server's user JSON. The sex text lives in the "male" column.
 */
public class PersonBean extends BasicBean {
    private static final String TAG = "PersonBean";

    public String name;
    public String icon_uuid;
    public FileBean icon;
    public int level;
    public int level_color;
    public long birthday;
    public String sex_str;
    /** "Y" when the lottery is open to this user; not stored. */
    public String award_status;

    /**
     * Null for an empty uuid, a null context or no matching row.
     */
    public static PersonBean readFromDB(Context context, String uuid) {
        PersonBean bean = null;
        if (context == null || TextUtils.isEmpty(uuid)) {
            return bean;
        }
        Cursor c = context.getContentResolver().query(Acg.Person.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bean = new PersonBean();
                bean.uuid = uuid;
                bean.name = c.getString(c.getColumnIndex("name"));
                bean.sex_str = c.getString(c.getColumnIndex("male"));
                bean.birthday = c.getLong(c.getColumnIndex("birthday"));
                bean.level = c.getInt(c.getColumnIndex("level"));
                bean.level_color = c.getInt(c.getColumnIndex("level_color"));
                bean.icon_uuid = c.getString(c.getColumnIndex("icon_uuid"));
                bean.icon = bean.readDbIconStr(c.getString(c.getColumnIndex("icon")));
                // icon_uuid alone may have been changed (a new avatar): it wins over the stored icon.
                if (bean.icon == null || !TextUtils.equals(bean.icon.uuid, bean.icon_uuid)) {
                    bean.icon = TextUtils.isEmpty(bean.icon_uuid) ? null : FileBean.createByUuid(bean.icon_uuid);
                }
            }
            c.close();
        }
        return bean;
    }

    /**
     * Upsert keyed on uuid.
     */
    public void writeToDB(Context context) {
        if (context == null || TextUtils.isEmpty(uuid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("male", sex_str);
        values.put("birthday", birthday);
        values.put("level", level);
        values.put("level_color", level_color);
        values.put("icon_uuid", icon_uuid);
        values.put("icon", icon != null && TextUtils.equals(icon.uuid, icon_uuid) ? getDBIconStr(icon) : null);

        int row = context.getContentResolver().update(Acg.Person.CONTENT_URI, values, "uuid=?", new String[]{uuid});
        if (row == 0) {
            context.getContentResolver().insert(Acg.Person.CONTENT_URI, values);
        }
    }

    /**
     * Reads the user JSON and writes the person's row.
     */
    public void readFromJsonContent(Context context, String jsonContent) {
        try {
            JSONObject json = new JSONObject(jsonContent);
            uuid = json.optString("id");
            name = json.optString("nickname");
            sex_str = json.optString("sex");
            birthday = StringUtils.getServerTime(json.optString("birthday"));
            JSONObject img = json.optJSONObject("icon");
            if (img != null) {
                icon = readIcon(img);
                icon_uuid = icon.uuid;
            }
            JSONObject lv = json.optJSONObject("level");
            if (lv != null) {
                level = lv.optInt("value");
                level_color = readColorStr(lv.optString("color"),
                        context.getResources().getColor(R.color.main_title_cyan));
            }
            award_status = json.optString("award_status");
            writeToDB(context);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }
}
