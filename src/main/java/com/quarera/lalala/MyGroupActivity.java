/*
 * Hosts a ClubSquareFragment listing the user's followed groups. The list type comes from the
 * EXTRA_KEY_TYPE intent extra and defaults to TYPE_MY_FOLLOW. Any other value logs an error and
 * finishes the activity.
 */
package com.quarera.lalala;

import android.os.Bundle;

import com.quarera.lalala.fragment.ClubSquareFragment;
import com.quarera.log.LogUtils;

public class MyGroupActivity extends BaseActivity {
    private static final String TAG = "GroupListActivity";

    public static final String EXTRA_KEY_TYPE = "extra_type";

    private int mType;

    private ClubSquareFragment mClubSquareFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_one_frag);
        initNormalActionBar();

        mType = getIntent().getIntExtra(EXTRA_KEY_TYPE, ClubSquareFragment.TYPE_MY_FOLLOW);
        // set title
        if (mType == ClubSquareFragment.TYPE_MY_FOLLOW) {
            mTvTitle.setText(R.string.a_label_my_group);
        } else {
            LogUtils.LOGE(TAG, "open MyGroupActivity with wrong type");
            // finish does not return from onCreate, so the fragment below is still created and
            // committed with the received type.
            finish();
        }
        // replace puts the fragment into the frag_personal container and removes whatever fragment
        // was there before.
        mClubSquareFragment = new ClubSquareFragment(mType);
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_personal, mClubSquareFragment)
                .commit();
    }
}
