package com.quarera.lalala.fragment;

import com.quarera.lalala.data.TopAdBean;
import com.quarera.lalala.otaku.BasicRequsestCallback;

/**
 * Takes the CLASSROOM_IMAGE_LIST reply as the class tab's banner ads, shown above the news.
 */
class BannerAdsCallback extends BasicRequsestCallback {
    private final NewClassFragment mFragment;

    BannerAdsCallback(NewClassFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onSuccess(String userfulData) {
        mFragment.bannerAds = TopAdBean.readFromJsonList(userfulData);
        mFragment.handler.sendEmptyMessage(ClassFragmentHandler.MSG_BANNER_ADS);
    }
}
