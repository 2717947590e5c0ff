package com.quarera.lalala.data;

import com.quarera.log.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ad or banner of the class tab: an image and the event, club or doc it opens
 * (target_type is one of ClassBean.TYPE_EVENT, TYPE_CLUB, TYPE_DOC).
 */
public class TopAdBean extends ClassBean {
    private static final String TAG = "TopAdBean";

    public FileBean image;

    /**
     * Reads the CLASSROOM_IMAGE_LIST array. Never null; a bad entry ends the list.
     */
    public static ArrayList<TopAdBean> readFromJsonList(String jsonContent) {
        ArrayList<TopAdBean> res = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            for (int i = 0; i < array.length(); i++) {
                JSONObject one = array.getJSONObject(i);
                TopAdBean bean = new TopAdBean();
                bean.uuid = one.optString("id");
                bean.target_id = one.optString("target_id");
                bean.target_type = one.optString("target_type");
                bean.target_name = one.optString("target_name");
                JSONObject img = one.optJSONObject("image");
                if (img != null) {
                    bean.image = BasicBean.readIcon(img);
                }
                res.add(bean);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return res;
    }
}
