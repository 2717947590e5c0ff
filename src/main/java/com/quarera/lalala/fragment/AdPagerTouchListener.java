package com.quarera.lalala.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Holds the ad pager's turning while a finger is on it; it goes on from the page the user left.
 */
class AdPagerTouchListener implements View.OnTouchListener {
    private final NewClassFragment mFragment;

    AdPagerTouchListener(NewClassFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFragment.handler.removeMessages(ClassFragmentHandler.MSG_AUTO_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mFragment.currentAdIndex = mFragment.adPager.getCurrentItem();
                mFragment.handler.sendEmptyMessage(ClassFragmentHandler.MSG_START_SCROLL);
                break;
            default:
                break;
        }
        // The pager still gets the touch and pages as usual.
        return false;
    }
}
