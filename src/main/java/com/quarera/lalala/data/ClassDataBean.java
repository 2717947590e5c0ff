/*
 * Parses a JSON object whose list array mixes club and doc entries into one list of beans sharing
 * this base type. Each entry's data_type picks a ClubBean or a DocBean. The recommend status is
 * copied first, and then the entry's own JSON is handed to that bean's parser with a type-specific
 * prefix string.
 */
package com.quarera.lalala.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的小列表传递数据格式
 * 
 */
public class ClassDataBean extends BasicBean{

    public String data_recommend_status;

    public String getData_recommend_status() {
        return data_recommend_status;
    }

    public void setData_recommend_status(String data_recommend_status) {
        this.data_recommend_status = data_recommend_status;
    }

    private static final String TYPE_CLUB = "CLUB";
    private static final String TYPE_DOC = "DOC";

	public static ArrayList<ClassDataBean> readClassFromJsonList(Context context, String jsonData) {
		ArrayList<ClassDataBean> res = new ArrayList<ClassDataBean>();
		try {
			JSONObject json = new JSONObject(jsonData);
			JSONArray arry = json.getJSONArray("list");
			for (int i = 0; i < arry.length(); i++) {
				JSONObject object = arry.getJSONObject(i);
                String type = object.optString("data_type");
                // Matching ignores case, so club and CLUB both match. Entries of any other type,
                // or with no data_type, are skipped.
                if(type.equalsIgnoreCase(TYPE_CLUB)){
                    ClubBean bean = new ClubBean();
                    bean.setData_recommend_status(object.optString("data_recommend_status"));
                    bean.readFromJsonContent(context, object.toString(), "club_", true);
                    res.add(bean);
                }else if(type.equalsIgnoreCase(TYPE_DOC)){
                    DocBean bean = new DocBean();
                    bean.setData_recommend_status(object.optString("data_recommend_status"));
                    bean.readFromJsonContent(context, object.toString(), "doc_");
                    res.add(bean);
                }
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
}
