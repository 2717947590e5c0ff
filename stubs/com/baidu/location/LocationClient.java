package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Baidu location's LocationClient (com.baidu.location). It hands on to Android's own
 * LocationManager: while started, each fix (the last known one first) is turned into province,
 * city and district by Android's Geocoder, in Chinese, off the main thread, and reported to the
 * registered listeners on the main thread.
 */
public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locate(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        if (mStarted) {
            return;
        }
        Criteria criteria = new Criteria();
        if (mOption.mLocationMode == LocationClientOption.LocationMode.Battery_Saving) {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        String provider = mLocationManager.getBestProvider(criteria, true);
        // Here, with no enabled provider or no location permission, start only logs and no
        // listener is called. Baidu's client still calls its listeners, with a failure code in the
        // BDLocation's location type.
        if (provider == null) {
            Log.w(TAG, "no location provider enabled");
            return;
        }
        try {
            // Baidu's client treats a scan span under 1000 ms as one single fix and then stops.
            // Here the span only sets Android's minimum time between updates, so a span of 0 keeps
            // fixes coming for as long as the client is started.
            mLocationManager.requestLocationUpdates(provider, Math.max(mOption.mScanSpan, 0), 0,
                    mLocationListener, Looper.getMainLooper());
            mStarted = true;
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                locate(last);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stop() {
        mLocationManager.removeUpdates(mLocationListener);
        mStarted = false;
    }

    private void locate(final Location location) {
        new Thread(TAG) {
            @Override
            public void run() {
                String province = null;
                String city = null;
                String district = null;
                if (mOption.mIsNeedAddress) {
                    try {
                        List<Address> addresses = new Geocoder(mContext, Locale.SIMPLIFIED_CHINESE)
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            province = address.getAdminArea();
                            city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                            district = address.getSubLocality();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "no address for the fix", e);
                    }
                }
                final BDLocation result = new BDLocation(province, city, district);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fix that arrives after stop() is dropped.
                        if (!mStarted) {
                            return;
                        }
                        for (BDLocationListener listener : mListeners) {
                            listener.onReceiveLocation(result);
                        }
                    }
                });
            }
        }.start();
    }
}
