package com.quarera.lalala.data;

import android.graphics.Color;
import android.text.TextUtils;

import com.quarera.log.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the data beans: the server id and the helpers that turn colours and image references
 * into column values and back. An image is stored as the server's shape {"name":key,"w":W,"h":H},
 * a list of images as a JSON array of those.
 */
public class BasicBean {
    private static final String TAG = "BasicBean";

    public String uuid;

    /**
     * Reads "#RRGGBB" or "#AARRGGBB"; empty or unreadable text gives the fallback.
     */
    public int readColorStr(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            LogUtils.LOGE(TAG, "bad color " + color);
            return fallback;
        }
    }

    /**
     * Null for empty or unreadable text.
     */
    public FileBean readDbIconStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            return readIcon(new JSONObject(str));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
            return null;
        }
    }

    public String getDBIconStr(FileBean icon) {
        if (icon == null) {
            return null;
        }
        return writeIcon(icon).toString();
    }

    /**
     * Null, not an empty list, when the text holds no image.
     */
    public ArrayList<FileBean> readDbIconListStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ArrayList<FileBean> res = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                res.add(readIcon(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res.size() > 0 ? res : null;
    }

    public String getDBIconListStr(ArrayList<FileBean> icons) {
        if (icons == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (FileBean fb : icons) {
            array.put(writeIcon(fb));
        }
        return array.toString();
    }

    /** The server's image shape, also used by the bean parsers. */
    static FileBean readIcon(JSONObject json) {
        return new FileBean(json.optString("name"), json.optInt("w"), json.optInt("h"));
    }

    private static JSONObject writeIcon(FileBean icon) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", icon.uuid);
            json.put("w", icon.width);
            json.put("h", icon.height);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return json;
    }
}
