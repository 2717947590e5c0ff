package com.baidu.location;

/**
 * Stand-in for Baidu location's LocationClientOption (com.baidu.location): how a LocationClient
 * locates.
 */
public class LocationClientOption {

    public enum LocationMode {
        /** Locate by network, sparing the battery. */
        Battery_Saving
    }

    LocationMode mLocationMode = LocationMode.Battery_Saving;
    int mScanSpan;
    boolean mIsNeedAddress;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    /**
     * Milliseconds between fixes.
     */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
