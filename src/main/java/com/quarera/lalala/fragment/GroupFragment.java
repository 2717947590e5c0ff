/*
 * Club screen with a search button and two tabs, club square and my clubs, shown in a ViewPager
 * with a TabPageIndicator. The pager adapter builds each tab's fragment once, keeps it in a field
 * and returns that instance again later. The pager opens on the my-clubs tab. The lifecycle hooks,
 * back handling and new-message callback do nothing beyond their defaults.
 */
package com.quarera.lalala.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarera.lalala.R;
import com.quarera.lalala.SearchEntryActivity;
import com.quarera.lalala.adapter.PopMenuClub;
import com.quarera.lalala.control.MessageControl;
import com.quarera.log.LogUtils;
import com.quarera.utils.IntentUtils;
import com.viewpagerindicator.TabPageIndicator;

public class GroupFragment extends MainAbsFragment implements View.OnClickListener, MessageControl.OnNewMessageListener {
    private static final String TAG = "GroupFragment";
    private View mIvMenuSearch;
    private ImageView mIvMenuLoli;
    private View mContentView;
    /**
     * Built in onCreateView after initView; opened from the menu button, which initView hides.
     */
    private PopMenuClub mMenuClub;

    private  ViewPager mPagerClubs;
    private  TabPageIndicator mIndicator;
    private  TabFragmentPagerAdapter mFragmentPagerAdapter;
    private ClubSquareFragment mFragClubSquare;
    private ClubSquareFragment mFragClubMy;
    private String[] mTitles;
    /**
     * These indexes must match the order of mTitles, which supplies both the tab labels and the
     * page count.
     */
    private static final int POS_ALL_CLUBS = 0;
    private static final int POS_MY_CLUB = 1;

    @Override
    public int getType() {
        return TYPE_GROUP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.frag_group, null);
        initView();
        mMenuClub = new PopMenuClub(mActivity, true);
        return mContentView;
    }

    @Override
    public void onSwitchToThis() {

    }

    @Override
    public void onHideThis() {

    }

    private void initView() {
        mIvMenuSearch = mContentView.findViewById(R.id.iv_menu_search);
        mIvMenuLoli = (ImageView) mContentView.findViewById(R.id.iv_menu_loli);
        // The menu button starts GONE, so its click branch runs only if something makes it
        // visible.
        mIvMenuLoli.setVisibility(View.GONE);
        mIvMenuSearch.setOnClickListener(this);
        mIvMenuLoli.setOnClickListener(this);
        mTitles = new String[]{mActivity.getString(R.string.a_label_club_square), mActivity.getString(R.string.a_label_my)};
        mIndicator = (TabPageIndicator) mContentView.findViewById(R.id.indicator_club);
        mPagerClubs = (ViewPager) mContentView.findViewById(R.id.pager_club);
        // Uses the activity's FragmentManager, not a child manager, so the tab fragments are added
        // to the activity.
        mFragmentPagerAdapter = new TabFragmentPagerAdapter(mActivity.getSupportFragmentManager());

        mPagerClubs.setAdapter(mFragmentPagerAdapter);
        mIndicator.setViewPager(mPagerClubs);
        // Opens on index 1, the my-clubs tab.
        mPagerClubs.setCurrentItem(POS_MY_CLUB);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if ( id == R.id.iv_menu_loli ){
            mMenuClub.show(v);
        } else if ( id == R.id.iv_menu_search ){
        	IntentUtils.go2NormalActivity(mActivity, SearchEntryActivity.class);
        }
    }

    @Override
    public void onNewMessageReceive(int count) {
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {
        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public int getItemPosition(Object object) {
            LogUtils.LOGD(TAG, "getItemPosition ");

            // POSITION_NONE makes the ViewPager treat every page as changed on
            // notifyDataSetChanged, so it rebuilds all pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.LOGD(TAG, "instantiateItem " + position);

            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int pos) {
            // Builds each tab's fragment on first request and keeps it in a field; any position
            // other than 0 or 1 returns null.
            Fragment fragment = null;
            if (pos == POS_MY_CLUB) {
                if (mFragClubMy==null) {
                    mFragClubMy = new ClubSquareFragment(ClubSquareFragment.TYPE_MY_FOLLOW);
                }
                fragment = mFragClubMy;
            }else if (pos == POS_ALL_CLUBS) {
                if (mFragClubSquare==null) {
                    mFragClubSquare = new ClubSquareFragment(ClubSquareFragment.TYPE_SQUARE);
                }
                fragment = mFragClubSquare;
            }
            LogUtils.LOGD(TAG, "TabFragmentPagerAdapter getItem " + pos);

            return fragment;
        }

        @Override
        public boolean isViewFromObject(View view, Object fragment) {
            // A page matches a fragment when the view is that fragment's root view.
            return view == ((Fragment) fragment).getView();
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view, commits a separate removal of the fragment, then lets the
            // superclass run its own step; the field still holds the instance, so getItem returns
            // it again.
            Fragment f = (Fragment) object;
            container.removeView(f.getView());
            mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
            super.destroyItem(container, position, object);
        }
    }

}
