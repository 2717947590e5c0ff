package com.quarera.lalala.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.quarera.lalala.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The class tab's UI-thread side: shows the loaded ads and news, and turns the ad pager every
 * few seconds while the tab is started and on screen.
 */
class ClassFragmentHandler extends Handler {
    static final int MSG_TOP_ADS = 1;
    static final int MSG_BANNER_ADS = 2;
    /** obj: the news items. */
    static final int MSG_NEWS = 3;
    static final int MSG_START_SCROLL = 4;
    static final int MSG_AUTO_SCROLL = 5;
    private static final long AUTO_SCROLL_DELAY = 5000;

    private final NewClassFragment mFragment;

    ClassFragmentHandler(NewClassFragment fragment) {
        super(Looper.getMainLooper());
        mFragment = fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        NewClassFragment f = mFragment;
        // Nothing to show before onCreateView: the lists wait in the fragment's fields.
        if (f.adPagerAdapter == null) {
            return;
        }
        switch (msg.what) {
            case MSG_TOP_ADS:
                f.adPagerAdapter.setAds(f.topAds);
                View indicator = f.getView() == null ? null : f.getView().findViewById(R.id.ad_indicator);
                if (indicator != null) {
                    indicator.invalidate();
                }
                break;
            case MSG_BANNER_ADS:
                f.showBannerAds();
                break;
            case MSG_NEWS:
                f.newsAdapter.setNews((ArrayList<JSONObject>) msg.obj);
                break;
            case MSG_START_SCROLL:
                removeMessages(MSG_AUTO_SCROLL);
                sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);
                break;
            case MSG_AUTO_SCROLL:
                // A stopped tab stops turning; onResume starts it again.
                if (f.stopped) {
                    return;
                }
                int count = f.adPagerAdapter.getCount();
                if (f.visible && f.isVisible() && count > 1) {
                    f.currentAdIndex = (f.adPager.getCurrentItem() + 1) % count;
                    f.adPager.setCurrentItem(f.currentAdIndex);
                }
                sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);
                break;
            default:
                break;
        }
    }
}
