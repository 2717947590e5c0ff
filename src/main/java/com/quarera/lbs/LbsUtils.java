/*
 * Keeps the last known province, city and district in static fields shared with WeatherInfo. init
 * loads them from default shared preferences. requestLocation lazily builds one Baidu
 * LocationClient and starts it. Its listener updates and persists the fields, stops the client and
 * then asks WeatherUtils for weather. The getters ignore their Context and return the cached
 * fields, so they return null until init or a location fix sets them.
 */
package com.quarera.lbs;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quarera.log.LogUtils;

public class LbsUtils {
	private static final String TAG = "LbsUtils";
	private static LocationClient sLocationClient;
	private static final String KEY = "YOUR_BAIDU_LBS_KEY";
	private static final String KEY_PROVIENCE = "lbs-provience";
	private static final String KEY_CITY = "lbs-city";
	private static final String KEY_DISTRICT = "lbs-district";

	private static String sProvince;
	private static String sCity;
	private static String sDistrict;

	public static void init(Context context){
		sProvince = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PROVIENCE, "");
		sCity = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CITY, "");
		sDistrict = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DISTRICT, "");
	}

	/**
	 * The listener captures the context of the first call only; later calls reuse that client and
	 * listener and just restart it.
	 */
	public static void requestLocation(final Context context) {
		if(sLocationClient == null){
			sLocationClient = new LocationClient(context.getApplicationContext());
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			// Scan span of 5,000 ms, but the listener stops the client after its first non-null
			// callback.
			option.setScanSpan(5*1000);
			
			// Address lookup is requested because the listener reads province, city and district.
			option.setIsNeedAddress(true);
			sLocationClient.setLocOption(option);
			sLocationClient.registerLocationListener(new BDLocationListener() {
				public void onReceiveLocation(BDLocation location) {
					if (location == null) {
						return;
					}
					boolean shouldSave = false;
					// A changed province replaces all three fields, a changed city replaces city
					// and district, otherwise only a changed district is replaced. For example, a
					// stored Hebei/A/B with a fix of Hebei/C/D keeps Hebei and takes city C and
					// district D. Empty values never overwrite.
					if(!TextUtils.isEmpty(location.getProvince()) && !location.getProvince().equals(sProvince)){
						sProvince = location.getProvince();
						sCity = location.getCity();
						sDistrict = location.getDistrict();
						shouldSave = true;
					}else if(!TextUtils.isEmpty(location.getCity()) && !location.getCity().equals(sCity)){
						sCity = location.getCity();
						sDistrict = location.getDistrict();
						shouldSave = true;
					}else if(!TextUtils.isEmpty(location.getDistrict()) && !location.getDistrict().equals(sDistrict)){
						sDistrict = location.getDistrict();
						shouldSave = true;
					}
					if(shouldSave){
						saveToPrefrence(context);
					}
					// Stops and requests weather on every non-null fix, even when nothing changed.
					sLocationClient.stop();
					WeatherUtils.requestWeather(context);
					LogUtils.LOGD(TAG, "request = " + location.getProvince() +", "+ location.getCity() + ", " + location.getDistrict());
				}
			});
		}
		sLocationClient.start();
	}

    public static void saveToPrefrence(Context context) {
        // commit writes synchronously on the calling thread and stores all three fields together.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_CITY, sCity)
                .putString(KEY_PROVIENCE, sProvince)
				.putString(KEY_DISTRICT, sDistrict)
                .commit();
    }

	public static String getProvience(Context context) {
		return sProvince;
	}

	public static String getCity(Context contest) {
		return sCity;
	}

	public static String getDistrict(Context contest){
		return sDistrict;
	}


}
