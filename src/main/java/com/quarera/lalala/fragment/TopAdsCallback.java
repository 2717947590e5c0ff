package com.quarera.lalala.fragment;

import com.quarera.lalala.data.TopAdBean;
import com.quarera.lalala.otaku.BasicRequsestCallback;

/**
 * Takes the CLASSROOM_IMAGE_LIST reply as the class tab's top ads, shown in the ad pager.
 */
class TopAdsCallback extends BasicRequsestCallback {
    private final NewClassFragment mFragment;

    TopAdsCallback(NewClassFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onSuccess(String userfulData) {
        mFragment.topAds = TopAdBean.readFromJsonList(userfulData);
        mFragment.handler.sendEmptyMessage(ClassFragmentHandler.MSG_TOP_ADS);
    }
}
