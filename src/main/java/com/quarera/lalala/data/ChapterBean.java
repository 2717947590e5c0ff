/*
 * Models a chapter resource with a name, URL and flag, and parses either a single JSON object or a
 * JSON array of them. readFromJsonList turns each array element back into text and hands it to
 * readFromJsonContent.
 */
package com.quarera.lalala.data;

import com.quarera.log.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterBean extends BasicBean {
    private static final String TAG = "ChapterBean";
    public String res_url;
    public String res_name;
    public String res_flag;

    public boolean hasUrl(){
        // Only the exact string Y counts; a null or empty flag gives false.
        if("Y".equals(res_flag)){
            return true;
        }
        return false;
    }

    public static ArrayList<ChapterBean> readFromJsonList(String jsonContent) {
        ArrayList<ChapterBean> res = new ArrayList<>();
        // Any failure ends the loop, so the rows parsed before it are still returned and their
        // count is logged.
        try {
            JSONArray array = new JSONArray(jsonContent);
            for (int i = 0; i < array.length(); i++) {
                JSONObject one = (JSONObject) array.get(i);
                ChapterBean bean = new ChapterBean();
                bean.readFromJsonContent(one.toString());
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        LogUtils.LOGD(TAG, "readFromJsonList = " + res.size());
        return res;
    }

    public void readFromJsonContent(String jsonContent) {
        try {
            JSONObject json = new JSONObject(jsonContent);
            // Missing keys become empty strings, and the id goes into the inherited uuid.
            this.uuid = json.optString("id");
            this.res_flag= json.optString("res_flag");
            this.res_name = json.optString("res_name");
            this.res_url = json.optString("res_url");
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }
}
