package com.quarera.lalala;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quarera.lalala.fragment.ImagePreviewFragment;

import java.util.ArrayList;

/**
 * Full-screen pager over the local images chosen for a new post (extra preview_image, a list of
 * paths), opened at first_image_index, one ImagePreviewFragment per page. The one caller
 * (CreateDocActivity) passes can_select false and reads no result, so this screen only shows
 * the images; Back closes it.
 */
public class ImageBigSelectActivity extends BaseActivity {
    private ArrayList<String> mImages;
    private TextView mTvCount;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_big_select);
        getSupportActionBar().hide();
        mImages = (ArrayList<String>) getIntent().getSerializableExtra("preview_image");
        if (mImages == null || mImages.isEmpty()) {
            finish();
            return;
        }
        mTvCount = (TextView) findViewById(R.id.tv_big_image_count);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_big_image);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new ImagePreviewFragment(mImages.get(position));
            }

            @Override
            public int getCount() {
                return mImages.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCount(position);
            }
        });
        int first = Math.max(0, Math.min(getIntent().getIntExtra("first_image_index", 0), mImages.size() - 1));
        pager.setCurrentItem(first);
        showCount(first);
    }

    private void showCount(int position) {
        mTvCount.setText(position + 1 + "/" + mImages.size());
    }
}
