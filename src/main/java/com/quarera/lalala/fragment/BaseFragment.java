package com.quarera.lalala.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: the hosting activity hands the Back key to onBackPressed first.
 */
public abstract class BaseFragment extends Fragment {
    /** Returns true when the fragment handled the Back key itself. */
    public abstract boolean onBackPressed();
}
