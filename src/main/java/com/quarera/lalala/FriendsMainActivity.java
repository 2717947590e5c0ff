/*
 * Shows a person's header above a two-page pager. The header is bound twice, first from the stored
 * person and then from the server's answer, each time through bindPerson, which ignores null. The
 * adapter creates the pages: page 0 lists the person's docs and page 1 the person's clubs, and the
 * indicator shows the tab titles from mTitles.
 */
package com.quarera.lalala;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.fragment.ClubSquareFragment;
import com.quarera.lalala.fragment.FriendDocFragment;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuQuery;
import com.viewpagerindicator.TabPageIndicator;

/**
 * A person's page (extra "uuid": the person): avatar, name and level, from the local table first
 * and then from USER_LOAD, over two pages, the person's docs and the clubs the person created or
 * joined.
 */
public class FriendsMainActivity extends BaseActivity {
    private String mPersonUuid;
    private String[] mTitles;

    private ImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_friends_main);
        initNormalActionBar();
        mTvTitle.setText(R.string.clubs_label_friend_page);
        mPersonUuid = getIntent().getStringExtra(EXTRA_KEY_UUID);

        mIvAvatar = (ImageView) findViewById(R.id.iv_friend_avatar);
        mTvName = (TextView) findViewById(R.id.tv_friend_name);
        mTvLevel = (TextView) findViewById(R.id.tv_level);

        // The titles array also sets the page count, so adding a page needs a title here and a
        // case in getItem.
        mTitles = new String[]{getString(R.string.clubs_label_friend_docs),
                getString(R.string.clubs_label_friend_clubs)};
        ViewPager pager = (ViewPager) findViewById(R.id.pager_friend);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gets the club list.
                if (position == 0) {
                    // Both pages take the person's uuid; the club page is built with the friend
                    // type, so it lists that person's clubs.
                    return new FriendDocFragment(mPersonUuid);
                }
                return new ClubSquareFragment(ClubSquareFragment.TYPE_FRIEND, mPersonUuid);
            }

            @Override
            public int getCount() {
                return mTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles[position];
            }
        });
        ((TabPageIndicator) findViewById(R.id.indicator_friend)).setViewPager(pager);

        // Shows whatever is stored before the request returns; a person who was never stored gives
        // null, and the fields stay empty.
        bindPerson(PersonBean.readFromDB(this, mPersonUuid));
        // No failure handling is added here, so a failed request leaves the stored person on
        // screen.
        OtakuQuery.requestPerson(this, mPersonUuid, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                PersonBean person = new PersonBean();
                person.readFromJsonContent(FriendsMainActivity.this, userfulData);
                bindPerson(person);
            }
        });
    }

    private void bindPerson(PersonBean person) {
        if (person == null) {
            return;
        }
        mTvName.setText(person.name);
        if (person.icon != null) {
            person.icon.loadAvatar(mIvAvatar);
        }
        mTvLevel.setText(getString(R.string.clubs_label_level, person.level));
        // A level_color of 0 leaves the layout's text colour in place.
        if (person.level_color != 0) {
            mTvLevel.setTextColor(person.level_color);
        }
    }
}
