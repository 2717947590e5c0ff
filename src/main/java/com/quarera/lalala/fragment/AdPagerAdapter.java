/*
 * Builds the class tab's ad pager pages, one centre-cropped ImageView for each top ad.
 * instantiateItem creates each page and destroyItem removes it. Tapping a page sends it through
 * AdClickListener to the ad's target. setAds replaces the list, and because getItemPosition
 * answers POSITION_NONE, every page is rebuilt.
 */
package com.quarera.lalala.fragment;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarera.lalala.data.TopAdBean;

import java.util.ArrayList;

/**
 * Pages of the class tab's ad pager: one image per top ad; tapping it opens the ad's target.
 */
class AdPagerAdapter extends PagerAdapter {
    private final NewClassFragment mFragment;
    /**
     * May be null, as the fragment first passes null; getCount then reports zero pages.
     */
    private ArrayList<TopAdBean> mAds;

    AdPagerAdapter(NewClassFragment fragment, ArrayList<TopAdBean> ads) {
        mFragment = fragment;
        mAds = ads;
    }

    void setAds(ArrayList<TopAdBean> ads) {
        mAds = ads;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAds == null ? 0 : mAds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so plain identity matches
        // a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // mAds is non-null here, because the pager only asks for positions below getCount, which
        // is 0 for a null list.
        TopAdBean ad = mAds.get(position);
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(image);
        if (ad.image != null) {
            ad.image.loadTopBanner(image);
        }
        image.setOnClickListener(new AdClickListener(mFragment, ad));
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A new list rebuilds every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
