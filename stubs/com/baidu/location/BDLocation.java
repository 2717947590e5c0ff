package com.baidu.location;

/**
 * Stand-in for Baidu location's BDLocation (com.baidu.location): one fix with its address parts,
 * each null when the address is unknown.
 */
public class BDLocation {

    private final String mProvince;
    private final String mCity;
    private final String mDistrict;

    BDLocation(String province, String city, String district) {
        mProvince = province;
        mCity = city;
        mDistrict = district;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }
}
