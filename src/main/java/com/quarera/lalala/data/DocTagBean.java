package com.quarera.lalala.data;

import android.text.TextUtils;

import com.quarera.log.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tag on a doc with its +1 count. The server's tag list and the "doc_tags" column share one
 * JSON shape: an array of {"tag_id","tag_name","plus_num","plus_flag":"Y|N","doc_id"}.
 */
public class DocTagBean extends BasicBean {
    private static final String TAG = "DocTagBean";

    public String tag_name;
    public int plus_num;
    /** True when the current account has given this tag its +1. */
    public boolean plus_flag;
    public String doc_uuid;

    /**
     * Never null: empty for null or empty text; a bad entry ends the list.
     */
    public static ArrayList<DocTagBean> readFromJsonString(String jsonContent) {
        ArrayList<DocTagBean> res = new ArrayList<>();
        if (TextUtils.isEmpty(jsonContent)) {
            return res;
        }
        try {
            JSONArray array = new JSONArray(jsonContent);
            for (int i = 0; i < array.length(); i++) {
                JSONObject one = array.getJSONObject(i);
                DocTagBean bean = new DocTagBean();
                bean.uuid = one.optString("tag_id");
                bean.tag_name = one.optString("tag_name");
                bean.plus_num = one.optInt("plus_num");
                bean.plus_flag = "Y".equals(one.optString("plus_flag"));
                bean.doc_uuid = one.optString("doc_id");
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res;
    }

    public static String toJsonString(ArrayList<DocTagBean> tags) {
        JSONArray array = new JSONArray();
        try {
            if (tags != null) {
                for (DocTagBean bean : tags) {
                    JSONObject one = new JSONObject();
                    one.put("tag_id", bean.uuid);
                    one.put("tag_name", bean.tag_name);
                    one.put("plus_num", bean.plus_num);
                    one.put("plus_flag", bean.plus_flag ? "Y" : "N");
                    one.put("doc_id", bean.doc_uuid);
                    array.put(one);
                }
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return array.toString();
    }
}
