/*
 * Parses weather JSON into a WeatherInfo and answers simple yes/no questions about it. Only aqi,
 * city, wendu and the first forecast day's type and fengli are read; all other fields keep their
 * defaults. The predicates test the first forecast entry, the aqi value, or the aqi together with
 * LbsUtils's cached city.
 */
package com.quarera.lbs;

import android.content.Context;

import com.quarera.log.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherInfo {
	public String wendu;
	public String city;
	public int aqi;
	public String ganmao;
	public String desc;
	public int status;
	

	public DayWeather[] forecast;
	public DayWeather yesterday;
	
	/**
	 * Never returns null: malformed JSON is logged and the partially filled object is returned.
	 * Missing aqi reads as 0 and missing strings as "".
	 */
	public static WeatherInfo readFromJsonContent(String content) {
		WeatherInfo weatherInfo = new WeatherInfo();
		try {
			JSONObject json = new JSONObject(content);
			weatherInfo.aqi = json.optInt("aqi");
			weatherInfo.city = json.optString("city");
			weatherInfo.wendu = json.optString("wendu");

			JSONArray dayInfos = json.optJSONArray("forecast");
			if(dayInfos != null && dayInfos.length() > 0){
				JSONObject firstDay = dayInfos.getJSONObject(0);
				// forecast stays null when the array is absent or empty; otherwise it holds
				// exactly one entry.
				weatherInfo.forecast = new DayWeather[1];
				weatherInfo.forecast[0] = new DayWeather();
				weatherInfo.forecast[0].type = firstDay.optString("type");
				weatherInfo.forecast[0].fengli = firstDay.optString("fengli");
			}

		}catch (Exception e) {
			LogUtils.LOGE("WeatherInfo", e);
		}
		return weatherInfo;
	}

    public boolean isRain() {
        if(forecast != null && forecast.length > 0){
            String weather = forecast[0].type;
            // Requires "雨" but excludes "小雨" and "中雨"; "大雨" gives true, "小雨" and "小雨转中雨" give
            // false.
            if(weather.contains("雨") && !weather.contains("小雨") && !weather.contains("中雨")){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public boolean isWindy(){
        if(forecast != null && forecast.length > 0){
            String fengli = forecast[0].fengli;
            // Plain substring checks, so "3-4" gives false while "5-6" gives true because it
            // contains "6".
            if(fengli.contains("6") || fengli.contains("7") || fengli.contains("8")
					|| fengli.contains("9") || fengli.contains("10") || fengli.contains("11")){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public boolean isBadAqi(){
        // With aqi missing, optInt yields 0, so this is false.
        return aqi > 150;
    }

    public boolean isSunShine(){
        return false;
    }

    public boolean isBeijingGood(Context context){
        // A missing aqi reads as 0 and passes the aqi < 100 test, leaving only the city check.
        if(aqi <100
                && LbsUtils.getCity(context)!=null    //取不到城市信息，不给出提醒
                && LbsUtils.getCity(context).contains("北京")){
            return true;
        }else{
            return false;
        }
    }

}
